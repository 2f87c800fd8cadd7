/*
 * Jackson-bound body that pairs a vendor id with its full list of call configurations. @Valid on
 * the list cascades validation into each entry.
 */
package com.cyralor.onerx.model.vendor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Body that replaces a vendor's whole set of click-to-call configurations. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VendorCallConfigsRequest {
	/**
	 * Rejects a null, empty or whitespace-only vendorId under bean validation.
	 */
	@NotBlank(message = "VendorId cannot be Blank")
	@JsonProperty("vendorId")
	private String vendorId;

	/** Stored configs left out of this list are deleted; an empty or missing list deletes them all. */
	@Valid
	@JsonProperty("callConfigs")
	private List<VendorCallConfigurationDetailsRequest> callConfigs;
}
