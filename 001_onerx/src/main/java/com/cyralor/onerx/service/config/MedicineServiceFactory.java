/*
 * Builds the medicine service's API clients once, at construction, from the configured base URL
 * and the shared OkHttpClient, and returns the same instances on every call.
 */
package com.cyralor.onerx.service.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import com.cyralor.onerx.medicine.service.client.ApiClient;
import com.cyralor.onerx.medicine.service.client.api.MedicineServiceApi;
import com.cyralor.onerx.medicine.service.client.api.PrescriptionExtractionApi;

import okhttp3.OkHttpClient;

/**
 * Hands out the medicine service's API clients, pointed at the address the settings give.
 */
@Component
public class MedicineServiceFactory {

    private final MedicineServiceApi medicineServiceApi;
    private final PrescriptionExtractionApi prescriptionExtractionApi;

    public MedicineServiceFactory(@Value("${medicine.service.base.url}") final String baseUrl,
            final OkHttpClient okHttpClient) {
        // One ApiClient backs both APIs, so they share its base URL and HTTP client; an unresolved
        // medicine.service.base.url placeholder fails this bean's creation at startup.
        final ApiClient apiClient = new ApiClient(baseUrl, okHttpClient);
        this.medicineServiceApi = new MedicineServiceApi(apiClient);
        this.prescriptionExtractionApi = new PrescriptionExtractionApi(apiClient);
    }

    /**
     * Returns the instance built in the constructor, so every caller shares it.
     */
    public MedicineServiceApi medicineServiceApi() {
        return medicineServiceApi;
    }

    public PrescriptionExtractionApi prescriptionExtractionApi() {
        return prescriptionExtractionApi;
    }
}
