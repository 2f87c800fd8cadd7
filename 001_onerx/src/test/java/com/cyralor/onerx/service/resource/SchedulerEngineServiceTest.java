/*
 * Calls the scheduler engine's endpoints without a token and checks the effect on doctors' session
 * state and on the pool kept per vendor. Each test gets a fresh admin token and calling vendor
 * from the @BeforeEach method, so pools and offers start empty for every test. Doctors are made
 * available and prescriptions ordered through the fixtures, then the engine's assign, release,
 * cancel, scheduled start, away and unavailable calls are made. Results that arrive later are
 * polled with eventually().
 */
package com.cyralor.onerx.service.resource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cyralor.onerx.service.support.DoctorFixtures;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * SchedulerEngineService, as the scheduler calls it (no token), and the scheduler stand-in's pools as the service
 * adds, blocks and releases doctors in them.
 */
class SchedulerEngineServiceTest extends DoctorFixtures {

    private static final String ENGINE = "/api/1rx/v1/scheduler-engine";

    private String admin;
    private String vendor;

    @BeforeEach
    void vendor() {
        admin = adminToken();
        // A new vendor for each test keeps one test's doctors and prescriptions out of another
        // test's pool.
        vendor = callingVendor(admin);
    }

    /**
     * Posts to an engine path with no token and returns only the status code.
     */
    private int status(final String path, final Object body) {
        return call(POST, ENGINE + path, null, body).getStatusCode().value();
    }

    private List<String> offers(final Doctor doctor) {
        // The ids of the prescriptions currently offered to the doctor, read from their session
        // state.
        return sessionState(doctor.token()).path("pendingOffers").findValuesAsText("prescriptionId");
    }

    @Test
    void offersAPrescriptionToTheDoctorsTheSchedulerPicked() throws InterruptedException {
        final Doctor first = availableDoctor(admin, vendor);
        final Doctor second = availableDoctor(admin, vendor);
        final String rx = order(vendorToken(admin, vendor), Map.of()).rx();
        // Both doctors are named in one assign call, and the offer reaches each of them later,
        // hence the poll.
        assertThat(status("/prescriptions/assign", Map.of("prescriptionId", rx, "vendorId", vendor,
                "doctorIds", List.of(first.id(), second.id())))).isEqualTo(200);
        eventually(() -> offers(first).contains(rx) && offers(second).contains(rx));

        // Without a prescriptionId the call is refused with 400; an unknown id gives 404.
        assertThat(status("/prescriptions/assign", Map.of("doctorIds", List.of(first.id())))).isEqualTo(400);
        assertThat(status("/prescriptions/assign", Map.of("prescriptionId", "no-such-rx",
                "doctorIds", List.of(first.id())))).isEqualTo(404);
    }

    @Test
    void releasesAPrescriptionAndOffersItToAnotherDoctor() {
        final Doctor first = availableDoctor(admin, vendor);
        final Doctor second = availableDoctor(admin, vendor);
        final String rx = order(vendorToken(admin, vendor), Map.of()).rx();
        // The pool records which doctor the new prescription was offered to; with exactly two
        // doctors, the other one is the only doctor left to reassign to.
        final String offered = pool(vendor).path("prescriptions").path(rx).path("offered").path(0).asText();
        final String other = offered.equals(first.id()) ? second.id() : first.id();

        final JsonNode next = call(POST, ENGINE + "/prescriptions/" + rx + "/release-and-reassign?vendorId=" + vendor,
                null, null).getBody();
        // The reassignment returns exactly one doctor, the one not offered before.
        assertThat(next.path("data")).hasSize(1);
        assertThat(next.path("data").path(0).asText()).isEqualTo(other);
        // Without the vendorId query parameter the same call is refused with 400.
        assertThat(status("/prescriptions/" + rx + "/release-and-reassign", null)).isEqualTo(400);
    }

    @Test
    void cancelsAPrescriptionNoDoctorWasAvailableFor() throws InterruptedException {
        final String rx = order(vendorToken(admin, vendor), Map.of()).rx();
        assertThat(status("/prescriptions/" + rx + "/cancel-doctor-unavailable", null)).isEqualTo(200);
        // The cancellation shows on the prescription only later, so its status is polled until
        // Canceled.
        eventually(() -> "Canceled".equals(call(GET, "/api/1rx/v1/prescriptions/" + rx, admin, null).getBody()
                .path("status").asText()));
        assertThat(call(GET, "/api/1rx/v1/prescriptions/" + rx, admin, null).getBody().path("holdOrRejectionReason")
                .asText()).isEqualTo("Cancelled due to doctor unavailability");
        assertThat(status("/prescriptions/no-such-rx/cancel-doctor-unavailable", null)).isEqualTo(404);
    }

    @Test
    void startsTheScheduledPrescriptionsOfATimeWindow() {
        call(PUT, "/api/1rx/v1/vendors/" + vendor + "/properties", admin, Map.of("properties",
                List.of(Map.of("propertyName", "allow.rx.order.scheduling", "propertyValue", "true"))));
        final Doctor doctor = availableDoctor(admin, vendor);
        // A short window far ahead, so that no other test's scheduled orders are started.
        final long start = System.currentTimeMillis() + 300L * 86_400_000 + ThreadLocalRandom.current().nextInt(
                1_000_000_000);
        // The window is 60 s long and starts at least 300 days ahead, plus up to about 11.6 days
        // (up to 1,000,000,000 ms) at random.
        final long end = start + 60_000;
        final String rx = order(vendorToken(admin, vendor), Map.of("preferredConsultationTime",
                Map.of("startTimeInMillis", start, "endTimeInMillis", end))).rx();
        // A scheduled prescription is not offered when ordered; it waits for its window to be
        // started.
        assertThat(offers(doctor)).doesNotContain(rx);

        final String window = "/prescriptions/execute-scheduled?startTimeMillis=" + start + "&endTimeMillis=";
        // Starting the order's own window offers it to the available doctor straight away, so no
        // polling is needed.
        assertThat(status(window + end, null)).isEqualTo(200);
        assertThat(offers(doctor)).contains(rx);
        // An end one millisecond before the start is refused with 400.
        assertThat(status(window + (start - 1), null)).isEqualTo(400);
    }

    @Test
    void marksAnActiveDoctorAwayOnlyOnce() {
        final Doctor doctor = availableDoctor(admin, vendor);
        final String path = ENGINE + "/doctors/" + doctor.id() + "/mark-away?vendorId=" + vendor;
        // The first call marks the doctor away and returns true, and the session status becomes
        // AW.
        assertThat(call(POST, path, null, null).getBody().path("data").asBoolean()).isTrue();
        assertThat(sessionState(doctor.token()).path("status").asText()).isEqualTo("AW");
        // A second call finds the doctor no longer active and returns false.
        assertThat(call(POST, path, null, null).getBody().path("data").asBoolean()).isFalse();
    }

    @Test
    void marksADoctorUnavailableAndTakesThemOutOfThePool() {
        final Doctor doctor = availableDoctor(admin, vendor);
        assertThat(pool(vendor).path("doctors").has(doctor.id())).isTrue();
        assertThat(status("/doctors/" + doctor.id() + "/mark-unavailable", null)).isEqualTo(200);
        // After this the session has no status at all, and the doctor's key is gone from the pool.
        assertThat(sessionState(doctor.token()).has("status")).isFalse();
        assertThat(pool(vendor).path("doctors").has(doctor.id())).isFalse();
    }

    @Test
    void thePoolSeesADoctorBlockedForAnAcceptedPrescriptionAndReleasedWhenItIsCancelled() {
        final Doctor doctor = availableDoctor(admin, vendor);
        final String vendorToken = vendorToken(admin, vendor);
        final Order order = order(vendorToken, Map.of());
        // A free doctor is listed in the pool with a JSON null; a missing key would not pass
        // isNull().
        assertThat(pool(vendor).path("doctors").path(doctor.id()).isNull()).isTrue();

        call(PUT, "/api/1rx/v1/prescriptions/" + order.rx() + "/accept-rx-initiate-call", doctor.token(), null);
        // Accepting the prescription blocks the doctor in the pool under that prescription's id,
        // and cancelling the order frees them again.
        assertThat(pool(vendor).path("doctors").path(doctor.id()).asText()).isEqualTo(order.rx());
        call(PUT, "/api/1rx/v1/orders/" + order.orderId() + "/cancel", vendorToken, null);
        assertThat(pool(vendor).path("doctors").path(doctor.id()).isNull()).isTrue();
    }
}
