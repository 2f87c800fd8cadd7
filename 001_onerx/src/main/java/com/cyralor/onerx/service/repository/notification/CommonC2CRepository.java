/*
 * Base bean for the click-to-call partner clients. It holds the injected OkHttpClient and
 * ObjectMapper and a JSON media type, which subclasses reuse. It also makes two calls of its own.
 * The vendor call posts the request as JSON to the endpoint in the vendor's configuration, and a
 * non-2xx status or any exception comes back as a failed TwoWayCallResponse with a message. The
 * recording download instead throws SystemException on any failure.
 */
package com.cyralor.onerx.service.repository.notification;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.service.pojo.TwoWayCallResponse;
import com.cyralor.onerx.service.pojo.VendorC2CRequest;
import com.cyralor.onerx.service.pojo.VendorClickToCallConfigurationDetails;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * What the click-to-call partners share: the HTTP client and mapper, the call through a vendor's own
 * click-to-call endpoint, and the download of a call recording.
 */
@Repository(CommonC2CRepository.BEAN_NAME)
public class CommonC2CRepository {

    /**
     * The logger is private, so each subclass declares its own under its own class name.
     */
    private static final Logger log = LogManager.getLogger(CommonC2CRepository.class);

    public static final String BEAN_NAME = "commonC2CRepository";

    /**
     * Protected so every subclass sends its JSON bodies with the same content type.
     */
    protected static final MediaType JSON = MediaType.parse("application/json");

    /**
     * Field-injected and protected, so the Knowlarity and Voitekk subclasses use the same client
     * and mapper beans.
     */
    @Autowired
    protected OkHttpClient okHttpClient;

    @Autowired
    protected ObjectMapper objectMapper;

    /**
     * Posts the request to the vendor's own click-to-call endpoint, which answers as a
     * TwoWayCallResponse. Any failure comes back as success=false instead of an exception.
     */
    public TwoWayCallResponse makeVendorSpeificC2C(final VendorC2CRequest c2cRequest,
            final VendorClickToCallConfigurationDetails config) {
        // Checked first, so a blank endpoint never reaches the request builder and the caller gets
        // a readable message instead of an exception.
        if (StringUtils.isBlank(config.getVendorC2cEndPoint())) {
            return TwoWayCallResponse.builder().success(false).message("Vendor click-to-call endpoint not configured")
                    .build();
        }
        try {
            final Request request = new Request.Builder().url(config.getVendorC2cEndPoint())
                    .post(RequestBody.create(JSON, objectMapper.writeValueAsString(c2cRequest)))
                    .addHeader("accept", "application/json").build();
            try (Response response = okHttpClient.newCall(request).execute()) {
                // The body is read once into a string before the status check, so it can be logged
                // for either outcome. An absent body becomes an empty string.
                final String body = response.body() != null ? response.body().string() : "";
                log.info("Vendor click-to-call response {}: {}", response.code(), body);
                // Non-2xx answers are not parsed; only the status code goes into the message, for
                // example "HTTP 503".
                if (!response.isSuccessful()) {
                    return TwoWayCallResponse.builder().success(false).message("HTTP " + response.code()).build();
                }
                // A 2xx body is read as the partner's own TwoWayCallResponse JSON. An empty or
                // malformed body throws and lands in the catch below as success=false.
                return objectMapper.readValue(body, TwoWayCallResponse.class);
            }
        } catch (Exception e) {
            log.error("Error while calling vendor click-to-call endpoint {}", config.getVendorC2cEndPoint(), e);
            // The exception's message becomes the response message and may be null for some
            // exception types.
            return TwoWayCallResponse.builder().success(false).message(e.getMessage()).build();
        }
    }

    /**
     * Fetches a call recording, sending headerValue in the header the partner expects.
     */
    public byte[] downloadAudioFile(final String audioUrl, final String headerName, final String headerValue)
            throws SystemException {
        final Request.Builder builder = new Request.Builder().url(audioUrl).get();
        // The header is added only when a name is given and the value is not null, so an empty
        // value is still sent.
        if (StringUtils.isNotBlank(headerName) && headerValue != null) {
            builder.addHeader(headerName, headerValue);
        }
        try (Response response = okHttpClient.newCall(builder.build()).execute()) {
            // A non-2xx status or a missing body both throw. On success, the whole recording is
            // read into memory at once.
            if (!response.isSuccessful() || response.body() == null) {
                throw new SystemException("Could not download the call recording (HTTP " + response.code() + ")");
            }
            return response.body().bytes();
        } catch (SystemException e) {
            // Rethrown unchanged so the message carrying the HTTP status is kept rather than
            // rewrapped below.
            throw e;
        } catch (Exception e) {
            log.error("Error while downloading the call recording {}", audioUrl, e);
            // Transport and read errors are logged with the URL and wrapped, keeping the original
            // as the cause.
            throw new SystemException("Could not download the call recording", e);
        }
    }
}
