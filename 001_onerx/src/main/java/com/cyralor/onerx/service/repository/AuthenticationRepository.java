/*
 * Mints and checks the service's HS256 JWTs with one key made at startup from the configured
 * secret. Every token comes from builder, which sets a random jti, issuer, subject, issue and
 * expiry times and a use claim. validate checks signature, issuer and expiry with 30 seconds of
 * skew, then the use claim, then the cache blacklist. createTokens serves sign-in, and
 * refreshToken takes a token already passed through validateRefreshToken.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.model.authentication.Session;
import com.cyralor.onerx.model.user.UserDetails;
import com.cyralor.onerx.service.component.OnerxCacheManager;
import com.cyralor.onerx.service.constant.OnerxConstants;
import com.cyralor.onerx.service.entity.VendorEntity;
import com.cyralor.onerx.service.pojo.JwtAuthToken;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

/**
 * Issues and validates the service's signed JWTs (HS256 under onerx.auth.jwt.secret, issuer onerx.issuer): the id
 * token of a session (the caller as an AuthenticatedUser), its refresh token, the short MFA security token of a
 * half-done sign-in and a vendor system's session token. A token is valid when its signature, issuer, expiry and use
 * match and its id (jti) is not blacklisted.
 */
@Repository(AuthenticationRepository.BEAN_NAME)
public class AuthenticationRepository {

    public static final String BEAN_NAME = "authenticationRepository";

    private static final Logger log = LogManager.getLogger(AuthenticationRepository.class);

    /**
     * Values of the use claim; validate compares them exactly, so a token minted for one use fails
     * validation for any other.
     */
    static final String USE_ID = "id";
    static final String USE_REFRESH = "refresh";
    static final String USE_MFA = "mfa";
    /**
     * Leeway on the expiry check: a token that expired 20 seconds ago still passes, while one that
     * expired 40 seconds ago does not.
     */
    private static final long CLOCK_SKEW_SECONDS = 30;

    /** The role codes (OnerxConstants) of the role names users are stored with. */
    private static final Map<String, String> ROLE_IDS = new HashMap<>();

    static {
        // A role name missing from this map makes checkUser refuse the user, so every stored role
        // name needs an entry.
        ROLE_IDS.put("ONE_RX_ADMIN", OnerxConstants.ADMIN);
        ROLE_IDS.put("ONE_RX_CLIENT", OnerxConstants.CLIENT);
        ROLE_IDS.put("ONE_RX_DOCTOR", OnerxConstants.DOCTOR);
        ROLE_IDS.put("ONE_RX_ASSISTANT", OnerxConstants.ASSISTANT);
        ROLE_IDS.put("ONE_RX_AUDITOR", OnerxConstants.AUDITOR);
        ROLE_IDS.put("ONE_RX_MONITOR", OnerxConstants.MONITOR);
        ROLE_IDS.put("ONE_RX_CHEMIST_ADMIN", OnerxConstants.CHEMIST_ADMIN);
        ROLE_IDS.put("ONE_RX_COMPLIANCE", OnerxConstants.COMPLIANCE);
        ROLE_IDS.put("1RX_PHARMA_ASSISTANT", OnerxConstants.PHARMA_ASSISTANT);
        ROLE_IDS.put("ONE_RX_CHEMIST_ROOT", OnerxConstants.CHEMIST_ROOT);
        ROLE_IDS.put("ONE_RX_PHARMACIST", OnerxConstants.PHARMACIST);
    }

    /**
     * Signing and checking both use the key derived from this value, so changing it invalidates
     * every token already issued.
     */
    @Value("${onerx.auth.jwt.secret}")
    private String jwtSecret;

    @Value("${onerx.issuer}")
    private String issuer;

    /**
     * Refresh token lifetime; the default of 2592000 seconds is 30 days.
     */
    @Value("${onerx.auth.refresh.token.expiry.time:2592000}")
    private long refreshTokenExpirySeconds;

    /** Lifetime of an id token renewed with a refresh token that does not say its own. */
    @Value("${onerx.auth.cookies.id_token.expiry.time:3600}")
    private long defaultIdTokenExpirySeconds;

    @Resource(name = "1rxCacheManager")
    private OnerxCacheManager onerxCacheManager;

    private Key signingKey;

    /**
     * Runs after injection and stops startup when the secret is blank or shorter than 32 UTF-8
     * bytes, the 256-bit minimum Keys.hmacShaKeyFor accepts for HS256. A 31-character ASCII secret
     * fails, while 32 characters pass.
     */
    @PostConstruct
    void init() {
        if (StringUtils.isBlank(jwtSecret) || jwtSecret.getBytes(StandardCharsets.UTF_8).length < 32) {
            throw new IllegalStateException("onerx.auth.jwt.secret must be at least 32 bytes long");
        }
        signingKey = Keys.hmacShaKeyFor(jwtSecret.getBytes(StandardCharsets.UTF_8));
    }

    /** An id token living expirySeconds and a refresh token for the user; refused for inactive or role-less users. */
    public Session createTokens(final UserDetails user, final int expirySeconds) throws ForbiddenAccessException {
        final String roleId = checkUser(user);
        final String idToken = idToken(user, roleId, expirySeconds);
        // The id token's lifetime travels inside the refresh token, so refreshToken can reissue
        // the same length: 3600 here gives 3600-second id tokens on every refresh.
        final String refreshToken = builder(user.getId(), USE_REFRESH, refreshTokenExpirySeconds)
                .claim(JwtAuthToken.CLAIM_ID_TOKEN_TTL, expirySeconds).compact();
        return new Session(idToken, refreshToken);
    }

    /** A new id token for the user of a validated refresh token, as long-lived as the one it first came with. */
    public Session refreshToken(final UserDetails user, final JwtAuthToken refreshToken)
            throws ForbiddenAccessException {
        // Besides being validated already, the token must be a refresh token whose subject is this
        // user, so another user's valid refresh token is refused.
        if (refreshToken == null || !USE_REFRESH.equals(refreshToken.getTokenUse())
                || !StringUtils.equals(refreshToken.getSubject(), user.getId())) {
            throw new ForbiddenAccessException("Invalid refresh token.");
        }
        // Checking the user again means a user deactivated, or left without a known role, since
        // sign-in cannot refresh.
        final String roleId = checkUser(user);
        final long ttl = refreshToken.getIdTokenTtl() == null ? defaultIdTokenExpirySeconds : refreshToken.getIdTokenTtl();
        // The refresh part is null: no new refresh token is issued, and the old one keeps its
        // original expiry.
        return new Session(idToken(user, roleId, ttl), null);
    }

    public JwtAuthToken validateIdToken(final String idToken) throws ForbiddenAccessException {
        return validate(idToken, USE_ID);
    }

    public JwtAuthToken validateRefreshToken(final String refreshToken) throws ForbiddenAccessException {
        return validate(refreshToken, USE_REFRESH);
    }

    /** The token proving that the user passed the password step, until expiry (epoch seconds). */
    public String buildMfaSecurityToken(final String userId, final long expiry) {
        // Built with lifetime 0 and then given the absolute expiry, so the caller's epoch second
        // decides. A time already past gives a token that is refused once the 30 seconds of skew
        // run out.
        return builder(userId, USE_MFA, 0).setExpiration(Date.from(Instant.ofEpochSecond(expiry))).compact();
    }

    /** The MFA security token of buildMfaSecurityToken, its subject the user id. */
    public JwtAuthToken validateMfaSecurityToken(final String securityToken) throws ForbiddenAccessException {
        return validate(securityToken, USE_MFA);
    }

    /** An id token for a vendor's own system (no user): it acts as a client of that vendor. */
    public String generateSessionTokenForVendor(final VendorEntity vendor, final int expirySeconds) {
        // The subject and the vendor claim are both the vendor id, there is no user or doctor
        // claim, and the role is always the client role.
        return builder(vendor.getId(), USE_ID, expirySeconds).claim(JwtAuthToken.CLAIM_VENDOR_ID, vendor.getId())
                .claim(JwtAuthToken.CLAIM_ROLE_ID, OnerxConstants.CLIENT).compact();
    }

    private String idToken(final UserDetails user, final String roleId, final long expirySeconds) {
        return builder(user.getId(), USE_ID, expirySeconds).claim(JwtAuthToken.CLAIM_USER_ID, user.getId())
                .claim(JwtAuthToken.CLAIM_DOCTOR_ID, StringUtils.trimToNull(user.getAssignedDoctor()))
                .claim(JwtAuthToken.CLAIM_VENDOR_ID, user.getVendorId()).claim(JwtAuthToken.CLAIM_ROLE_ID, roleId)
                .compact();
    }

    private String checkUser(final UserDetails user) throws ForbiddenAccessException {
        // Refusals come in this order: no user or no id, then an explicit false status, then an
        // unmapped role.
        if (user == null || StringUtils.isBlank(user.getId())) {
            throw new ForbiddenAccessException("No user to sign in.");
        }
        // isFalse holds only for Boolean.FALSE, so a null status counts as active.
        if (BooleanUtils.isFalse(user.getStatus())) {
            throw new ForbiddenAccessException("User account is deactivated.");
        }
        final String roleId = ROLE_IDS.get(user.getRoleName());
        if (roleId == null) {
            log.error("User {} has an unknown role {}", user.getId(), user.getRoleName());
            throw new ForbiddenAccessException("User has no valid role.");
        }
        return roleId;
    }

    private JwtBuilder builder(final String subject, final String use, final long expirySeconds) {
        final Instant now = Instant.now();
        // A random UUID per token gives each one a distinct jti, so a single token can be
        // blacklisted on its own.
        return Jwts.builder().setId(UUID.randomUUID().toString()).setIssuer(issuer).setSubject(subject)
                .setIssuedAt(Date.from(now)).setExpiration(Date.from(now.plusSeconds(expirySeconds)))
                .claim(JwtAuthToken.CLAIM_TOKEN_USE, use).signWith(signingKey, SignatureAlgorithm.HS256);
    }

    private JwtAuthToken validate(final String token, final String use) throws ForbiddenAccessException {
        // Blank input is refused before parsing, and surrounding whitespace is trimmed so it
        // cannot break the signature check.
        if (StringUtils.isBlank(token)) {
            throw new ForbiddenAccessException("No token.");
        }
        final Claims claims;
        try {
            // parseClaimsJws accepts only signed tokens; a bad signature, wrong issuer, past
            // expiry or malformed input all end in the catch.
            claims = Jwts.parserBuilder().setSigningKey(signingKey).requireIssuer(issuer)
                    .setAllowedClockSkewSeconds(CLOCK_SKEW_SECONDS).build().parseClaimsJws(token.trim()).getBody();
        } catch (final JwtException | IllegalArgumentException e) {
            // The cause goes only to the debug log; every such failure gives the caller the same
            // message.
            log.debug("Token refused: {}", e.getMessage());
            throw new ForbiddenAccessException("Invalid or expired token.");
        }
        // The parser does not demand an expiry, so a token without one is refused here, as is a
        // token of the wrong use, such as a refresh token sent as an id token.
        if (!use.equals(claims.get(JwtAuthToken.CLAIM_TOKEN_USE, String.class)) || claims.getExpiration() == null) {
            throw new ForbiddenAccessException("Invalid token.");
        }
        // Checked last, so only tokens that passed every other check reach the cache.
        if (onerxCacheManager.isJtiBlacklisted(claims.getId())) {
            throw new ForbiddenAccessException("Token was revoked.");
        }
        return new JwtAuthToken(token.trim());
    }
}
