/*
 * Jackson-bound description of one calling-partner setup: which partner, a caller id or list of
 * them, an optional gateway, an endpoint and a primary flag. Unknown JSON fields are ignored and
 * nothing here is validated.
 */
package com.cyralor.onerx.model.vendor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One click-to-call configuration in a vendor's call config update. Its properties are copied by
 * name onto the stored configuration.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VendorCallConfigurationDetailsRequest {
	/** Id of the stored configuration to update; null (or an unknown id) adds a new one. */
	@JsonProperty("id")
	private Long id;

	/** KNOWLARITY, MSG91 or VOITEKK. */
	@JsonProperty("callingPartner")
	private String callingPartner;

	/**
	 * Single caller id. The list in callerIds is a separate field, and this class does not keep
	 * the two in step.
	 */
	@JsonProperty("callerId")
	private String callerId;

	@JsonProperty("callerIds")
	private List<String> callerIds;

	/** Kept only for VOITEKK, where a blank one becomes "defaultGateway". */
	@JsonProperty("gatewayName")
	private String gatewayName;

	/**
	 * The vendor's click-to-call endpoint URL, kept as plain text.
	 */
	@JsonProperty("vendorC2cEndPoint")
	private String vendorC2cEndPoint;

	/** The primary configuration is tried first. */
	@JsonProperty("primary")
	private Boolean primary;
}
