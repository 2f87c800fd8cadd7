/*
 * Builds every request the tests send, with the same shape: JSON content, plus a bearer header and
 * an idToken cookie taken from one optional token. Responses come back as parsed JSON, or as raw
 * bytes through fetch. Error statuses come back as values rather than exceptions, which is what
 * lets tests assert 400, 403 and 404.
 */
package com.cyralor.onerx.service.support;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import com.cyralor.onerx.service.OnerxApplication;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * The whole application started on its port (ONERX_TEST_PORT, 8080 by default, so that the stand-ins of stubs/
 * call it back) against the test database (ONERX_TEST_DB, onerx_test by default), and calls to it as a client
 * makes them. All tests extending it share one started application.
 */
@SpringBootTest(classes = OnerxApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "server.port=${ONERX_TEST_PORT:8080}",
        "spring.datasource.url=jdbc:mariadb://localhost:3306/${ONERX_TEST_DB:onerx_test}" })
public abstract class ApiTestBase {

    // The admin account the test database is expected to hold, used by adminToken.
    protected static final String ADMIN_EMAIL = "admin@onerx.local";
    protected static final String ADMIN_PASSWORD = "Admin@12345";

    /** The vendor stand-in of stubs/vendor.js (ONERX_TEST_VENDOR_STUB for a copy of it on another port). */
    protected static final String VENDOR_STUB = System.getenv().getOrDefault("ONERX_TEST_VENDOR_STUB",
            "http://localhost:4606");

    // Resolves the relative paths the tests use against the started application's port.
    @Autowired
    protected TestRestTemplate rest;

    /** Signs in through the login endpoint and returns the id token it issued. */
    protected String login(final String username, final String password) {
        // Sent without a token, since no one is signed in yet.
        final ResponseEntity<JsonNode> response = call(HttpMethod.POST, "/api/1rx/v1/auth/web-login", null,
                Map.of("username", username, "password", password));
        // asText(null) yields null when the answer has no idToken, as after a failed sign-in.
        // Calls made with that null then carry no credentials at all.
        return response.getBody().path("data").path("idToken").asText(null);
    }

    protected String adminToken() {
        return login(ADMIN_EMAIL, ADMIN_PASSWORD);
    }

    /** Calls path with the token (null for none) as a bearer header and the idToken cookie, and the body as JSON. */
    protected ResponseEntity<JsonNode> call(final HttpMethod method, final String path, final String token,
            final Object body) {
        return rest.exchange(path, method, new HttpEntity<>(body, headers(token)), JsonNode.class);
    }

    /** As call, for an answer that is not JSON (a page, a file). */
    protected ResponseEntity<byte[]> fetch(final HttpMethod method, final String path, final String token,
            final Object body) {
        // Built the same way as call, so the same headers go with it.
        return rest.exchange(path, method, new HttpEntity<>(body, headers(token)), byte[].class);
    }

    private static HttpHeaders headers(final String token) {
        final HttpHeaders headers = new HttpHeaders();
        // The JSON content type is set even when there is no body.
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (token != null) {
            // The token goes both as a header and as a cookie, so endpoints that read either one
            // see it.
            headers.setBearerAuth(token);
            headers.add(HttpHeaders.COOKIE, "idToken=" + token);
        }
        return headers;
    }
}
