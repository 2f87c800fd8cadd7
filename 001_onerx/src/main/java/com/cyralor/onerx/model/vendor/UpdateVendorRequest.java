/*
 * Carries the JSON body of a vendor update: Jackson fills the fields by the listed keys, skips
 * unknown keys, and Lombok supplies constructors and accessors. When a key is absent after
 * no-argument construction, the field keeps its initializer, so the defaults below apply.
 */
package com.cyralor.onerx.model.vendor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.persistence.Column;
import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateVendorRequest {
	/**
	 * The incoming key is "vendorId", not "id".
	 */
	@JsonProperty("vendorId")
	private String id;

	@NotBlank(message = "Name cannot be Blank")
	@JsonProperty("name")
	private String name;

	@JsonProperty("referenceVendor")
	private String referenceVendor;

	@JsonProperty("createdTimeMillis")
	private long createdTimeMillis;

	@JsonProperty("roleName")
	private String roleName;

	@JsonProperty("active")
	private boolean active = true;

	/**
	 * Clients must send this key exactly as spelled here, or the field stays false.
	 */
	@JsonProperty("useAsyncDoctorAssignemnt")
	private boolean useAsyncDoctorAssignemnt = false;

	@JsonProperty("holdCountThreshold")
	private Integer holdCountThreshold = 0;

	/**
	 * The default of 600000 ms is 10 minutes.
	 */
	@JsonProperty("maxHoldTimeMillis")
	private Integer maxHoldTimeMillis = 600000;

	/**
	 * The default of 300000 ms is 5 minutes.
	 */
	@JsonProperty("maxBlockTimeMillis")
	private Integer maxBlockTimeMillis = 300000;

	@JsonProperty("rxNotificationInterval")
	private int rxNotificationInterval = 300000;

	@JsonProperty("whitelistIpAddresses")
	private String whitelistIpAddresses;

	@JsonProperty("allowCancelAfterHoldLimit")
	private boolean allowCancelAfterHoldLimit = true;

	@JsonProperty("allowCancelAfterDrUnavailable")
	private boolean allowCancelAfterDrUnavailable = true;

	@JsonProperty("holdOrdersAfterDrWorkingHour")
	private boolean holdOrdersAfterDrWorkingHour = false;

	@JsonProperty("drWorkingHourFrom")
	private String drWorkingHourFrom;

	@JsonProperty("drWorkingHourTo")
	private String drWorkingHourTo;

	@JsonProperty("allowRejection")
	private boolean allowRejection = true;

	@JsonProperty("immediateUnblock")
	private boolean immediateUnblock = false;

	@JsonProperty("allowAddNewMedicine")
	private boolean allowAddNewMedicine = true;

	@Column
	@JsonProperty("allowRxReassign")
	private boolean allowRxReassign = false;

	@Column(name = "showWrapUpTimer")
	private boolean showWrapUpTimer = false;

	@JsonProperty("vendorsOwnCallingPartnerEnabled")
	private boolean vendorsOwnCallingPartnerEnabled = false;

	@JsonProperty("beforeHoldCallCountThreshold")
	private int beforeHoldCallCountThreshold = 2;

	@JsonProperty("delayAfterHoldTimeMillis")
	private long delayAfterHoldTimeMillis = 0;

	/**
	 * These boxed fields have no initializer, so they stay null when omitted, which is distinct
	 * from zero or false.
	 */
	@JsonProperty("concurrentDoctors")
	private Integer concurrentDoctors;

	@JsonProperty("hasDedicatedDoctorPool")
	private Boolean hasDedicatedDoctorPool;

	@JsonProperty("fullFledgeConsultation")
	private Boolean fullFledgeConsultation;
}
