/*
 * Maps each of the medicine service's drug operations to one ApiClient.execute call with its
 * method, path, query map and answer type. Query values go into a LinkedHashMap, so they appear in
 * the URL in the order they were put. A null argument is left out of the query by execute, so
 * callers pass null for any option they want to leave at the service's default.
 */
package com.cyralor.onerx.medicine.service.client.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.cyralor.onerx.medicine.service.client.ApiClient;
import com.cyralor.onerx.medicine.service.client.ApiException;
import com.cyralor.onerx.medicine.service.model.BatchDosageRequest;
import com.cyralor.onerx.medicine.service.model.PrefetchRequest;
import com.cyralor.onerx.medicine.service.model.SearchResponse;

/**
 * The medicine service's drug operations: search, dosage recommendation, prefetch and health.
 */
public class MedicineServiceApi {

    private final ApiClient apiClient;

    public MedicineServiceApi(final ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * A null limit is dropped from the query, so search("para", null) sends only ?query=para.
     */
    public SearchResponse searchMedicinesApiV1DrugsSearchGet(final String query, final Integer limit) throws ApiException {
        final Map<String, Object> params = new LinkedHashMap<>();
        params.put("query", query);
        params.put("limit", limit);
        return apiClient.execute("GET", "/api/v1/drugs/search", params, null, SearchResponse.class);
    }

    /**
     * The recommendation comes back untyped as Maps, Lists, Strings and numbers, read by the
     * client's Gson, so whole numbers arrive as Long.
     */
    public Object getBatchDosageRecommendationApiV1DrugsDosageRecommendationPost(final BatchDosageRequest body,
            final Boolean includeMetadata, final Boolean includeDetails, final Boolean aiEnhanced) throws ApiException {
        final Map<String, Object> params = new LinkedHashMap<>();
        params.put("include_metadata", includeMetadata);
        params.put("include_details", includeDetails);
        params.put("ai_enhanced", aiEnhanced);
        // The flags travel in the query, while the patient and medicine list go as the JSON body.
        return apiClient.execute("POST", "/api/v1/drugs/dosage/recommendation", params, body, Object.class);
    }

    /**
     * Passes a null return type, so the answer is only checked for success and then discarded.
     */
    public void prefetchMedicinesApiV1DrugsDosagePrefetchPost(final PrefetchRequest body) throws ApiException {
        apiClient.execute("POST", "/api/v1/drugs/dosage/prefetch", Collections.emptyMap(), body, null);
    }

    /**
     * A GET with no query and no body; the answer is returned untyped.
     */
    public Object healthCheckApiV1DrugsDosageHealthGet() throws ApiException {
        return apiClient.execute("GET", "/api/v1/drugs/dosage/health", Collections.emptyMap(), null, Object.class);
    }
}
