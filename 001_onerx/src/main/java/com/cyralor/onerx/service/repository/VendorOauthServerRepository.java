/*
 * Calls a vendor's OAuth token endpoint over HTTP and turns the answer into an Authorization
 * header value. The request is a form POST with grant_type=client_credentials and client_id set to
 * the vendor id, and it asks for JSON. The JSON answer must hold a non-blank access_token. Every
 * failure (transport, a non-2xx status, unreadable JSON or a missing token) surfaces as a
 * SystemException.
 */
package com.cyralor.onerx.service.repository;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.service.pojo.VendorAuthServerConfig;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Fetches a token from a vendor's OAuth server (client-credentials grant posted to its auth URL) and
 * returns it as the Authorization header value the vendor's webhooks carry: "{token_type} {access_token}".
 */
@Repository(VendorOauthServerRepository.BEAN_NAME)
public class VendorOauthServerRepository {

    public static final String BEAN_NAME = "vendorOauthServerRepository";

    @Autowired
    private OkHttpClient okHttpClient;

    @Autowired
    private ObjectMapper objectMapper;

    public String getAutorizationToken(final VendorAuthServerConfig config) throws SystemException {
        final Request request = new Request.Builder().url(config.getAuthUrl())
                .post(new FormBody.Builder().add("grant_type", "client_credentials").add("client_id", config.getVendorId())
                        .build())
                .addHeader("accept", "application/json").build();
        try (Response response = okHttpClient.newCall(request).execute()) {
            // The body is read before the status check. An absent body becomes an empty string,
            // which then fails the JSON parse.
            final String body = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                throw new SystemException("Vendor auth server answered HTTP " + response.code());
            }
            final JsonNode node = objectMapper.readTree(body);
            // asText(null) yields null for a missing or JSON-null field, so a missing, null or
            // blank token all fail the next check.
            final String token = node.path("access_token").asText(null);
            if (StringUtils.isBlank(token)) {
                throw new SystemException("Vendor auth server gave no access_token");
            }
            // A missing or blank token_type falls back to Bearer. capitalize only uppercases the
            // first letter, so token_type "bearer" with token "abc" gives "Bearer abc".
            return StringUtils.capitalize(StringUtils.defaultIfBlank(node.path("token_type").asText(null), "Bearer")) + " " + token;
        } catch (SystemException e) {
            // Rethrown unchanged so the specific messages above are not rewrapped by the generic
            // catch below.
            throw e;
        } catch (Exception e) {
            throw new SystemException("Could not reach the vendor auth server: " + e.getMessage(), e);
        }
    }
}
