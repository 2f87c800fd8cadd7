/*
 * Queries a vendor's external search endpoint over HTTP for medicine or procedure suggestions and
 * returns them as model lists. The public methods build a GET request with buildRequest from the
 * endpoint config, execute it synchronously on the injected OkHttpClient, and hand the response to
 * a parser that reads the body with the injected ObjectMapper and returns its data list. Failures
 * during the call or the parsing are logged and turned into an empty list rather than thrown.
 */
package com.cyralor.onerx.service.repository;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyralor.onerx.model.prescription.medicine.MedicineAutoSuggest;
import com.cyralor.onerx.model.prescription.medicine.MedicnieAutoSuggestResponse;
import com.cyralor.onerx.model.prescription.procedure.Procedure;
import com.cyralor.onerx.model.prescription.procedure.ProcedureAutoSuggestResponse;
import com.cyralor.onerx.model.vendor.SearchEndpointConfig;
import com.cyralor.onerx.model.vendor.VendorMedicineSearchEndpointConfig;
import com.cyralor.onerx.model.vendor.VendorProcedureSearchEndpointConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Repository for cdss search auto suggest.
 */
@Repository(VendorCdssSearchRepository.BEAN_NAME)
public class VendorCdssSearchRepository {
	
	private static final Logger log = LogManager.getLogger(VendorCdssSearchRepository.class);
	
	public static final String BEAN_NAME = "vendorCdssSearchRepository";
	
    /**
     * Query fragments joined in this order by buildRequest; SEARCH_TEXT starts with '?', so the
     * configured endpoint should carry no query string of its own.
     */
    private static final String SEARCH_TEXT = "?searchText=";
    private static final String ORDER_ID = "&pharmacyOrderId=";
    private static final String COUNT_TEXT = "&count=";
    private static final String PINCODE = "&pincode=";
    
    @Autowired
    public OkHttpClient okHttpClient;
    
    @Autowired
    public ObjectMapper objectMapper;
    
    /**
     * Medicine search without a pincode; passing null makes buildRequest leave out the pincode
     * parameter.
     */
    public List<MedicineAutoSuggest> getVendorMedicineAutoSuggest(final VendorMedicineSearchEndpointConfig config,
            final String searchText, final String pharmacyOrderId, final int count) {
    	return getVendorMedicineAutoSuggest(config, searchText, pharmacyOrderId, count, null);
    }
    
    /**
     * this method is responsible for invoking CDSS search endpoints of the vendor and gets back the medicine's
     * auto suggest from the vendor
     * 
     * @param config
     * @param searchText
     * @param pharmacyOrderId
     * @param count
     * @param pincode
     * @return the suggestions, or an empty list on any error
     */
    public List<MedicineAutoSuggest> getVendorMedicineAutoSuggest(final VendorMedicineSearchEndpointConfig config,
            final String searchText, final String pharmacyOrderId, final int count, final String pincode) {
        // The request is built outside the try, so a null searchText or null config headers throw
        // to the caller instead of giving an empty list.
        final Request request = buildRequest(config, searchText, pharmacyOrderId, count, pincode);
        
        // try-with-resources closes the response, and with it the body, once parsing is done.
        try (final Response response = okHttpClient.newCall(request).execute();) {
            return processMedicineSearchResponse(response);
        } catch (final Exception e) {
            log.error("Error while parsing process medicine search response", e);
            return Collections.emptyList();
        }
    }

    /**
     * The HTTP status is not examined; whatever body arrives is mapped to
     * MedicnieAutoSuggestResponse, and a missing body, an unreadable body or a mapping error
     * yields an empty list.
     */
    private List<MedicineAutoSuggest> processMedicineSearchResponse(final Response response) {
        try {
            final String responseBody = response.body().string();
            final MedicnieAutoSuggestResponse medicnieAutoSuggestResponse = objectMapper.readValue(responseBody,
                    MedicnieAutoSuggestResponse.class);
            return medicnieAutoSuggestResponse.getData();
        } catch (Exception e) {
            log.error("Error while parsing process medicine search response", e);
            return Collections.emptyList();
        }
    }
    
    /**
     * Same flow as the medicine search, but never sends a pincode.
     */
    public List<Procedure> getVendorProcedureAutoSuggest(final VendorProcedureSearchEndpointConfig config,
            final String searchText, final String pharmacyOrderId, final int count) {
    	final Request request = buildRequest(config, searchText, pharmacyOrderId, count, null);
        
        try (final Response response = okHttpClient.newCall(request).execute();) {
            return processProcedureSearchResponse(response);
        } catch (final Exception e) {
            log.error("Error while parsing process procedure search response", e);
            return Collections.emptyList();
        }
    }
    
    /**
     * Procedure counterpart of processMedicineSearchResponse with the same empty-list fallback.
     */
    private List<Procedure> processProcedureSearchResponse(final Response response) {
        try {
            final String responseBody = response.body().string();
            final ProcedureAutoSuggestResponse procedureAutoSuggestResponse = objectMapper.readValue(responseBody,
            		ProcedureAutoSuggestResponse.class);
            return procedureAutoSuggestResponse.getData();
        } catch (Exception e) {
            log.error("Error while parsing process procedure search response", e);
            return Collections.emptyList();
        }
    }
    
    /**
     * Trims, then percent-encodes as UTF-8 form data, so " para cetamol " becomes "para+cetamol";
     * a null value throws from trim.
     */
    private static String encode(final String value) {
        try {
            return URLEncoder.encode(value.trim(), StandardCharsets.UTF_8.name());
        } catch (final UnsupportedEncodingException e) {
            return value.trim();    // this should not happen
        }
    }

	/**
	 * Example: searchText " para cetamol ", count 10 and a blank order id and pincode give
	 * endpoint + "?searchText=para+cetamol&count=10&pharmacyOrderId=" with no pincode part.
	 * Headers are copied from the config map one entry at a time.
	 */
	private Request buildRequest(final SearchEndpointConfig config, final String searchText, final String pharmacyOrderId, final int count, final String pincode) {
		Headers.Builder headersBuilder = new Headers.Builder();
        for (final Map.Entry<String, String> entry : config.getHeaders().entrySet()) {
            headersBuilder.add(entry.getKey(), entry.getValue());
        }
        final Headers headers = headersBuilder.build();
        // The order id is sent unencoded and as an empty value when blank, so the pharmacyOrderId
        // parameter is present in every URL.
        final String orderId = StringUtils.isNotBlank(pharmacyOrderId) ? pharmacyOrderId : ""; // could be an empty string

        return new Request.Builder() //
                .url(config.getEndPoint() //
                        + SEARCH_TEXT + encode(searchText) //
                        + COUNT_TEXT + count
                        + ORDER_ID + orderId
                        + (StringUtils.isNotBlank(pincode) ? PINCODE + encode(pincode) : "")
                ) //
                .get() //
                .headers(headers) //
                .build();
	}
}
