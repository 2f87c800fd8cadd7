package com.cyralor.onerx.service.resource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

import com.cyralor.onerx.service.support.DoctorFixtures;
import com.fasterxml.jackson.databind.JsonNode;

/** DoctorService: doctors, their staff, availability, offers, activity, order flow, SIP and availability search. */
class DoctorServiceTest extends DoctorFixtures {

    private String admin;
    private String vendor;

    @BeforeEach
    void vendor() {
        admin = adminToken();
        vendor = newVendor(admin);
    }

    private int status(final ResponseEntity<?> response) {
        return response.getStatusCode().value();
    }

    private JsonNode search(final Map<String, Object> filter) {
        final Map<String, Object> body = new HashMap<>(filter);
        body.put("limit", 10);
        return call(POST, DOCTORS + "/search", admin, body).getBody();
    }

    @Test
    void createsADoctorWhoseUserCanSignIn() {
        final ResponseEntity<JsonNode> created = call(POST, DOCTORS, admin, doctorBody(vendor, "Asha"));
        assertThat(status(created)).isEqualTo(200);
        assertThat(created.getBody().path("data").path("fullName").asText()).isEqualTo("Asha Fx");
        assertThat(login(created.getBody().path("data").path("email").asText(), DOCTOR_PASSWORD)).isNotBlank();
    }

    @Test
    void createRefusesABlankFirstNameAndATakenEmail() {
        final Map<String, Object> blank = doctorBody(vendor, " ");
        assertThat(call(POST, DOCTORS, admin, blank).getBody().path("message").asText())
                .isEqualTo("First Name cannot be blank");
        final Map<String, Object> taken = doctorBody(vendor, "Dup");
        taken.put("email", newDoctor(admin, vendor, "Orig").email());
        assertThat(call(POST, DOCTORS, admin, taken).getBody().path("message").asText())
                .isEqualTo("Doctor with email already present.");
    }

    @Test
    void readsADoctorAndRefusesAnUnknownId() {
        final Doctor doctor = newDoctor(admin, vendor, "Read");
        final JsonNode data = call(GET, DOCTORS + "/" + doctor.id(), admin, null).getBody().path("data");
        assertThat(data.path("email").asText()).isEqualTo(doctor.email());
        assertThat(data.path("vendorId").asText()).isEqualTo(vendor);
        assertThat(status(call(GET, DOCTORS + "/no-such-doctor", admin, null))).isEqualTo(400);
    }

    @Test
    void searchFindsTheVendorsDoctorsAndFiltersByFirstName() {
        newDoctor(admin, vendor, "Kiran");
        newDoctor(admin, vendor, "Meera");
        assertThat(search(Map.of("vendorId", vendor)).path("recordsTotal").asLong()).isEqualTo(2);
        final JsonNode kiran = search(Map.of("vendorId", vendor, "firstName", "kir"));
        assertThat(kiran.path("data").findValuesAsText("firstName")).containsExactly("Kiran");
        assertThat(status(call(POST, DOCTORS + "/search", admin, Map.of("limit", 0)))).isEqualTo(400);
    }

    @Test
    void updatesADoctorButNotToAnotherDoctorsEmail() {
        final Doctor doctor = newDoctor(admin, vendor, "Upd");
        final Map<String, Object> body = doctorBody(vendor, "Upd");
        body.put("email", doctor.email());
        body.put("lastName", "Menon");
        final JsonNode updated = call(PUT, DOCTORS + "/" + doctor.id(), admin, body).getBody().path("data");
        assertThat(updated.path("fullName").asText()).isEqualTo("Upd Menon");

        body.put("email", newDoctor(admin, vendor, "Other").email());
        final ResponseEntity<JsonNode> clash = call(PUT, DOCTORS + "/" + doctor.id(), admin, body);
        assertThat(status(clash)).isEqualTo(500);
        assertThat(clash.getBody().path("message").asText()).isEqualTo("Email already in use.");
        assertThat(status(call(PUT, DOCTORS + "/no-such-doctor", admin, doctorBody(vendor, "X")))).isEqualTo(400);
    }

    @Test
    void addsListsAndDeletesADoctorsStaff() {
        final Doctor doctor = newDoctor(admin, vendor, "Staffed");
        final String staffs = DOCTORS + "/" + doctor.id() + "/staffs";
        final String first = call(POST, staffs, admin, Map.of("firstName", "Sam", "lastName", "S",
                "email", "st." + unique() + "@fixture.test", "phone", phone())).getBody().path("data").path("id").asText();
        call(POST, staffs, admin, Map.of("firstName", "Tia", "lastName", "S", "email", "st." + unique() + "@fixture.test",
                "phone", phone()));
        assertThat(call(GET, staffs, admin, null).getBody().path("data").findValuesAsText("name"))
                .containsExactlyInAnyOrder("Sam", "Tia");

        final String otherDoctor = newDoctor(admin, vendor, "Other").id();
        assertThat(call(DELETE, DOCTORS + "/" + otherDoctor + "/staffs/" + first, admin, null).getBody()
                .path("message").asText()).isEqualTo("Staff user not assigned to respective doctor");
        assertThat(status(call(DELETE, staffs + "/" + first, admin, null))).isEqualTo(200);
        assertThat(call(GET, staffs, admin, null).getBody().path("data").findValuesAsText("name"))
                .containsExactly("Tia");
    }

    @Test
    void autosuggestsTheVendorsDoctorsByNamePrefix() {
        final Doctor doctor = newDoctor(admin, vendor, "Zubin");
        final JsonNode found = call(GET, DOCTORS + "/auto-suggest?searchText=zub&vendorId=" + vendor, admin, null)
                .getBody().path("data");
        assertThat(found.findValuesAsText("value")).containsExactly(doctor.id());
        assertThat(found.path(0).path("label").asText()).isEqualTo("Dr. Zubin, Fx");
        assertThat(status(call(GET, DOCTORS + "/auto-suggest?searchText=", admin, null))).isEqualTo(400);
    }

    @Test
    void availabilityNeedsASignatureAndMovesTheDoctorInAndOutOfThePool() {
        final Doctor unsigned = newDoctor(admin, vendor, "NoSig");
        final String token = login(unsigned.email(), DOCTOR_PASSWORD);
        assertThat(status(call(PUT, DOCTORS + "/update-availablity-status", token, Map.of("action", "A"))))
                .isEqualTo(400);

        final Doctor doctor = availableDoctor(admin, vendor);
        assertThat(sessionState(doctor.token()).path("status").asText()).isEqualTo("A");
        assertThat(pool(vendor).path("doctors").has(doctor.id())).isTrue();
        // The only available doctor of the vendor may not take a break.
        assertThat(status(call(PUT, DOCTORS + "/update-availablity-status", doctor.token(),
                Map.of("action", "AW", "breakTimeInMinutes", 10, "breakReason", "Tea")))).isEqualTo(400);
        availableDoctor(admin, vendor);
        availableDoctor(admin, vendor);
        call(PUT, DOCTORS + "/update-availablity-status", doctor.token(),
                Map.of("action", "AW", "breakTimeInMinutes", 10, "breakReason", "Tea"));
        // Away, so already out of the pool: going unavailable still succeeds.
        assertThat(status(call(PUT, DOCTORS + "/update-availablity-status", doctor.token(), Map.of("action", "NA"))))
                .isEqualTo(200);
        assertThat(sessionState(doctor.token()).has("status")).isFalse();
        assertThat(pool(vendor).path("doctors").has(doctor.id())).isFalse();
    }

    @Test
    void anExpiredOfferMarksTheDoctorAwayAndOutOfThePool() throws InterruptedException {
        final Doctor doctor = availableDoctor(admin, vendor);
        final String rx = order(vendorToken(admin, vendor), Map.of()).rx();
        eventually(() -> sessionState(doctor.token()).path("pendingOffers").findValuesAsText("prescriptionId")
                .contains(rx));
        final String timeout = DOCTORS + "/order-notification-timeout";
        call(PUT, timeout, doctor.token(), Map.of("prescriptionId", "no-such-rx"));
        assertThat(sessionState(doctor.token()).path("status").asText()).isEqualTo("A");

        call(PUT, timeout, doctor.token(), Map.of("prescriptionId", rx));
        final JsonNode state = sessionState(doctor.token());
        assertThat(state.path("status").asText()).isEqualTo("AW");
        assertThat(state.path("breakReason").asText()).isEqualTo("Inactive due to not accepting notified orders");
        assertThat(pool(vendor).path("doctors").has(doctor.id())).isFalse();
    }

    @Test
    void aDoctorSeesTheirOwnActivityInADateRange() {
        final Doctor doctor = availableDoctor(admin, vendor);
        call(PUT, DOCTORS + "/update-availablity-status", doctor.token(), Map.of("action", "NA"));
        final long now = System.currentTimeMillis();
        final JsonNode activity = call(POST, DOCTORS + "/search-doctor-activity", doctor.token(), Map.of("limit", 10,
                "dateRangeFilter", Map.of("gte", now - 60_000, "lte", now + 60_000))).getBody();
        assertThat(activity.path("data").findValuesAsText("action")).containsExactlyInAnyOrder("NA", "A");
        assertThat(call(POST, DOCTORS + "/search-doctor-activity", doctor.token(), Map.of("limit", 10)).getBody()
                .path("message").asText()).isEqualTo("Please select date.");
    }

    @Test
    void blocksOrderFlowAndSwitchesSipForADoctor() {
        final Doctor doctor = newDoctor(admin, vendor, "Flow");
        final String path = DOCTORS + "/" + doctor.id();
        call(POST, path + "/block-order-flow", admin, null);
        call(POST, path + "/enable-sip", admin, null);
        assertThat(call(POST, path + "/sip-agent", admin, null).getBody().path("data").asBoolean()).isTrue();
        JsonNode row = search(Map.of("id", doctor.id())).path("data").path(0);
        assertThat(row.path("blockOrder").asBoolean()).isTrue();
        assertThat(row.path("sipEnabled").asBoolean()).isTrue();
        assertThat(row.path("sipAgentRegistered").asBoolean()).isTrue();

        call(POST, path + "/unblock-order-flow", admin, null);
        call(POST, path + "/disable-sip", admin, null);
        row = search(Map.of("id", doctor.id())).path("data").path(0);
        assertThat(row.path("blockOrder").asBoolean()).isFalse();
        assertThat(row.path("sipEnabled").asBoolean()).isFalse();

        assertThat(status(call(POST, path + "/sip-agent", admin, null))).isEqualTo(400);
        assertThat(status(call(POST, DOCTORS + "/no-such-doctor/block-order-flow", admin, null))).isEqualTo(404);
        assertThat(status(call(POST, DOCTORS + "/no-such-doctor/enable-sip", admin, null))).isEqualTo(404);
    }

    @Test
    void searchesWhoIsAvailableOnADate() {
        final Doctor first = newDoctor(admin, vendor, "Ona");
        newDoctor(admin, vendor, "Onb");
        final String date = LocalDate.now().plusDays(3).format(DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH));
        final String token = vendorToken(admin, vendor);
        final String path = DOCTORS + "/search-doctor-availability";
        assertThat(call(POST, path, token, Map.of("onDate", date, "limit", 10)).getBody().path("recordsTotal").asLong())
                .isEqualTo(2);
        final JsonNode one = call(POST, path, token, Map.of("onDate", date, "doctorId", first.id(), "limit", 10))
                .getBody().path("data");
        assertThat(one.findValuesAsText("doctorName")).containsExactly("Ona Fx");
        assertThat(call(POST, path, token, Map.of("onDate", date, "doctorId", "no-such-doctor", "limit", 10))
                .getBody().path("message").asText()).isEqualTo("Selected Doctor not found");
    }
}
