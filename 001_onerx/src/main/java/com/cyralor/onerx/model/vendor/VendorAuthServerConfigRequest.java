/*
 * Jackson-bound request naming a vendor and its token endpoint URL; extra JSON fields are ignored.
 */
package com.cyralor.onerx.model.vendor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body to set a vendor's OAuth server. Its properties are copied by name onto the vendor's auth
 * server config.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VendorAuthServerConfigRequest {
	@NotBlank(message = "VendorId cannot be Blank")
	@JsonProperty("vendorId")
	private String vendorId;

	/** Token endpoint; blank means the vendor has no auth server. */
	@JsonProperty("authUrl")
	private String authUrl;
}
