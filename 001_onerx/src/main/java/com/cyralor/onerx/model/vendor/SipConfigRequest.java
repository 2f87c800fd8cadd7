/*
 * Jackson-bound body for a vendor's SIP calling settings; unknown JSON properties are ignored and
 * no field carries a validation annotation.
 */
package com.cyralor.onerx.model.vendor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Body to switch a vendor's SIP calling on or off, with its caller ids and gateway. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SipConfigRequest {
	/**
	 * Primitive boolean, so a body that omits it reads as false (off).
	 */
	@JsonProperty("sipCallingEnabled")
	private boolean sipCallingEnabled;

	/** At least one is required when SIP calling is enabled. */
	@JsonProperty("sipCallingCallerIds")
	private List<String> sipCallingCallerIds;

	@JsonProperty("sipGatewayName")
	private String sipGatewayName;
}
