/*
 * Request body for creating a vendor. Unknown properties are ignored, so extra client fields do
 * not fail parsing. Only the name is validated, and the id travels under the JSON key vendorId,
 * not id.
 */
package com.cyralor.onerx.model.vendor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body to create a vendor. Its other settings can be copied from a reference vendor and are
 * otherwise set later through an update.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddVendorRequest {
	/** Optional: a blank id is derived from the name. */
	@JsonProperty("vendorId")
	private String id;

	@NotBlank(message = "Name cannot be Blank")
	@JsonProperty("name")
	private String name;

	/** Id of an existing vendor whose details and properties the new vendor copies. */
	@JsonProperty("referenceVendor")
	private String referenceVendor;
}
