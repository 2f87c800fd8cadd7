/*
 * Search filters for the vendor table, layered on the inherited table search request. Lombok's
 * equals, hashCode and toString include the parent's fields. The fields have no @JsonProperty, so
 * their JSON keys are the field names.
 */
package com.cyralor.onerx.model.vendor;

import com.cyralor.onerx.model.search.DataTableSearchRequest;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/** Vendor search; blank filters are ignored. Paging and sorting come from the table search. */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VendorSearchRequest extends DataTableSearchRequest {
	/**
	 * Vendor id filter; a blank value applies no id filter.
	 */
	private String id;
	/**
	 * Name filter; a blank value applies no name filter.
	 */
	private String name;
	/** Inclusive creation date bounds, {@code dd-MMM-yyyy}. */
	private String createdDateFrom;
	/**
	 * Upper bound, inclusive and in the same format as createdDateFrom.
	 */
	private String createdDateTo;
	/** The is_active value to match. */
	private String status;
	/** Capability name (e.g. "SIP_CALLING") to "1" (on) or "0" (off); other values are ignored. */
	private Map<String, String> capabilities;
	/** "1" for vendors with a chemist, any other non-blank value for vendors without one. */
	private String chemist;
	/** "1" for vendors with a webhook configured, any other non-blank value for those without. */
	private String webhook;
}
