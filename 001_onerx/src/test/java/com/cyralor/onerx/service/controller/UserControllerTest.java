/*
 * Drives the server-rendered /app pages over HTTP with a signed-in user's token and checks the
 * HTML that comes back. Each test makes its own vendor, doctor or client through the inherited
 * fixtures, signs in, and reads a page either whole or, with spa=true, as a fragment that has no
 * title element. Two private helpers carry every request: page reads a body as text, and
 * signInRedirect reports whether the answer was a redirect to the sign-in page.
 */
package com.cyralor.onerx.service.controller;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.cyralor.onerx.service.support.UserFixtures;
import com.fasterxml.jackson.databind.JsonNode;

/** The pages of UserController, signed in by the idToken cookie, and where they send a visitor without one. */
class UserControllerTest extends UserFixtures {

    @Test
    void theProfileShowsTheSignedInUserAsPageOrFragment() {
        // Doctors sign in with this fixed password rather than PASSWORD, and the profile must show
        // both the doctor's id and its vendor's id.
        final JsonNode doctor = doctor(vendor(), "ref" + unique());
        final String token = login(doctor.path("email").asText(), "Changeit@123");
        final String page = page("/app/users/profile", token);
        assertThat(page).contains("<title>My profile</title>").contains(doctor.path("doctorId").asText())
                .contains(doctor.path("vendorId").asText());
        // The spa=true form is a fragment: its heading is an h2 and it has no title element.
        assertThat(page("/app/users/profile?spa=true", token)).contains("<h2>My profile</h2>")
                .doesNotContain("<title>");
    }

    @Test
    void theDashboardNamesTheUserAndShowsADoctorsCallSummaryOnly() {
        final JsonNode doctor = doctor(vendor(), "ref" + unique());
        final String token = login(doctor.path("email").asText(), "Changeit@123");
        assertThat(page("/app/dashboard", token)).contains("<title>Dashboard</title>", doctor.path("doctorId").asText(),
                "/api/1rx/v1/doctor-call-summary/me");
        // An admin's fragment names the seeded admin id and must not offer the doctor's call
        // summary endpoint.
        assertThat(page("/app/dashboard?spa=true", adminToken())).contains("<h2>Dashboard</h2>", "onerx-admin")
                .doesNotContain("<title>", "doctor-call-summary");
    }

    @Test
    void withoutASessionThePagesLeadToTheSignInPage() {
        assertThat(signInRedirect("/app/users/profile", null)).isTrue();
        assertThat(signInRedirect("/app/users", "not-a-token")).isTrue();
        // A fragment request without a session is answered with 403 instead of a redirect.
        final ResponseEntity<byte[]> fragment = fetch(HttpMethod.GET, "/app/users/notifications?spa=true", null, null);
        assertThat(fragment.getStatusCodeValue()).isEqualTo(403);
    }

    @Test
    void theNotificationsPageOffersAnAdminEveryVendor() {
        final String vendorId = vendor();
        // The admin's vendor select lists the fresh vendor as well as ROOT.
        assertThat(page("/app/users/notifications", adminToken())).contains("<title>Notifications</title>")
                .contains("value=\"" + vendorId + "\"").contains("value=\"ROOT\"");
        final String client = login(user(vendorId, "ONE_RX_CLIENT").path("email").asText(), PASSWORD);
        // A client gets no vendor select at all, only the notification endpoints.
        assertThat(page("/app/users/notifications?spa=true", client)).contains("<h2>Notifications</h2>")
                .doesNotContain("<select").contains("/api/1rx/v1/notifications/search",
                        "/api/1rx/v1/notifications/new-count", "/api/1rx/v1/notifications/clear");
    }

    @Test
    void theDoctorsPageIsForAdminsAndClientsNotDoctors() {
        final String vendorId = vendor();
        assertThat(page("/app/doctors", adminToken())).contains("<title>Doctors</title>")
                .contains("value=\"" + vendorId + "\"").contains("name=\"lastName\"", "/api/1rx/v1/doctors/search");
        final String doctor = login(doctor(vendorId, "ref" + unique()).path("email").asText(), "Changeit@123");
        // A doctor's token is sent to the sign-in page, as a missing session is.
        assertThat(signInRedirect("/app/doctors", doctor)).isTrue();
    }

    @Test
    void theUsersPageOffersAClientItsOwnVendorOnly() {
        final String vendorId = vendor();
        final String client = login(user(vendorId, "ONE_RX_CLIENT").path("email").asText(), PASSWORD);
        assertThat(page("/app/users", client)).contains("<title>Users</title>").contains("value=\"" + vendorId + "\"")
                .doesNotContain("value=\"ROOT\"").contains("name=\"roleName\"", "/api/1rx/v1/users/search");
    }

    @Test
    void theChangePasswordPageCountsTheDaysLeft() {
        final String client = login(user(vendor(), "ONE_RX_CLIENT").path("email").asText(), PASSWORD);
        // A freshly made client sees 45 in the days-left span.
        assertThat(page("/app/profile/change-password", client)).contains("<title>Change password</title>")
                .contains("<span>45</span>");
    }

    private boolean signInRedirect(final String path, final String token) {
        final ResponseEntity<byte[]> response = fetch(HttpMethod.GET, path, token, null);
        // The && stops before the Location header is read unless the status is a redirect, and
        // only the path is compared, so the host and query of the target do not matter.
        return response.getStatusCode().is3xxRedirection()
                && response.getHeaders().getLocation().getPath().equals("/app/auth/login");
    }

    private String page(final String path, final String token) {
        // The body is decoded with the platform's default charset.
        return new String(fetch(HttpMethod.GET, path, token, null).getBody());
    }
}
