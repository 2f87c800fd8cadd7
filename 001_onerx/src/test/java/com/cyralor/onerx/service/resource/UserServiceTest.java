/*
 * Drives the user endpoints under /api/1rx/v1/users over HTTP with inherited helpers: call sends a
 * method, path, bearer token and JSON body, and login turns credentials into a token. Each test
 * builds its own vendor and users, so tests share no records and can run in any order. Inside a
 * test the steps do depend on order; for example, a verification OTP must be texted before it can
 * be resent or confirmed. Some tests also read or write UserRepository and
 * DoctorActivityRepository directly, to seed or check stored state that the endpoints used here do
 * not expose.
 */
package com.cyralor.onerx.service.resource;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import com.cyralor.onerx.service.entity.UserEntity;
import com.cyralor.onerx.service.repository.DoctorActivityRepository;
import com.cyralor.onerx.service.repository.UserRepository;
import com.cyralor.onerx.service.support.UserFixtures;
import com.fasterxml.jackson.databind.JsonNode;

/** The users of UserService: made, changed, found and removed by admins, and their own profile and password. */
class UserServiceTest extends UserFixtures {

    /**
     * Every endpoint in this class is this base path plus a suffix.
     */
    private static final String USERS = "/api/1rx/v1/users";

    /**
     * Used to seed an MFA secret straight into the stored user and to read it back after the reset
     * endpoint runs.
     */
    @Autowired
    private UserRepository userRepository;

    /**
     * Shows whether a doctor's activity row exists, before and after the admin logout endpoint.
     */
    @Autowired
    private DoctorActivityRepository doctorActivityRepository;

    /**
     * Two users of one vendor must carry that vendor's id and get distinct ids, and signing in as
     * the second proves the password given at creation was stored.
     */
    @Test
    void theAdminCreatesUsersOfAVendorWhoCanSignIn() {
        final String vendorId = vendor();
        final JsonNode first = user(vendorId, "ONE_RX_CLIENT");
        final JsonNode second = user(vendorId, "ONE_RX_AUDITOR");
        assertThat(first.path("vendorId").asText()).isEqualTo(vendorId);
        assertThat(second.path("id").asText()).isNotEqualTo(first.path("id").asText());
        assertThat(login(second.path("email").asText(), PASSWORD)).isNotBlank();
    }

    @Test
    void aNewUserNeedsANameAFreshEmailAndARoleItsCreatorMayGive() {
        final String vendorId = vendor();
        final JsonNode client = user(vendorId, "ONE_RX_CLIENT");
        // A HashMap copy is needed because Map.of is immutable and the test changes fields between
        // calls; unique() keeps the email and mobile apart from those of other users.
        final Map<String, Object> body = new HashMap<>(Map.of("name", " ", "email", "n" + unique() + "@fixture.example",
                "mobile", "8" + unique(), "roleName", "ONE_RX_CLIENT", "vendorId", vendorId, "password", PASSWORD,
                "confirmPassword", PASSWORD));
        // The blank name, a single space, is checked first while every other field is valid, so
        // this message can come only from the name rule.
        assertThat(message(call(HttpMethod.POST, USERS, adminToken(), body))).isEqualTo("Name cannot be blank");
        body.put("name", "Copy");
        body.put("email", client.path("email").asText());
        assertThat(message(call(HttpMethod.POST, USERS, adminToken(), body))).contains("already exist");
        // The client's own token gets 403 even though the body also repeats an existing email, so
        // the permission refusal is expected ahead of the duplicate check.
        assertThat(call(HttpMethod.POST, USERS, login(client.path("email").asText(), PASSWORD), body).getStatusCode())
                .isEqualTo(HttpStatus.FORBIDDEN);
    }

    @Test
    void theAdminUpdatesAUserButAClientMayNotMakeAnAdmin() {
        final JsonNode user = user(vendor(), "ONE_RX_CLIENT");
        final Map<String, Object> update = new HashMap<>(Map.of("id", user.path("id").asText(), "name", "Renamed",
                "email", user.path("email").asText(), "mobile", user.path("mobile").asText(),
                "vendorId", user.path("vendorId").asText(), "roleName", "ONE_RX_MONITOR"));
        // The update answers with a plain boolean, so the change itself is confirmed by the GET
        // that follows.
        assertThat(data(call(HttpMethod.PUT, USERS, adminToken(), update)).asBoolean()).isTrue();
        final JsonNode read = data(call(HttpMethod.GET, USERS + "/" + user.path("id").asText(), adminToken(), null));
        assertThat(read.path("name").asText()).isEqualTo("Renamed");
        assertThat(read.path("roleName").asText()).isEqualTo("ONE_RX_MONITOR");

        // The same body, now with this role value and sent with the user's own token, must be
        // refused.
        update.put("roleName", "1");
        assertThat(call(HttpMethod.PUT, USERS, login(user.path("email").asText(), PASSWORD), update).getStatusCode())
                .isEqualTo(HttpStatus.FORBIDDEN);
    }

    @Test
    void aProfilePictureIsStoredAndItsUrlKept() {
        final JsonNode user = user(vendor(), "ONE_RX_CLIENT");
        final String token = login(user.path("email").asText(), PASSWORD);
        // The upload answers with the stored file's URL, which is built from the user's id plus
        // the .png extension.
        final String url = data(upload(USERS + "/" + user.path("id").asText() + "/profile-pic", token, "me.png"))
                .asText();
        assertThat(url).endsWith("/user/" + user.path("id").asText() + ".png");
        // The file is fetched back through that URL and its size checked, so the content was
        // stored and not only the URL.
        assertThat(rest.getForObject(url, byte[].class)).hasSize(7);
        assertThat(data(call(HttpMethod.GET, USERS, token, null)).path("profilePic").asText()).isEqualTo(url);
        // An unknown user id in the path gives 404, even for a signed-in caller.
        assertThat(upload(USERS + "/no-such-user/profile-pic", token, "me.png").getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void verifyingAMobileTextsAnOtpToTheUsersOwnNumberOnly() {
        final JsonNode user = user(vendor(), "ONE_RX_CLIENT");
        final String token = login(user.path("email").asText(), PASSWORD);
        final String mobile = user.path("mobile").asText();
        // The mobile is sent in a field called username, which is the form the helper put uses.
        assertThat(put("/verify-contact", token, mobile).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(lastMessageTo(mobile).path("message").asText()).contains("mobile verification");
        // A number other than the caller's own mobile is refused with 403, and no OTP is expected
        // to be sent.
        assertThat(put("/verify-contact", token, "9000000001").getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
    }

    @Test
    void theVerificationOtpIsResentAfterAWaitOnly() {
        final JsonNode user = user(vendor(), "ONE_RX_CLIENT");
        final String token = login(user.path("email").asText(), PASSWORD);
        final String mobile = user.path("mobile").asText();
        put("/verify-contact", token, mobile);
        assertThat(put("/resend-verification-otp", token, mobile).getStatusCode()).isEqualTo(HttpStatus.OK);
        // Both texts must carry the same OTP as the latest one, so a resend repeats the code
        // instead of issuing a new one.
        assertThat(messagesTo(mobile)).hasSize(2).extracting(m -> m.path("otp").asText()).containsOnly(
                lastMessageTo(mobile).path("otp").asText());
        // A second resend straight after the first is refused with a wait message.
        assertThat(message(put("/resend-verification-otp", token, mobile))).startsWith("Please wait");
    }

    @Test
    void theTextedOtpConfirmsTheMobile() {
        final JsonNode user = user(vendor(), "ONE_RX_CLIENT");
        final String token = login(user.path("email").asText(), PASSWORD);
        final String mobile = user.path("mobile").asText();
        put("/verify-contact", token, mobile);
        // A HashMap is used so the empty OTP can be replaced by the texted one without building a
        // new body.
        final Map<String, String> confirm = new HashMap<>(Map.of("username", mobile, "otp", ""));
        assertThat(call(HttpMethod.PUT, USERS + "/confirm-contact-verification", token, confirm).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
        confirm.put("otp", lastMessageTo(mobile).path("otp").asText());
        // This call's status is not checked; the effect is checked instead through the
        // mobileVerified flag of the caller's own profile.
        call(HttpMethod.PUT, USERS + "/confirm-contact-verification", token, confirm);
        assertThat(data(call(HttpMethod.GET, USERS, token, null)).path("mobileVerified").asBoolean()).isTrue();
    }

    @Test
    void aUserReadsItselfAndOnlyTheUsersOfItsVendor() {
        final JsonNode user = user(vendor(), "ONE_RX_CLIENT");
        final String token = login(user.path("email").asText(), PASSWORD);
        // A GET on the bare path returns the caller's own record.
        assertThat(data(call(HttpMethod.GET, USERS, token, null)).path("email").asText())
                .isEqualTo(user.path("email").asText());
        assertThat(data(call(HttpMethod.GET, USERS + "/" + user.path("id").asText(), token, null)).path("id").asText())
                .isEqualTo(user.path("id").asText());
        // A client may not read a user outside its own vendor.
        assertThat(call(HttpMethod.GET, USERS + "/onerx-admin", token, null).getStatusCode())
                .isEqualTo(HttpStatus.FORBIDDEN);
        // A chemist root, of the ROOT vendor, reads only the chemists' users it manages.
        final String chemistRoot = login(user("ROOT", "ONE_RX_CHEMIST_ROOT").path("email").asText(), PASSWORD);
        assertThat(call(HttpMethod.GET, USERS + "/onerx-admin", chemistRoot, null).getStatusCode())
                .isEqualTo(HttpStatus.FORBIDDEN);
    }

    @Test
    void theAdminDeletesAUserThatAClientOfAnotherVendorMayNot() {
        final JsonNode user = user(vendor(), "ONE_RX_CLIENT");
        final String other = login(user(vendor(), "ONE_RX_CLIENT").path("email").asText(), PASSWORD);
        final String path = USERS + "/" + user.path("id").asText();
        // A client of another vendor is refused before the admin deletes, so the user still exists
        // at that point.
        assertThat(call(HttpMethod.DELETE, path, other, null).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(call(HttpMethod.DELETE, path, adminToken(), null).getStatusCode()).isEqualTo(HttpStatus.OK);
        // After deletion the user can no longer be read, even by the admin.
        assertThat(call(HttpMethod.GET, path, adminToken(), null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void aUserDeletesItself() {
        final JsonNode user = user(vendor(), "ONE_RX_CLIENT");
        // A DELETE on the bare path removes the caller itself.
        assertThat(call(HttpMethod.DELETE, USERS, login(user.path("email").asText(), PASSWORD), null)
                .getStatusCode()).isEqualTo(HttpStatus.OK);
        // login returns null when sign-in fails.
        assertThat(login(user.path("email").asText(), PASSWORD)).isNull();
    }

    @Test
    void changingThePasswordSignsTheSessionOut() throws InterruptedException {
        final JsonNode user = user(vendor(), "ONE_RX_CLIENT");
        final String token = login(user.path("email").asText(), PASSWORD);
        // A wrong current password is rejected before any other rule is checked.
        assertThat(message(changePassword(token, "Wrong@12345", "Changed@12345")))
                .isEqualTo("Current password didnt match.");
        // Reusing the current password as the new one is rejected as well.
        assertThat(message(changePassword(token, PASSWORD, PASSWORD))).startsWith("New password is same");

        final ResponseEntity<JsonNode> changed = changePassword(token, PASSWORD, "Changed@12345");
        // Every Set-Cookie header on success must expire its cookie at once.
        assertThat(changed.getHeaders().get(HttpHeaders.SET_COOKIE)).allMatch(c -> c.contains("Max-Age=0"));
        assertThat(login(user.path("email").asText(), "Changed@12345")).isNotBlank();
        // The old token is revoked in the background.
        HttpStatus status = HttpStatus.OK;
        // Polls up to 20 times, 100 ms apart, for about 2 s in all, until the old token stops
        // giving 200. A single check straight after the change could run before the background
        // revocation finishes.
        for (int i = 0; i < 20 && status == HttpStatus.OK; i++, Thread.sleep(100)) {
            status = call(HttpMethod.GET, USERS, token, null).getStatusCode();
        }
        assertThat(status).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void aSearchFindsTheUsersOfTheCallersOwnVendor() {
        final String vendorId = vendor();
        final JsonNode first = user(vendorId, "ONE_RX_CLIENT");
        final JsonNode second = user(vendorId, "ONE_RX_AUDITOR");
        // The admin names the vendor explicitly and must get exactly that vendor's two users.
        final Map<String, Object> search = Map.of("limit", 10, "offset", 0, "vendorId", vendorId);
        assertThat(call(HttpMethod.POST, USERS + "/search", adminToken(), search).getBody().path("data"))
                .extracting(u -> u.path("id").asText())
                .containsExactlyInAnyOrder(first.path("id").asText(), second.path("id").asText());

        final String client = login(first.path("email").asText(), PASSWORD);
        // The client asks for ROOT's auditors but gets a total of 1, which matches the single
        // auditor of its own vendor, so the vendorId it sent is not followed.
        final JsonNode own = call(HttpMethod.POST, USERS + "/search", client,
                Map.of("limit", 10, "vendorId", "ROOT", "roleName", "ONE_RX_AUDITOR")).getBody();
        assertThat(own.path("recordsTotal").asLong()).isEqualTo(1);
        // A limit of 0 is rejected as a bad request.
        assertThat(call(HttpMethod.POST, USERS + "/search", client, Map.of("limit", 0)).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void autoSuggestOffersTheCallersVendorsUsersByName() {
        final String vendorId = vendor();
        final JsonNode first = user(vendorId, "ONE_RX_CLIENT");
        final JsonNode second = user(vendorId, "ONE_RX_AUDITOR");
        final String token = login(first.path("email").asText(), PASSWORD);
        // Each suggestion's value is a user id, and the search text is expected to match both
        // fixture users' names.
        assertThat(call(HttpMethod.GET, USERS + "/auto-suggest?searchText=user", token, null).getBody().path("data"))
                .extracting(s -> s.path("value").asText())
                .containsExactlyInAnyOrder(first.path("id").asText(), second.path("id").asText());
        // An empty search text is rejected rather than matching everyone.
        assertThat(call(HttpMethod.GET, USERS + "/auto-suggest?searchText=", token, null).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void aDeactivatedUserCannotSignInUntilActivated() {
        final JsonNode user = user(vendor(), "ONE_RX_CLIENT");
        final String path = USERS + "/" + user.path("id").asText() + "/update-status";
        final Map<String, String> credentials = Map.of("username", user.path("email").asText(), "password", PASSWORD);
        // Without the activate parameter the status update is rejected.
        assertThat(call(HttpMethod.PUT, path, adminToken(), null).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        call(HttpMethod.PUT, path + "?activate=false", adminToken(), null);
        // The login endpoint is called directly, with no token, so its refusal message can be
        // read.
        assertThat(message(call(HttpMethod.POST, "/api/1rx/v1/auth/login", null, credentials)))
                .startsWith("User account is deactivated.");
        call(HttpMethod.PUT, path + "?activate=true", adminToken(), null);
        assertThat(call(HttpMethod.POST, "/api/1rx/v1/auth/login", null, credentials).getStatusCode())
                .isEqualTo(HttpStatus.OK);
    }

    @Test
    void resettingMfaForgetsTheUsersAuthenticatorSecret() {
        final JsonNode user = user(vendor(), "ONE_RX_CLIENT");
        // Set as a first MFA login sets it (mfa.enabled is off in the tested settings).
        final UserEntity entity = userRepository.findById(user.path("id").asText()).get();
        // Any non-null secret works here; the test checks only that the reset clears it.
        entity.setMfaSecret("JBFHX9CSUMMI2IFV");
        entity.setMfaVerified(true);
        userRepository.save(entity);

        final String path = USERS + "/" + entity.getId() + "/reset-mfa";
        final String other = login(user(vendor(), "ONE_RX_CLIENT").path("email").asText(), PASSWORD);
        // Only the admin may reset MFA; a client of another vendor gets 403.
        assertThat(call(HttpMethod.POST, path, other, null).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(call(HttpMethod.POST, path, adminToken(), null).getStatusCode()).isEqualTo(HttpStatus.OK);
        final UserEntity reset = userRepository.findById(entity.getId()).get();
        assertThat(reset.getMfaSecret()).isNull();
        assertThat(reset.getMfaVerified()).isFalse();
    }

    @Test
    void theAdminSetsAUsersPassword() {
        final JsonNode user = user(vendor(), "ONE_RX_CLIENT");
        // The userName field carries the user's id, and a blank new password is rejected.
        assertThat(call(HttpMethod.POST, USERS + "/reset-password", adminToken(),
                Map.of("userName", user.path("id").asText(), "newPassword", "")).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
        call(HttpMethod.POST, USERS + "/reset-password", adminToken(),
                Map.of("userName", user.path("id").asText(), "newPassword", "Admin@Set999"));
        assertThat(login(user.path("email").asText(), "Admin@Set999")).isNotBlank();
    }

    @Test
    void theAdminSignsAnAvailableDoctorOutOfThePool() {
        // The activity row is looked up by the doctor record's own doctorId, and that same id is
        // used in the admin-logout path.
        final JsonNode doctor = doctor(vendor(), "ref" + unique());
        final String doctorId = doctor.path("doctorId").asText();
        availableDoctor(doctor);
        assertThat(doctorActivityRepository.findById(doctorId)).isPresent();

        assertThat(call(HttpMethod.POST, USERS + "/" + doctorId + "/admin-logout", adminToken(), null)
                .getStatusCode()).isEqualTo(HttpStatus.OK);
        // Admin logout removes the doctor's activity row, taking the doctor out of the available
        // pool.
        assertThat(doctorActivityRepository.findById(doctorId)).isEmpty();
        assertThat(call(HttpMethod.POST, USERS + "/no-such-user/admin-logout", adminToken(), null).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
    }

    /**
     * Wraps a single value as {"username": value} for the verification endpoints under the users
     * path.
     */
    private ResponseEntity<JsonNode> put(final String path, final String token, final String username) {
        return call(HttpMethod.PUT, USERS + path, token, Map.of("username", username));
    }

    /**
     * Sends the new password twice, as new and confirm, so only the rules on the old and new
     * passwords are exercised.
     */
    private ResponseEntity<JsonNode> changePassword(final String token, final String old, final String next) {
        return call(HttpMethod.POST, USERS + "/change-password", token,
                Map.of("oldPassword", old, "newPassword", next, "confirmPassword", next));
    }

    /**
     * JsonNode.path yields a missing node when the field is absent, so asText then returns an
     * empty string instead of throwing.
     */
    private static String message(final ResponseEntity<JsonNode> response) {
        return response.getBody().path("message").asText();
    }
}
