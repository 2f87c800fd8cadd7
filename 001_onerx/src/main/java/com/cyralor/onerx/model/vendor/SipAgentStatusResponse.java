/*
 * Summary a builder fills with a vendor's active doctor count and the doctors still lacking SIP
 * agent credentials, serialized under the JSON names on each field.
 */
package com.cyralor.onerx.model.vendor;

import com.cyralor.onerx.model.autosuggest.AutoSuggest;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** SIP agent registration status of a vendor's active doctors. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SipAgentStatusResponse {
	/**
	 * Primitive, so a builder that never sets it leaves 0.
	 */
	@JsonProperty("totalDoctors")
	private int totalDoctors;

	/** Active doctors that already have SIP agent credentials. */
	@JsonProperty("registeredCount")
	private int registeredCount;

	/**
	 * Not derived from missingDoctors; whoever builds the response sets both.
	 */
	@JsonProperty("missingCount")
	private int missingCount;

	/** The doctors still without credentials: name as label, doctor id as value. */
	@JsonProperty("missingDoctors")
	private List<AutoSuggest> missingDoctors;
}
