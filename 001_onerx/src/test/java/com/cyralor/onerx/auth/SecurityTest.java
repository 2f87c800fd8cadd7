/*
 * Calls the running API and pages over HTTP through ApiTestBase's call and fetch helpers. Tokens
 * come from adminToken() or from token(), which signs them with the configured secret or with a
 * foreign key. Each test varies one thing (signature, expiry, revocation or role) and checks the
 * answer: 401 from the REST API, or a redirect to the login page for a page.
 */
package com.cyralor.onerx.auth;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import com.cyralor.onerx.service.component.AuthenticationComponent;
import com.cyralor.onerx.service.support.ApiTestBase;
import com.cyralor.onerx.service.util.AesUtil;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

/** Who may call: the token checks of the REST filter, revoked tokens, stored secrets and the page role rules. */
class SecurityTest extends ApiTestBase {

    private static final String USERS = "/api/1rx/v1/users";

    /**
     * This is the HMAC secret the service verifies with, so a token signed with it passes the
     * signature check.
     */
    @Value("${onerx.auth.jwt.secret}")
    private String secret;

    @Value("${onerx.issuer}")
    private String issuer;

    @Autowired
    private AuthenticationComponent authenticationComponent;

    @Test
    void onlyAValidTokenOpensTheApi() {
        assertThat(call(HttpMethod.GET, USERS, adminToken(), null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(call(HttpMethod.GET, USERS, null, null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        // This token is well formed and unexpired but signed with another key, so only the
        // signature check can refuse it. The key has at least 32 bytes because hmacShaKeyFor
        // rejects shorter HS256 keys.
        final String forged = token("another-secret-of-at-least-32-bytes!!", "1", 3600);
        assertThat(call(HttpMethod.GET, USERS, forged, null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        // A lifetime of -3600 puts the expiry an hour before issue, so only the expiry check can
        // refuse it.
        final String expired = token(secret, "1", -3600);
        assertThat(call(HttpMethod.GET, USERS, expired, null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void aRevokedTokenIsRefused() throws InterruptedException {
        final String token = adminToken();
        authenticationComponent.markBlackListed(token);
        HttpStatus status = HttpStatus.OK;
        // Polls up to 50 times at 100 ms, about 5 seconds in all, and stops at the first status
        // other than OK.
        for (int i = 0; i < 50 && status == HttpStatus.OK; i++) {
            Thread.sleep(100); // the revocation runs asynchronously
            status = call(HttpMethod.GET, USERS, token, null).getStatusCode();
        }
        assertThat(status).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void storedSecretsRoundTrip() {
        final String stored = AesUtil.encrypt("Secret@123");
        assertThat(stored).isNotEqualTo("Secret@123");
        assertThat(AesUtil.decrypt(stored)).isEqualTo("Secret@123");
    }

    @Test
    void aDoctorMayOpenItsProfileButNotTheAdminPages() {
        // This test treats role id 3 as a doctor; every other claim is the seeded admin's.
        final String doctor = token(secret, "3", 3600);
        final ResponseEntity<byte[]> profile = fetch(HttpMethod.GET, "/app/users/profile", doctor, null);
        assertThat(profile.getStatusCode()).isEqualTo(HttpStatus.OK);
        final ResponseEntity<byte[]> admin = fetch(HttpMethod.GET, "/app/admin/webhooks", doctor, null);
        // A page refuses a role by redirecting to the login page, not with the 401 the API gives.
        assertThat(admin.getStatusCode()).isEqualTo(HttpStatus.FOUND);
        assertThat(admin.getHeaders().getLocation().getPath()).isEqualTo("/app/auth/login");
    }

    /** An id token as the service issues them, for the seeded admin's user, with the role and lifetime given. */
    private String token(final String key, final String roleId, final long lifetimeSeconds) {
        final Instant now = Instant.now();
        // Each token gets a random id, token_use "id", the admin user, vendor "ROOT" and the given
        // role. The key's UTF-8 bytes must be at least 32 long for HS256.
        return Jwts.builder().setId(UUID.randomUUID().toString()).setIssuer(issuer).setSubject("onerx-admin")
                .setIssuedAt(Date.from(now)).setExpiration(Date.from(now.plusSeconds(lifetimeSeconds)))
                .claim("token_use", "id").claim("userId", "onerx-admin").claim("vendorId", "ROOT")
                .claim("roleId", roleId)
                .signWith(Keys.hmacShaKeyFor(key.getBytes(StandardCharsets.UTF_8)), SignatureAlgorithm.HS256).compact();
    }
}
