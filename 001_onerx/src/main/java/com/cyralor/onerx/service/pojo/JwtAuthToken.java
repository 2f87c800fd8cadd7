/*
 * Reads the payload claims of a JWT once, at construction, into a Jackson tree and serves typed
 * getters over it. Every getter goes through hasNonNull, so absent claims, JSON null and
 * unreadable claims all come back as null. A token that failed to parse behaves like one with no
 * claims. The object does not change after construction.
 */
package com.cyralor.onerx.service.pojo;

import com.cyralor.onerx.auth.model.AuthenticatedUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.ToString;

/**
 * The claims of a signed JWT the service issued (AuthenticationRepository). The constructor reads the payload
 * WITHOUT checking the signature or expiry: build it directly only from a token that was validated before, and use
 * AuthenticationRepository.validate... to validate one. A token that cannot be read has no claims: every getter then
 * gives null.
 */
@ToString(onlyExplicitlyIncluded = true)
public class JwtAuthToken {

    public static final String CLAIM_USER_ID = "userId";
    public static final String CLAIM_DOCTOR_ID = "doctorId";
    public static final String CLAIM_VENDOR_ID = "vendorId";
    public static final String CLAIM_ROLE_ID = "roleId";
    /** "id", "refresh" or "mfa": what the token may be used for. */
    public static final String CLAIM_TOKEN_USE = "token_use";
    /** On a refresh token, the lifetime in seconds of the id tokens it renews. */
    public static final String CLAIM_ID_TOKEN_TTL = "id_ttl";

    /**
     * One shared mapper, used only to read trees and never reconfigured here.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonNode claims;

    public JwtAuthToken(final String token) {
        this.claims = readPayload(token);
    }

    /** The caller the token stands for, or null when it carries no user, doctor or vendor. */
    public AuthenticatedUser getTokenData() {
        // A role id alone does not count: a token with only roleId set gives null.
        if (text(CLAIM_USER_ID) == null && text(CLAIM_VENDOR_ID) == null && text(CLAIM_DOCTOR_ID) == null) {
            return null;
        }
        return new AuthenticatedUser(text(CLAIM_USER_ID), text(CLAIM_DOCTOR_ID), text(CLAIM_VENDOR_ID),
                text(CLAIM_ROLE_ID));
    }

    /** The user id (or, for a vendor's session, the vendor id) the token was issued to. */
    @ToString.Include
    public String getSubject() {
        return text("sub");
    }

    /** The unique id of the token, the key of its blacklisting. */
    @ToString.Include
    public String getJti() {
        return text("jti");
    }

    /** When the token expires, in epoch seconds. */
    @ToString.Include
    public Long getExpiry() {
        return claims.hasNonNull("exp") ? claims.get("exp").asLong() : null;
    }

    /**
     * Only the four included getters appear in toString, so the user, doctor, vendor and role ids
     * stay out of any printed form of the token.
     */
    @ToString.Include
    public String getTokenUse() {
        return text(CLAIM_TOKEN_USE);
    }

    /** On a refresh token, the lifetime in seconds of the id tokens it renews. */
    public Long getIdTokenTtl() {
        return claims.hasNonNull(CLAIM_ID_TOKEN_TTL) ? claims.get(CLAIM_ID_TOKEN_TTL).asLong() : null;
    }

    private String text(final String claim) {
        return claims.hasNonNull(claim) ? claims.get(claim).asText() : null;
    }

    private static JsonNode readPayload(final String token) {
        if (token == null) {
            return MissingNode.getInstance();
        }
        // The token is trimmed and split on dots, and the payload is the second segment, so a
        // token with no dot is treated as having no claims.
        final String[] parts = token.trim().split("\\.");
        if (parts.length < 2) {
            return MissingNode.getInstance();
        }
        try {
            // The payload is URL-safe Base64, which the URL decoder accepts without padding as JWT
            // segments use, and is decoded as UTF-8 JSON.
            final JsonNode node = MAPPER.readTree(
                    new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            // A payload that parses to an array or a scalar is discarded, since the getters look
            // up named fields.
            return node != null && node.isObject() ? node : MissingNode.getInstance();
        } catch (final Exception e) {
            // Bad Base64 or bad JSON is swallowed instead of rethrown, which keeps the no-claims
            // behaviour.
            return MissingNode.getInstance();
        }
    }
}
