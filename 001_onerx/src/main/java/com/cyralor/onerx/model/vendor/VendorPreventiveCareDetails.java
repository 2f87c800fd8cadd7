/*
 * Jackson-bound record of one preventive care measure for a vendor. Unknown fields are ignored and
 * null fields are omitted. The gender and the age bounds decide which patients the measure applies
 * to.
 */
package com.cyralor.onerx.model.vendor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A preventive care measure a vendor recommends for patients of one gender within an age band,
 * e.g. a yearly screening.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VendorPreventiveCareDetails {
	/** The measure's id, which a patient's preventive care entry refers to. */
	@JsonProperty("id")
	private Long id;

	/**
	 * Owning vendor; measures are kept per vendor.
	 */
	@JsonProperty("vendorId")
	private String vendorId;

	@JsonProperty("name")
	private String name;

	/** Measures are listed by category, then name. */
	@JsonProperty("category")
	private String category;

	/**
	 * Free text; this class does not restrict the allowed values.
	 */
	@JsonProperty("gender")
	private String gender;

	/** Inclusive age band in years. */
	@JsonProperty("minAge")
	private Integer minAge;

	/**
	 * Upper bound of the same inclusive band. Either bound may be null, and this class fills in no
	 * default.
	 */
	@JsonProperty("maxAge")
	private Integer maxAge;
}
