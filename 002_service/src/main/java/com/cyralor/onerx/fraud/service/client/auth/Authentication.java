package com.cyralor.onerx.fraud.service.client.auth;

import com.cyralor.onerx.fraud.service.client.Pair;

import java.util.List;
import java.util.Map;

/**
 * An interface for all kinds of Auth
 */
public interface Authentication {
    /**
     * Apply authentication settings to header and query params.
     *
     * @param queryParams List of query parameters
     * @param headerParams Map of header parameters
     */
    void applyToParams(List<Pair> queryParams, Map<String, String> headerParams);
}
