/*
 * Checks a doctor's own monthly earnings view, signed in with one linked login from the shared
 * earning fixtures. The view must fold in both vendors the person works for and total approvals
 * and payout across them. It lists days only for the vendor picked in the query. A month with no
 * work must come back as zeros, a malformed month must be refused, and a login that is not a
 * doctor must be refused.
 */
package com.cyralor.onerx.service.resource;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import com.cyralor.onerx.service.support.ApiTestBase;
import com.cyralor.onerx.service.support.EarningFixtures;
import com.cyralor.onerx.service.support.EarningFixtures.Earnings;
import com.fasterxml.jackson.databind.JsonNode;

/** A doctor's own month (DoctorEarningSelfService), across every login with the same onboarding id. */
class DoctorEarningSelfServiceTest extends ApiTestBase {

    private static final String ME = "/api/1rx/v1/doctor-earning/me?yearMonthKey=";

    @Test
    void aDoctorSeesTheMonthOfEveryLinkedLogin() {
        final Earnings e = EarningFixtures.earnings(rest, adminToken());
        final String doctor = login(e.emailA1(), EarningFixtures.DOCTOR_PASSWORD);
        final JsonNode mine = call(HttpMethod.GET, ME + e.month() + "&vendorId=" + e.vendorB(), doctor, null).getBody();
        assertThat(mine.path("vendors")).hasSize(2);
        // The 3 approvals and the payout of 80 are this person's figures over both vendors, 70 at
        // vendor A plus 10 at vendor B, not only the chosen vendor's.
        assertThat(mine.path("totalApproved").asInt()).isEqualTo(3);
        assertThat(mine.path("totalPayout").decimalValue()).isEqualByComparingTo("80");
        assertThat(mine.path("days").get(0).path("payout").decimalValue()).isEqualByComparingTo("10"); // B's days

        final JsonNode empty = call(HttpMethod.GET, ME + "2001-01", doctor, null).getBody();
        assertThat(empty.path("totalApproved").asInt()).isZero();
        assertThat(empty.path("vendors")).isEmpty();
        // A month part that contains a letter fails to parse, so the request gets 400 instead of
        // an empty month.
        assertThat(call(HttpMethod.GET, ME + "2001-1x", doctor, null).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void aLoginThatIsNoDoctorIsRefused() {
        final ResponseEntity<JsonNode> admin = call(HttpMethod.GET, ME + "2001-01", adminToken(), null);
        assertThat(admin.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(admin.getBody().path("message").asText()).isEqualTo("This login is not a doctor");
    }
}
