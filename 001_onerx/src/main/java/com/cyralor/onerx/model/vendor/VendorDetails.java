/*
 * Jackson-bound snapshot of one vendor's configuration. Unknown properties are ignored on input,
 * and null fields are left out of the output. There is no all-args constructor, so instances come
 * from the no-args constructor plus setters. Primitive fields read as false or 0 when absent from
 * the JSON and are always written. Boxed ones, such as holdCountThreshold, concurrentDoctors and
 * the two Boolean pool flags, stay null, which lets a reader tell an unset value from zero or
 * false.
 */
package com.cyralor.onerx.model.vendor;

import com.cyralor.onerx.service.pojo.VendorAuthServerConfig;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A vendor's settings as the service reads them (and caches them by id and by API key): order
 * hold and block rules, doctor pool and calling options, logos and search endpoints.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VendorDetails {
	@JsonProperty("id")
	private String id;

	@JsonProperty("name")
	private String name;

	@JsonProperty("active")
	private boolean active;

	/**
	 * The misspelt name is also the JSON key. Correcting the annotation would change the key that
	 * clients send and receive.
	 */
	@JsonProperty("useAsyncDoctorAssignemnt")
	private boolean useAsyncDoctorAssignemnt;

	/** Hold count at which an order's hold limit is reached; null when the vendor sets none. */
	@JsonProperty("holdCountThreshold")
	private Integer holdCountThreshold;

	/** Null leaves the scheduler's hold time unset. */
	@JsonProperty("maxHoldTimeMillis")
	private Integer maxHoldTimeMillis;

	/** Null leaves the scheduler's block time unset. */
	@JsonProperty("maxBlockTimeMillis")
	private Integer maxBlockTimeMillis;

	/**
	 * Primitive int, so a missing value reads as 0 and is still written out under NON_NULL.
	 */
	@JsonProperty("rxNotificationInterval")
	private int rxNotificationInterval;

	/**
	 * Primitive long, so a missing value reads as 0. Its unit is not converted anywhere in this
	 * class.
	 */
	@JsonProperty("delayAfterHoldTimeMillis")
	private long delayAfterHoldTimeMillis;

	/** Calls a doctor must make before putting an order on hold. */
	@JsonProperty("beforeHoldCallCountThreshold")
	private int beforeHoldCallCountThreshold;

	/**
	 * Boxed, so null means unset rather than zero.
	 */
	@JsonProperty("concurrentDoctors")
	private Integer concurrentDoctors;

	/**
	 * Boxed Boolean with three states: null, true and false. Unboxing a null value throws
	 * NullPointerException.
	 */
	@JsonProperty("hasDedicatedDoctorPool")
	private Boolean hasDedicatedDoctorPool;

	/**
	 * Also a nullable Boolean; test it with Boolean.TRUE.equals rather than auto-unboxing.
	 */
	@JsonProperty("fullFledgeConsultation")
	private Boolean fullFledgeConsultation;

	@JsonProperty("allowCancelAfterHoldLimit")
	private boolean allowCancelAfterHoldLimit;

	@JsonProperty("allowCancelAfterDrUnavailable")
	private boolean allowCancelAfterDrUnavailable;

	@JsonProperty("holdOrdersAfterDrWorkingHour")
	private boolean holdOrdersAfterDrWorkingHour;

	/**
	 * Working hours are kept as text; this class neither parses nor checks their format.
	 */
	@JsonProperty("drWorkingHourFrom")
	private String drWorkingHourFrom;

	@JsonProperty("drWorkingHourTo")
	private String drWorkingHourTo;

	/**
	 * This and the following flags are primitive booleans, so any flag missing from the JSON is
	 * false.
	 */
	@JsonProperty("allowRejection")
	private boolean allowRejection;

	@JsonProperty("immediateUnblock")
	private boolean immediateUnblock;

	@JsonProperty("allowRxReassign")
	private boolean allowRxReassign;

	@JsonProperty("showWrapUpTimer")
	private boolean showWrapUpTimer;

	@JsonProperty("vendorsOwnCallingPartnerEnabled")
	private boolean vendorsOwnCallingPartnerEnabled;

	@JsonProperty("sipCallingEnabled")
	private boolean sipCallingEnabled;

	/** Comma-joined SIP caller ids, e.g. "100,200". */
	@JsonProperty("sipCallingCallerIds")
	private String sipCallingCallerIds;

	/**
	 * Gateway used for SIP calls, carried alongside the comma-joined caller ids above.
	 */
	@JsonProperty("sipGatewayName")
	private String sipGatewayName;

	/** Stored file names; the matching *Url fields hold their public URLs. */
	@JsonProperty("logo")
	private String logo;

	/**
	 * Derived from logo; keeping the two consistent is the job of whoever fills this object.
	 */
	@JsonProperty("logoUrl")
	private String logoUrl;

	@JsonProperty("logoPrescription")
	private String logoPrescription;

	@JsonProperty("logoPrescriptionUrl")
	private String logoPrescriptionUrl;

	@JsonProperty("vcBackgroundImage")
	private String vcBackgroundImage;

	@JsonProperty("vcBackgroundImageUrl")
	private String vcBackgroundImageUrl;

	/** Null when the vendor has no medicine search endpoint; medicine search is then local. */
	@JsonProperty("vendorMedicineSearchEndpointConfig")
	private VendorMedicineSearchEndpointConfig vendorMedicineSearchEndpointConfig;

	/** Null when the vendor has no procedure search endpoint; procedure search is then local. */
	@JsonProperty("vendorProcedureSearchEndpointConfig")
	private VendorProcedureSearchEndpointConfig vendorProcedureSearchEndpointConfig;

	/**
	 * Left out of the JSON when null, like every other nullable field here.
	 */
	@JsonProperty("vendorAuthServerConfig")
	private VendorAuthServerConfig vendorAuthServerConfig;
}
