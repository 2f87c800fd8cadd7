/*
 * Builder-made row of the vendor search results. Under NON_NULL, a null id, name, status, date or
 * capability list is dropped, while the two primitive booleans always appear.
 */
package com.cyralor.onerx.model.vendor;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One row of the vendor search table. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VendorSearchResponseEntity {
	/**
	 * Vendor id, as matched by the id filter of the search request.
	 */
	@JsonProperty("id")
	private String id;

	/**
	 * Vendor display name.
	 */
	@JsonProperty("name")
	private String name;

	/** The is_active column as text. */
	@JsonProperty("status")
	private String status;

	/** Creation date as {@code dd-MMM-yyyy}. */
	@JsonProperty("createdDate")
	private String createdDate;

	/** Names of the capabilities switched on for the vendor. */
	@JsonProperty("capabilities")
	private List<String> capabilities;

	/** Whether the vendor has at least one chemist. */
	@JsonProperty("chemist")
	private boolean chemist;

	/**
	 * Whether the vendor has a webhook configuration; the request's webhook filter asks the same
	 * question.
	 */
	@JsonProperty("webhookConfigured")
	private boolean webhookConfigured;
}
