/*
 * Sends prescription files to the medicine service through the shared ApiClient and returns the
 * extraction result untyped.
 */
package com.cyralor.onerx.medicine.service.client.api;

import java.util.Collections;

import com.cyralor.onerx.medicine.service.client.ApiClient;
import com.cyralor.onerx.medicine.service.client.ApiException;
import com.cyralor.onerx.medicine.service.model.ExtractRequest;

/**
 * The medicine service's prescription extraction: reads the medicines from prescription files.
 */
public class PrescriptionExtractionApi {

    private final ApiClient apiClient;

    public PrescriptionExtractionApi(final ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    public Object extractPrescriptionApiV1PrescriptionsExtractPost(final ExtractRequest body) throws ApiException {
        // No query parameters; the answer comes back as Gson's untyped Maps and Lists, with whole
        // numbers read as Long.
        return apiClient.execute("POST", "/api/v1/prescriptions/extract", Collections.emptyMap(), body, Object.class);
    }
}
