/*
 * Builder-made snapshot of a vendor's doctor pool along with its hold, block, notification and
 * delay timings, serialized under the JSON names on each field. The timing fields are primitives,
 * so a builder that skips one leaves 0 rather than null.
 */
package com.cyralor.onerx.model.vendor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A vendor's doctor pool with its timing settings in seconds, as the scheduler reads it. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VendorDoctorMapResponseEntity {
	/** The vendor id. */
	@JsonProperty("vendor")
	private String vendor;

	/** Ids of the vendor's doctors available for assignment; never null, callers add to it. */
	@Builder.Default
	@JsonProperty("doctors")
	private List<String> doctors = new ArrayList<>();

	/**
	 * Primitive, so a builder that skips it yields false.
	 */
	@JsonProperty("immediateUnblock")
	private boolean immediateUnblock;

	/**
	 * Seconds, as the name says; 0 when the builder leaves it unset.
	 */
	@JsonProperty("holdTimeSeconds")
	private int holdTimeSeconds;

	@JsonProperty("rxMaxHoldTimeSeconds")
	private int rxMaxHoldTimeSeconds;

	/**
	 * Seconds, like rxMaxHoldTimeSeconds.
	 */
	@JsonProperty("rxMaxBlockTimeSeconds")
	private int rxMaxBlockTimeSeconds;

	/** In seconds, despite the name. */
	@JsonProperty("rxNotificationInterval")
	private int rxNotificationInterval;

	/** In seconds. */
	@JsonProperty("delayAfterHold")
	private long delayAfterHold;

	/**
	 * Boxed, unlike the timings, so null marks an unset value instead of 0.
	 */
	@JsonProperty("concurrentDoctors")
	private Integer concurrentDoctors;
}
