/*
 * Wraps the generated medicine service client for drug search, batch dosage recommendation,
 * prefetch, prescription extraction and health checks. Each method gets its API object from
 * MedicineServiceFactory at call time and builds the request model. It then converts the untyped
 * or gson-typed reply into the project's own types through Jackson. Failure handling differs by
 * method: prefetch rethrows SystemException, dosage and search return wrappers with empty data,
 * extraction returns a failed result with a code and message, and the health check returns false.
 */
package com.cyralor.onerx.service.repository;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.medicine.service.client.ApiException;
import com.cyralor.onerx.medicine.service.client.api.PrescriptionExtractionApi;
import com.cyralor.onerx.medicine.service.model.BatchDosageRequest;
import com.cyralor.onerx.medicine.service.model.ExtractRequest;
import com.cyralor.onerx.medicine.service.model.PrefetchRequest;
import com.cyralor.onerx.medicine.service.model.SearchResponse;
import com.cyralor.onerx.model.cart.PrescriptionExtraction;
import com.cyralor.onerx.service.config.MedicineServiceFactory;
import com.cyralor.onerx.service.pojo.dosage.BatchDosageRecommendationResponse;
import com.cyralor.onerx.service.pojo.dosage.MedicineSearchResponse;

import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Repository;

/**
 * Calls the medicine service for drug search, batch dosage recommendation, prefetch,
 * prescription extraction and health checks.
 */
@Repository("medicineServiceRepository")
public class MedicineServiceRepository {

    private static final Logger log = LogManager.getLogger(MedicineServiceRepository.class);
    public static final String BEAN_NAME = "medicineServiceRepository";

    /**
     * Supplies the client API objects. Every method fetches them from here per call rather than
     * keeping a reference.
     */
    @Resource
    private MedicineServiceFactory medicineServiceFactory;

    /**
     * Jackson mapper that turns client replies into project types and reads error bodies.
     */
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Asynchronously asks the medicine service to prefetch the given medication names.
     * No-ops on null / empty input. Errors are rethrown as {@link SystemException}.
     */
    @Async
    public void prefetchMedicines(final List<String> medications) throws SystemException {
        // Returns before a request is built, so empty input never reaches the service.
        if (CollectionUtils.isEmpty(medications)) {
            return;
        }
        try {
            PrefetchRequest request = new PrefetchRequest();
            request.setMedications(medications);
            // With @Async and a call made through the Spring proxy, this runs after the caller has
            // already returned.
            medicineServiceFactory.medicineServiceApi()
                    .prefetchMedicinesApiV1DrugsDosagePrefetchPost(request);
            log.info("Medicine prefetch dispatched. medications = {}", medications);
        } catch (ApiException e) {
            // ApiException is handled first so that its HTTP status and response body are logged.
            // Any other failure takes the branch below with the same SystemException message.
            log.error("Medicine prefetch failed. medications = {}, code = {}, body = {}",
                    medications, e.getCode(), e.getResponseBody(), e);
            throw new SystemException("Error while prefetching medicines for dosage recommendation.");
        } catch (Exception e) {
            log.error("Medicine prefetch failed. medications = {}", medications, e);
            throw new SystemException("Error while prefetching medicines for dosage recommendation.");
        }
    }

    /**
     * Returns null when medications is empty, and an empty wrapper when the call fails.
     */
    public BatchDosageRecommendationResponse getDosageRecommendation(
            final Integer age,
            final String gender,
            final List<String> medications,
            final Boolean includeMetadata,
            final Boolean includeDetails,
            final Boolean aiEnhanced) throws SystemException {
        // Empty input yields null, while a failed call yields a wrapper with an empty data list,
        // so callers see two different shapes.
        if (CollectionUtils.isEmpty(medications)) {
            return null;
        }
        try {
            BatchDosageRequest request = new BatchDosageRequest();
            request.setAge(age);
            request.setGender(gender);
            request.setMedications(medications);
            // The generated client returns an untyped Object here, and the three Boolean flags go
            // through unchanged. convertValue then maps that object's structure onto
            // BatchDosageRecommendationResponse.
            Object raw = medicineServiceFactory.medicineServiceApi()
                    .getBatchDosageRecommendationApiV1DrugsDosageRecommendationPost(
                            request, includeMetadata, includeDetails, aiEnhanced);
            BatchDosageRecommendationResponse response = objectMapper.convertValue(
                    raw, BatchDosageRecommendationResponse.class);
            log.info("Dosage recommendation fetched. age = {}, gender = {}, medications = {}",
                    age, gender, medications);
            return response;
        } catch (Exception e) {
            log.error("Dosage recommendation failed. medications = {}", medications, e);
            // Exceptions from the client call or from convertValue end here and are replaced by a
            // wrapper whose data list is empty.
            return BatchDosageRecommendationResponse.builder().data(Collections.emptyList()).build();
        }
    }

    /**
     * Searches medicines by text. Returns an empty result on blank input or on error.
     *
     * <p>The typed {@code SearchResponse} is round-tripped through the client's gson JSON
     * into {@code MedicineSearchResponse} via {@code objectMapper.readValue}.
     */
    public MedicineSearchResponse searchMedicines(final String searchText, final Integer count)
            throws SystemException {
        // Null, empty or whitespace-only text returns an empty list without calling the service.
        if (StringUtils.isBlank(searchText)) {
            return MedicineSearchResponse.builder().data(Collections.emptyList()).build();
        }
        try {
            SearchResponse raw = medicineServiceFactory.medicineServiceApi()
                    .searchMedicinesApiV1DrugsSearchGet(searchText, count);
            // The client's Gson writes the generated SearchResponse to JSON, and Jackson reads
            // that text into MedicineSearchResponse. The two types therefore only need to agree on
            // JSON field names.
            Gson gson = medicineServiceFactory.medicineServiceApi().getApiClient().getJSON().getGson();
            MedicineSearchResponse response = objectMapper.readValue(
                    gson.toJson(raw), MedicineSearchResponse.class);
            // A null data list is logged as zero hits.
            log.info("Medicine search returned {} hits. searchText = {}, count = {}",
                    response.getData() == null ? 0 : response.getData().size(), searchText, count);
            return response;
        } catch (Exception e) {
            // Fall back to an empty result.
            log.error("Medicine search failed. searchText = {}, count = {}", searchText, count, e);
            return MedicineSearchResponse.builder().data(Collections.emptyList()).build();
        }
    }

    /**
     * Extracts structured prescription data from the given file URLs.
     *
     * <p>Failures are returned as a failed {@link PrescriptionExtraction} carrying an error
     * code and message, taken from the error body where it can be parsed.
     */
    public PrescriptionExtraction extractPrescription(final List<String> fileUrls,
                                                      final String reference) {
        try {
            ExtractRequest request = new ExtractRequest();
            request.setFileUrls(fileUrls);
            request.setReference(reference);
            // Extraction uses its own API object from the factory, separate from the one used for
            // search and dosage.
            PrescriptionExtractionApi api =
                    medicineServiceFactory.prescriptionExtractionApi();
            Object raw = api.extractPrescriptionApiV1PrescriptionsExtractPost(request);
            // The untyped reply is written out with the client's Gson and read back as a Jackson
            // tree, so the data and error fields can be looked up by name.
            JsonNode body = objectMapper.readTree(
                    api.getApiClient().getJSON().getGson().toJson(raw));
            JsonNode data = body.get("data");
            // A reply with no data field, or with data set to JSON null, counts as a failure. Its
            // code and message come from the body's error object, and either may be null.
            if (data == null || data.isNull()) {
                return PrescriptionExtraction.failed(errorCode(body), errorMessage(body));
            }
            log.info("Prescription extracted. reference = {}", reference);
            // On success the data node is serialised back to a JSON string, so the caller gets the
            // extracted content as text.
            return PrescriptionExtraction.succeeded(objectMapper.writeValueAsString(data));
        } catch (ApiException e) {
            log.error("Prescription extraction failed. reference = {}, code = {}, body = {}",
                    reference, e.getCode(), e.getResponseBody(), e);
            // The error body is parsed only when it is not blank. A parse failure leaves body
            // null, which selects the HTTP status fallback below.
            JsonNode body = null;
            try {
                if (StringUtils.isNotBlank(e.getResponseBody())) {
                    body = objectMapper.readTree(e.getResponseBody());
                }
            } catch (Exception ignore) {
                // non-JSON error body — fall back to the HTTP status code
            }
            // For example, a 503 with a non-JSON body gives code HTTP_503 and the exception
            // message. A JSON body whose error object has no code also gives HTTP_503, but keeps
            // the body's message, which may be null.
            String code = body == null ? null : errorCode(body);
            return PrescriptionExtraction.failed(
                    StringUtils.defaultIfBlank(code, "HTTP_" + e.getCode()),
                    body == null ? StringUtils.defaultString(e.getMessage())
                            : errorMessage(body));
        } catch (Exception e) {
            // Any other failure, such as Jackson failing on a successful reply, is reported with
            // code CLIENT_ERROR and the exception message, or an empty string when there is none.
            log.error("Prescription extraction failed. reference = {}", reference, e);
            return PrescriptionExtraction.failed("CLIENT_ERROR",
                    StringUtils.defaultString(e.getMessage()));
        }
    }

    /**
     * asText(null) gives null rather than an empty string when error.code is missing. A missing
     * error object, or one set to JSON null, also gives null.
     */
    private static String errorCode(final JsonNode body) {
        JsonNode error = body.get("error");
        return error == null || error.isNull() ? null : error.path("code").asText(null);
    }

    /**
     * Same lookup as errorCode, applied to error.message.
     */
    private static String errorMessage(final JsonNode body) {
        JsonNode error = body.get("error");
        return error == null || error.isNull() ? null : error.path("message").asText(null);
    }

    /**
     * Reports healthy only when the health endpoint call returns without an exception. Any
     * exception is logged as a warning and turned into false.
     */
    public boolean isHealthy() {
        try {
            medicineServiceFactory.medicineServiceApi().healthCheckApiV1DrugsDosageHealthGet();
            return true;
        } catch (Exception e) {
            log.warn("Medicine service health check failed.", e);
            return false;
        }
    }
}
