/*
 * Signs in through each route of the auth API and checks the tokens, cookies and status codes each
 * one returns. OTPs and reset links are read back through messagesTo and lastMessageTo, and vendor
 * keys come from apiKey. Two tests change private fields of AuthenticationComponent on its
 * unwrapped target, to switch MFA on or to expire one-time URLs, and restore them in a finally
 * block, because the bean is shared with the other tests. The private helpers at the end post OTP
 * and MFA codes, open links and compute the authenticator code from the stored secret.
 */
package com.cyralor.onerx.service.resource;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import com.cyralor.onerx.service.component.AuthenticationComponent;
import com.cyralor.onerx.service.repository.UserRepository;
import com.cyralor.onerx.service.support.UserFixtures;
import com.fasterxml.jackson.databind.JsonNode;

/** Sign-in through AuthenticationService: passwords, OTPs, MFA, refresh, forgotten passwords and vendor API keys. */
class AuthenticationServiceTest extends UserFixtures {

    private static final String AUTH = "/api/1rx/v1/auth/";

    @Autowired
    private AuthenticationComponent authenticationComponent;

    @Autowired
    private UserRepository userRepository;

    @Test
    void theSeededAdminSignsInAndItsTokenOpensTheApi() {
        final String token = adminToken();
        assertThat(token).isNotBlank();

        // With no token the same request gets 401.
        assertThat(call(HttpMethod.GET, "/api/1rx/v1/users", token, null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(call(HttpMethod.GET, "/api/1rx/v1/users", null, null).getStatusCode())
                .isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void aWrongPasswordIsRefused() {
        // The fixture's login yields null when sign-in fails instead of throwing.
        assertThat(login(ADMIN_EMAIL, "Wrong@12345")).isNull();
    }

    @Test
    void loginSetsTheSessionCookiesAndRefusesAWrongPassword() {
        final JsonNode user = user(vendor(), "ONE_RX_CLIENT");
        final ResponseEntity<JsonNode> session = call(HttpMethod.POST, AUTH + "login", null,
                Map.of("username", user.path("email").asText(), "password", PASSWORD));
        assertThat(data(session).path("idToken").asText()).isNotBlank();
        // The session arrives both in the body and as idToken and refreshToken cookies.
        assertThat(session.getHeaders().get(HttpHeaders.SET_COOKIE)).anyMatch(c -> c.startsWith("idToken="))
                .anyMatch(c -> c.startsWith("refreshToken="));

        final ResponseEntity<JsonNode> wrong = call(HttpMethod.POST, AUTH + "login", null,
                Map.of("username", user.path("email").asText(), "password", "Wrong@12345"));
        // Called on the endpoint itself, a wrong password answers 400.
        assertThat(wrong.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void aLoginOtpIsSentByTextResentAndSignsInOnce() {
        final String mobile = user(vendor(), "ONE_RX_CLIENT").path("mobile").asText();
        assertThat(call(HttpMethod.POST, AUTH + "send-login-otp", null, Map.of("username", mobile)).getStatusCode())
                .isEqualTo(HttpStatus.OK);
        assertThat(call(HttpMethod.POST, AUTH + "resend-login-otp", null, Map.of("username", mobile))
                .getStatusCode()).isEqualTo(HttpStatus.OK);
        // Send and resend each text the mobile, so two messages are stored; the code is taken from
        // the latest one.
        assertThat(messagesTo(mobile)).hasSize(2);
        final String otp = lastMessageTo(mobile).path("otp").asText();

        // Picks whichever of two codes differs from the real one, so this attempt is certain to be
        // wrong.
        assertThat(otpLogin(mobile, otp.equals("000000") ? "111111" : "000000")).isNull();
        assertThat(otpLogin(mobile, otp)).isNotBlank();
        // The right code works only once; the second use gets no token.
        assertThat(otpLogin(mobile, otp)).isNull();
    }

    @Test
    void aRefreshTokenFromTheBodyOrTheCookieGivesANewIdToken() {
        final JsonNode user = user(vendor(), "ONE_RX_CLIENT");
        // The refresh token is read from the web-login body.
        final String refresh = data(call(HttpMethod.POST, AUTH + "web-login", null,
                Map.of("username", user.path("email").asText(), "password", PASSWORD))).path("refreshToken").asText();

        final String idToken = data(call(HttpMethod.POST, AUTH + "refresh-tokens", null,
                Map.of("refreshToken", refresh))).path("idToken").asText();
        // The new token belongs to the same user, because GET users returns that user's id.
        assertThat(data(call(HttpMethod.GET, "/api/1rx/v1/users", idToken, null)).path("id").asText())
                .isEqualTo(user.path("id").asText());
        final HttpHeaders cookie = new HttpHeaders();
        cookie.add(HttpHeaders.COOKIE, "refreshToken=" + refresh);
        // Here the refresh token travels only as a cookie: the request has no body, only the JSON
        // content type.
        assertThat(rest.exchange(AUTH + "refresh-tokens", HttpMethod.POST, new HttpEntity<>(json(cookie)),
                JsonNode.class).getBody().path("data").path("idToken").asText()).isNotBlank();

        // An id token posted as a refresh token is refused with 403.
        assertThat(call(HttpMethod.POST, AUTH + "refresh-tokens", null, Map.of("refreshToken", idToken))
                .getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
    }

    @Test
    void withMfaOnTheLoginAsksForTheAuthenticatorCodeFirst() throws Exception {
        final JsonNode user = user(vendor(), "ONE_RX_CLIENT");
        final Map<String, String> credentials = Map.of("username", user.path("email").asText(), "password", PASSWORD);
        // AopTestUtils unwraps the Spring proxy, so reflection sets the field on the real
        // component and not on the proxy.
        final Object component = AopTestUtils.getUltimateTargetObject(authenticationComponent);
        ReflectionTestUtils.setField(component, "mfaEnabled", true);
        try {
            final JsonNode registration = data(call(HttpMethod.POST, AUTH + "login", null, credentials));
            // With MFA on, the first login asks the user to register an authenticator and returns
            // a QR image as a data URL, plus a security token.
            assertThat(registration.path("challange").asText()).isEqualTo("mfa_registration");
            assertThat(registration.path("totpQrCode").asText()).startsWith("data:image/png;base64,");
            // What the user's authenticator app reads from the QR code.
            final String secret = userRepository.findById(user.path("id").asText()).get().getMfaSecret();
            final String token = registration.path("securityToken").asText();
            final Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            final String forged = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + b64.encodeToString(("{\"sub\":\"" + user.path("id").asText() + "\"}").getBytes(StandardCharsets.UTF_8))
                    + ".";
            // A token with alg none, an empty signature and the same user as subject must get 403,
            // even with a correct code.
            assertThat(verifyMfa(forged, "mfa_registration", totp(secret)).getStatusCode())
                    .isEqualTo(HttpStatus.FORBIDDEN);
            // Adding one modulo a million always gives a code that differs from the current one;
            // 999999 wraps to 0.
            assertThat(verifyMfa(token, "mfa_registration", (totp(secret) + 1) % 1_000_000).getStatusCode())
                    .isEqualTo(HttpStatus.BAD_REQUEST);
            // The right code completes the registration and opens a session.
            assertThat(data(verifyMfa(token, "mfa_registration", totp(secret))).path("idToken").asText()).isNotBlank();

            final JsonNode next = data(call(HttpMethod.POST, AUTH + "login", null, credentials));
            // Once the user has registered, the next login asks for the code instead of
            // registering again.
            assertThat(next.path("challange").asText()).isEqualTo("mfa_token_requested");
            // No session from web-login without the code, and a wrong code sent as a registration keeps the enrolment.
            assertThat(login(user.path("email").asText(), PASSWORD)).isNull();
            assertThat(verifyMfa(next.path("securityToken").asText(), "mfa_registration", (totp(secret) + 1) % 1_000_000)
                    .getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
            assertThat(data(call(HttpMethod.POST, AUTH + "login", null, credentials)).path("challange").asText())
                    .isEqualTo("mfa_token_requested");
            // A challenge name the server does not know is a 400.
            assertThat(verifyMfa(next.path("securityToken").asText(), "other", totp(secret)).getStatusCode())
                    .isEqualTo(HttpStatus.BAD_REQUEST);
            assertThat(data(verifyMfa(next.path("securityToken").asText(), "mfa_token_requested", totp(secret)))
                    .path("idToken").asText()).isNotBlank();
        } finally {
            // Switches MFA off again even when an assertion fails, so later tests sign in without
            // it.
            ReflectionTestUtils.setField(component, "mfaEnabled", false);
        }
    }

    @Test
    void aForgottenPasswordIsResetWithTheOtpTextedToTheUser() {
        final JsonNode user = user(vendor(), "ONE_RX_CLIENT");
        final String email = user.path("email").asText();
        final String mobile = user.path("mobile").asText();
        // A username that no user has gives 404.
        assertThat(call(HttpMethod.POST, AUTH + "forgot-password", null, Map.of("username", "nobody" + email))
                .getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        call(HttpMethod.POST, AUTH + "forgot-password", null, Map.of("username", email, "identifier", mobile));
        // The OTP text is addressed to the mobile number with 91 in front, not to the number as
        // stored.
        final String otp = lastMessageTo("91" + mobile).path("otp").asText();

        final Map<String, String> reset = Map.of("username", email, "identifier", mobile, "otp", otp,
                "password", "Reset@54321");
        assertThat(call(HttpMethod.POST, AUTH + "change-password-with-otp", null, reset).getStatusCode())
                .isEqualTo(HttpStatus.OK);
        assertThat(login(email, "Reset@54321")).isNotBlank();
        // Reusing the same OTP after a successful reset is a 400.
        assertThat(call(HttpMethod.POST, AUTH + "change-password-with-otp", null, reset).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void aForgottenPasswordIsResetOnThePageOfTheEmailedLinkOnce() {
        final String email = user(vendor(), "ONE_RX_CLIENT").path("email").asText();
        call(HttpMethod.POST, AUTH + "forgot-password-link", null, Map.of("username", email));
        // The link is read from the variables of the last email sent to the user.
        final String link = lastMessageTo(email).path("variables").path("link").asText();
        // Six is the length of token=, so the rest of the link after it is the token.
        final String token = link.substring(link.indexOf("token=") + 6);
        // The page the link opens must carry the token as a form value.
        assertThat(new String(fetch(HttpMethod.GET, link, null, null).getBody())).contains("value=\"" + token + "\"");

        final Map<String, String> reset = Map.of("token", token, "password", "Link@54321", "confirmPassword",
                "Link@54321");
        assertThat(call(HttpMethod.POST, AUTH + "change-password-with-link", null, reset).getStatusCode())
                .isEqualTo(HttpStatus.OK);
        assertThat(login(email, "Link@54321")).isNotBlank();
        // A used link answers with a message rather than a session.
        assertThat(call(HttpMethod.POST, AUTH + "change-password-with-link", null, reset).getBody()
                .path("message").asText()).isEqualTo("This link was used already.");
    }

    @Test
    void aVendorsApiKeyOpensSessionsAndOneTimeUrlsOfItsUsersOnly() {
        final String vendorId = vendor();
        final String ref = "ref" + unique();
        final String doctorId = doctor(vendorId, ref).path("doctorId").asText();
        final HttpHeaders key = new HttpHeaders();
        // The key header identifies the vendor, and the userId of client-session is the doctor's
        // reference, not its id.
        key.add("x-1rx-apikey", apiKey(vendorId));

        final String idToken = rest.exchange(AUTH + "client-session?userId=" + ref, HttpMethod.POST,
                new HttpEntity<>(key), JsonNode.class).getBody().path("data").path("idToken").asText();
        assertThat(data(call(HttpMethod.GET, "/api/1rx/v1/users", idToken, null)).path("id").asText())
                .isEqualTo(doctorId);
        // A reference for which the vendor has no user is refused with 403.
        assertThat(rest.exchange(AUTH + "client-session?userId=other" + ref, HttpMethod.POST, new HttpEntity<>(key),
                JsonNode.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
    }

    @Test
    void aOneTimeSessionLinkSignsItsUserInUntilItExpires() {
        final String vendorId = vendor();
        final String ref = "ref" + unique();
        final String doctorId = doctor(vendorId, ref).path("doctorId").asText();
        final HttpHeaders key = json(new HttpHeaders());
        key.add("x-1rx-apikey", apiKey(vendorId));
        // The data of the answer is the one-time URL as a string.
        final String link = rest.exchange(AUTH + "client-session-url", HttpMethod.POST,
                new HttpEntity<>(Map.of("userId", ref), key), JsonNode.class).getBody().path("data").asText();

        final ResponseEntity<String> opened = open(link);
        assertThat(opened.getHeaders().getLocation().getPath()).isEqualTo("/app/prescriptions");
        // Splitting on = and ; takes the value between idToken= and the first separator; for
        // example idToken=abc; Path=/ gives abc.
        final String idToken = opened.getHeaders().get(HttpHeaders.SET_COOKIE).stream()
                .filter(c -> c.startsWith("idToken=")).findFirst().get().split("[=;]")[1];
        assertThat(data(call(HttpMethod.GET, "/api/1rx/v1/users", idToken, null)).path("id").asText())
                .isEqualTo(doctorId);
        // A tampered link with one extra character is refused with 403.
        assertThat(open(link + "x").getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);

        final Object component = AopTestUtils.getUltimateTargetObject(authenticationComponent);
        // A negative expiry makes a new link expire before it can be opened.
        ReflectionTestUtils.setField(component, "oneTimeUrltimeExpiryMillis", -1000L);
        try {
            final String expired = rest.exchange(AUTH + "client-session-url", HttpMethod.POST,
                    new HttpEntity<>(Map.of("userId", ref), key), JsonNode.class).getBody().path("data").asText();
            final ResponseEntity<String> refused = open(expired);
            assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
            assertThat(refused.getBody()).contains("403 - Access forbidden");
        } finally {
            // Puts back a 30-second expiry, so later tests get working links.
            ReflectionTestUtils.setField(component, "oneTimeUrltimeExpiryMillis", 30000L);
        }
    }

    private ResponseEntity<String> open(final String link) {
        // The one-time link is turned into a URI as it stands and opened with no token and no
        // body.
        return rest.exchange(new RequestEntity<Void>(HttpMethod.GET, URI.create(link)), String.class);
    }

    @Test
    void aVendorsApiKeyGivesATokenActingForTheVendor() {
        final String vendorId = vendor();
        final JsonNode user = user(vendorId, "ONE_RX_CLIENT");
        // generate-token answers with the token itself as data, not as an object.
        final String token = data(call(HttpMethod.POST, AUTH + "generate-token", null,
                Map.of("apiKey", apiKey(vendorId)))).asText();

        final JsonNode found = call(HttpMethod.POST, "/api/1rx/v1/users/search", token,
                Map.of("limit", 10, "vendorId", "ROOT")).getBody();
        // A request for ROOT's users still yields only the vendor's own user, so the vendor token
        // limits the search to its own vendor.
        assertThat(found.path("data")).extracting(u -> u.path("id").asText()).containsExactly(user.path("id").asText());
        assertThat(found.path("data").path(0).path("status").asBoolean()).isTrue();
        assertThat(call(HttpMethod.POST, AUTH + "generate-token", null, Map.of("apiKey", "no-such-key"))
                .getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
    }

    @Test
    void theLoginPageOnlyRedirectsWithinTheSite() {
        // The redirect target is embedded as a JSON string with its slashes escaped.
        assertThat(new String(fetch(HttpMethod.GET, "/app/auth/login?redirect=/app/users", null, null).getBody()))
                .contains("<form id=\"login-form\">").contains("\"\\/app\\/users\"");
        // A protocol-relative target is dropped, and the page falls back to the profile page.
        assertThat(new String(fetch(HttpMethod.GET, "/app/auth/login?redirect=//evil.example", null, null).getBody()))
                .contains("\"\\/app\\/users\\/profile\"").doesNotContain("evil");
    }

    private String otpLogin(final String username, final String otp) {
        // asText(null) turns a missing idToken into null, which the tests treat as the sign of a
        // refused code.
        return call(HttpMethod.POST, AUTH + "otp-login", null, Map.of("username", username, "otp", otp)).getBody()
                .path("data").path("idToken").asText(null);
    }

    private ResponseEntity<JsonNode> verifyMfa(final String token, final String challenge, final int code) {
        // All three values go in the query string, and the request has no body.
        return call(HttpMethod.POST, AUTH + "verify-mfa?securityToken=" + token + "&challange=" + challenge
                + "&code=" + code, null, null);
    }

    private static HttpHeaders json(final HttpHeaders headers) {
        // Changes and returns the headers it is given, so it can wrap a new instance or be called
        // before more headers are added.
        headers.add(HttpHeaders.CONTENT_TYPE, "application/json");
        return headers;
    }

    /** The RFC 6238 code of now: HMAC-SHA1 of the 30-second step, 6 digits. */
    private static int totp(final String secret) throws Exception {
        final Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(new Base32().decode(secret), "HmacSHA1"));
        // The counter is the number of 30-second steps since the epoch, as an 8-byte big-endian
        // long; at 90_000 ms it is 3, so the code changes at each step boundary.
        final byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30_000).array());
        // The low four bits of the last HMAC byte give an offset from 0 to 15, so the four bytes
        // read from it always fit in the 20-byte SHA-1 result.
        final int o = h[h.length - 1] & 0x0F;
        // Clearing the sign bit and taking the remainder by a million gives 0 to 999999; as an int
        // the code loses leading zeros, so 000042 becomes 42.
        return (ByteBuffer.wrap(h, o, 4).getInt() & 0x7FFFFFFF) % 1_000_000;
    }
}
