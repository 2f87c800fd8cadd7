/*
 * Drives one call through end to end and then reads the doctor's own call summary. An available
 * doctor of a calling vendor accepts a fresh order and starts its call. The test waits until the
 * summary shows the call connected, then checks the today, this-month and yesterday counters.
 * Last, it checks that a login that is not a doctor is refused.
 */
package com.cyralor.onerx.service.resource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PUT;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.cyralor.onerx.service.support.DoctorFixtures;
import com.fasterxml.jackson.databind.JsonNode;

/** DoctorCallSummaryService: a doctor's own calls, counted from the call statuses the calling partner posts back. */
class DoctorCallSummaryServiceTest extends DoctorFixtures {

    private static final String SUMMARY = "/api/1rx/v1/doctor-call-summary/me";

    @Test
    void countsTheDoctorsCallOfTodayAndRefusesAnyoneElse() throws InterruptedException {
        final String admin = adminToken();
        final String vendor = callingVendor(admin);
        final Doctor doctor = availableDoctor(admin, vendor);
        final String rx = order(vendorToken(admin, vendor), Map.of()).rx();
        // The accept must succeed; otherwise no call exists and the wait below could only time
        // out.
        assertThat(call(PUT, "/api/1rx/v1/prescriptions/" + rx + "/accept-rx-initiate-call", doctor.token(), null)
                .getStatusCode().value()).isEqualTo(200);

        // The stand-in posts the call's status (completed) a little later.
        eventually(() -> call(GET, SUMMARY, doctor.token(), null).getBody().path("periods").path("today")
                .path("connected").asInt() == 1);
        // The summary is read once more after the wait, so every counter comes from the same
        // settled response.
        final JsonNode periods = call(GET, SUMMARY, doctor.token(), null).getBody().path("periods");
        assertThat(periods.path("today").path("calls").asInt()).isEqualTo(1);
        assertThat(periods.path("today").path("ordersCalled").asInt()).isEqualTo(1);
        assertThat(periods.path("today").path("talkTimeSeconds").asInt()).isPositive();
        assertThat(periods.path("thisMonth").path("calls").asInt()).isEqualTo(1);
        assertThat(periods.path("yesterday").path("calls").asInt()).isZero();

        // An admin token belongs to no doctor, so the per-doctor summary answers 403.
        assertThat(call(GET, SUMMARY, admin, null).getStatusCode().value()).isEqualTo(403);
    }
}
