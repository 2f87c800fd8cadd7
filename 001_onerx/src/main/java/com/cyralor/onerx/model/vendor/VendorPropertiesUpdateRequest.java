/*
 * Jackson-bound request carrying a vendor id and its complete list of named properties; unknown
 * JSON fields are ignored.
 */
package com.cyralor.onerx.model.vendor;

import com.cyralor.onerx.service.pojo.VendorProperties;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Body that replaces a vendor's whole property set, matched by property name. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VendorPropertiesUpdateRequest {
	/**
	 * Validation rejects a null, empty or whitespace-only vendorId. The properties list carries no
	 * constraint, so it may arrive null or empty.
	 */
	@NotBlank(message = "VendorId cannot be Blank")
	@JsonProperty("vendorId")
	private String vendorId;

	/** Stored properties whose names are left out of this list are deleted. */
	@JsonProperty("properties")
	private List<VendorProperties> properties;
}
