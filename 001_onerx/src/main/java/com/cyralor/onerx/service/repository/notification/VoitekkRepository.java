/*
 * Voitekk client that shares the base class's HTTP client and mapper. All three operations go
 * through one private post helper, which sends JSON to the configured base URL plus a path and
 * returns the parsed body or null. generateToken posts the configured username and password.
 * registerAgent needs a token the caller already holds, while initiate2WayCalling fetches its own
 * token before placing the call.
 */
package com.cyralor.onerx.service.repository.notification;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyralor.onerx.service.pojo.TwoWayCallResponse;
import com.cyralor.onerx.service.pojo.VoitekkAgentRegisterRequest;
import com.cyralor.onerx.service.pojo.VoitekkC2CRequest;
import com.cyralor.onerx.service.pojo.VoitekkCreateAgentResponseData;

import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

/**
 * Voitekk: the API token, SIP agent registration and click-to-call. Every call signs in for a
 * fresh token; failures are logged and come back as null or success=false.
 */
@Repository(VoitekkRepository.BEAN_NAME)
public class VoitekkRepository extends CommonC2CRepository {

    private static final Logger log = LogManager.getLogger(VoitekkRepository.class);

    public static final String BEAN_NAME = "voitekkRepository";

    /**
     * Configured base URL, joined directly to paths that start with a slash.
     */
    @Value("${voitekk.base.url}")
    private String baseUrl;

    @Value("${voitekk.username}")
    private String username;

    @Value("${voitekk.password}")
    private String password;

    /** Signs in and returns the API token, or null when sign-in fails. */
    public String generateToken() {
        // No token is passed, so the sign-in request goes out without an Authorization header.
        final JsonNode node = post("/api/v1/auth/token", Map.of("username", username, "password", password), null);
        // Null when sign-in failed or the answer lacks a token field.
        return node == null ? null : node.path("token").asText(null);
    }

    /** Registers a SIP agent; null when the agent could not be created. */
    public VoitekkCreateAgentResponseData registerAgent(final VoitekkAgentRegisterRequest registerRequest,
            final String authToken) {
        // Sent with the caller's token, which should come from generateToken.
        final JsonNode node = post("/api/v1/agents", registerRequest, authToken);
        // A missing or JSON-null data field means no agent was created.
        if (node == null || !node.hasNonNull("data")) {
            return null;
        }
        // Only the inner data object is mapped, not the outer envelope.
        return objectMapper.convertValue(node.get("data"), VoitekkCreateAgentResponseData.class);
    }

    public TwoWayCallResponse initiate2WayCalling(final VoitekkC2CRequest c2cRequest) {
        // A new token is fetched for every call, so placing a call costs two requests.
        final String token = generateToken();
        if (StringUtils.isBlank(token)) {
            return TwoWayCallResponse.builder().success(false).message("Voitekk sign-in failed").build();
        }
        log.info("Call request for voitekk: {}", c2cRequest);
        // The post helper sends this token as a Bearer header.
        final JsonNode node = post("/api/v1/click-to-call", c2cRequest, token);
        if (node == null) {
            return TwoWayCallResponse.builder().success(false).message("Voitekk call request failed").build();
        }
        // The whole 2xx answer is mapped onto TwoWayCallResponse, so the partner's field names
        // must match that type's JSON names.
        return objectMapper.convertValue(node, TwoWayCallResponse.class);
    }

    /** Posts JSON and returns the parsed answer, or null on any failure or non-2xx status. */
    private JsonNode post(final String path, final Object payload, final String token) {
        try {
            // The payload may be a map or a request object; both are serialized with the shared
            // mapper.
            final Request.Builder builder = new Request.Builder().url(baseUrl + path)
                    .post(RequestBody.create(JSON, objectMapper.writeValueAsString(payload)))
                    .addHeader("accept", "application/json");
            // A blank token omits the Authorization header, which is how the sign-in request is
            // sent.
            if (StringUtils.isNotBlank(token)) {
                builder.addHeader("Authorization", "Bearer " + token);
            }
            try (Response response = okHttpClient.newCall(builder.build()).execute()) {
                final String body = response.body() != null ? response.body().string() : "";
                // Non-2xx answers are logged with their body and reported as null, the same as
                // exceptions.
                if (!response.isSuccessful()) {
                    log.error("Voitekk {} answered {}: {}", path, response.code(), body);
                    return null;
                }
                // A malformed body throws here and is caught below, also giving null.
                return objectMapper.readTree(body);
            }
        } catch (Exception e) {
            log.error("Error while calling voitekk {}", path, e);
            // Callers see only null, so the log line is the sole record of the cause.
            return null;
        }
    }
}
