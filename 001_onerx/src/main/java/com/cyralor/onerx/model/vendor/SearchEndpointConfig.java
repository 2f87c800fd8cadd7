/*
 * Abstract Jackson-bound holder for a search endpoint URL and its request headers, shared by the
 * medicine and procedure endpoint configs; unknown JSON properties are ignored.
 */
package com.cyralor.onerx.model.vendor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * A vendor's CDSS search endpoint: the URL the search parameters are appended to and the headers
 * sent with every request.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class SearchEndpointConfig {
	@JsonProperty("endPoint")
	private String endPoint;

	/**
	 * Never null: an empty config, or a stored one without headers, sends no headers instead of
	 * failing.
	 */
	@JsonProperty("headers")
	private Map<String, String> headers = new LinkedHashMap<>();

	/**
	 * Replaces the Lombok setter so that Jackson or a caller passing null gets a fresh empty
	 * LinkedHashMap. A non-null map is kept as given, not copied.
	 */
	public void setHeaders(final Map<String, String> headers) {
		this.headers = null == headers ? new LinkedHashMap<>() : headers;
	}
}
