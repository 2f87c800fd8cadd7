/*
 * Knowlarity click-to-call client built on the shared HTTP client and mapper. initiate2WayCalling
 * posts the request JSON to the configured base URL plus the make-call path, with the configured
 * key as the Authorization header. It then reads the call id from the answer. A call counts as
 * placed only when the status is 2xx and success.call_id is non-blank; the partner's success
 * message and that id are copied into the response.
 */
package com.cyralor.onerx.service.repository.notification;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyralor.onerx.service.pojo.KnowlarityC2CRequest;
import com.cyralor.onerx.service.pojo.TwoWayCallResponse;
import com.cyralor.onerx.service.pojo.TwoWayCallResponseData;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

/**
 * Places Knowlarity click-to-call requests. The partner answers {"success": {"call_id": ...}} or
 * {"error": {"message": ...}}; every failure comes back as success=false instead of an exception.
 */
@Repository(KnowlarityRepository.BEAN_NAME)
public class KnowlarityRepository extends CommonC2CRepository {

    private static final Logger log = LogManager.getLogger(KnowlarityRepository.class);

    public static final String BEAN_NAME = "knowlarityRepository";

    /**
     * Appended to baseUrl as is. A base URL ending in a slash would produce a double slash.
     */
    private static final String MAKE_CALL_PATH = "/Basic/v1/account/call/makecall";

    /**
     * Injected from configuration at startup. A missing property fails bean creation rather than a
     * later call.
     */
    @Value("${knowlarity.base.url}")
    private String baseUrl;

    /**
     * Sent unchanged as the Authorization header value, with no scheme prefix added.
     */
    @Value("${knowlarity.authorization.key}")
    private String authorizationKey;

    public TwoWayCallResponse initiate2WayCalling(final KnowlarityC2CRequest c2cRequest) {
        try {
            final Request request = new Request.Builder().url(baseUrl + MAKE_CALL_PATH)
                    .post(RequestBody.create(JSON, objectMapper.writeValueAsString(c2cRequest)))
                    .addHeader("accept", "application/json").addHeader("Authorization", authorizationKey).build();
            log.info("Call request for knowlarity: {}", c2cRequest);
            try (Response response = okHttpClient.newCall(request).execute()) {
                final String body = response.body() != null ? response.body().string() : "";
                log.info("Knowlarity call response {}: {}", response.code(), body);
                // A blank body leaves node null, so no parse is attempted and the checks below
                // treat it as a failure.
                final JsonNode node = StringUtils.isBlank(body) ? null : objectMapper.readTree(body);
                // path() never returns null, so a missing success object or call_id just yields
                // null here.
                final String callId = node == null ? null : node.path("success").path("call_id").asText(null);
                // A 2xx status without a call id still fails. For example, status 200 with
                // {"error":{"message":"Invalid number"}} gives success=false and "Invalid number".
                if (!response.isSuccessful() || StringUtils.isBlank(callId)) {
                    // When no error message is present, the status is used instead, for example
                    // "HTTP 401".
                    final String message = node == null ? null : node.path("error").path("message").asText(null);
                    return TwoWayCallResponse.builder().success(false)
                            .message(StringUtils.defaultIfBlank(message, "HTTP " + response.code())).build();
                }
                // node is non-null here, because callId was read from it.
                return TwoWayCallResponse.builder().success(true)
                        .message(node.path("success").path("message").asText(null))
                        .data(new TwoWayCallResponseData(callId)).build();
            }
        } catch (Exception e) {
            log.error("Error while creating knowlarity 2 way calling", e);
            // Serialization, network and parse errors are all reduced to success=false with the
            // exception's message.
            return TwoWayCallResponse.builder().success(false).message(e.getMessage()).build();
        }
    }
}
