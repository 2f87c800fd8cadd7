/*
 * Books family appointments through the API with a vendor's token, searches them with the doctor's
 * token and cancels them, checking both the JSON answers and the rows AppointmentRepository
 * stores. setUp makes the vendor, a doctor of that vendor and the doctor's token once and keeps
 * them in static fields for every test. Patients come from placing orders, families are saved
 * directly through FamilyGroupRepository, and request and book build the body of a family booking.
 */
package com.cyralor.onerx.service.resource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import com.cyralor.onerx.service.entity.AppointmentEntity;
import com.cyralor.onerx.service.entity.FamilyDetailEntity;
import com.cyralor.onerx.service.repository.AppointmentRepository;
import com.cyralor.onerx.service.repository.FamilyGroupRepository;
import com.cyralor.onerx.service.support.OrderFixtures;
import com.fasterxml.jackson.databind.JsonNode;

/** Family appointments of AppointmentService: booked and cancelled by a vendor, searched by their doctor. */
class AppointmentServiceTest extends OrderFixtures {

    private static final String APPOINTMENTS = "/api/1rx/v1/appointments";

    /**
     * Static so these fixtures outlive the per-test instances; a null vendor means setUp has not
     * run yet.
     */
    private static Vendor vendor;
    private static String doctorId;
    private static String doctorToken;

    @Autowired
    private FamilyGroupRepository familyGroupRepository;

    @Autowired
    private AppointmentRepository appointmentRepository;

    @BeforeEach
    void setUp() {
        if (vendor == null) {
            vendor = newVendor();
            final String email = "appt.doc." + unique() + "@fixture.test";
            // The admin creates the doctor for this vendor; the id is read from data.doctorId of
            // the answer, and the email is kept for signing in.
            doctorId = call(POST, "/api/1rx/v1/doctors", adminToken(), Map.of("firstName", "Asha", "lastName", "Fx",
                    "email", email, "phone", phone(), "speciality", "General", "vendorId", vendor.id()))
                    .getBody().path("data").path("doctorId").asText();
            // Doctors created this way sign in with this fixed password.
            doctorToken = login(email, "Changeit@123");
        }
    }

    /** A patient of the vendor, made by placing an order for it. */
    private String patient(final String name) {
        final String orderId = "appt-" + unique();
        final Map<String, Object> order = order(orderId, "POST_ORDER");
        // Puts a single patient with the given name into the order, so placing it yields exactly
        // one patient.
        order.put("patients", List.of(Map.of("name", name)));
        placeOrder(vendor.token(), order);
        // The patient's id is only known after the order is read back by its id.
        return call(GET, ORDERS + "/" + orderId, vendor.token(), null).getBody().path("data").path("patient")
                .path("id").asText();
    }

    /** A family known to 1Rx (no API makes one); its external id. */
    private String family() {
        final FamilyDetailEntity family = new FamilyDetailEntity();
        family.setId("fam-" + unique());
        family.setExternalFamilyId("ext-fam-" + unique());
        family.setFamilyShortName("Fx family");
        // The saved entity's external id is what requests send as refFamilyId.
        return familyGroupRepository.save(family).getExternalFamilyId();
    }

    private static Map<String, Object> request(final String ref, final String family, final Long time,
            final String doctor, final List<Map<String, Object>> members) {
        // Map.of rejects null values, so the time, which one test passes as null, is put into the
        // HashMap afterwards.
        final Map<String, Object> body = new HashMap<>(Map.of("refAppointmentId", ref, "refFamilyId", family,
                "myRxDoctorId", doctor, "members", members));
        body.put("appointmentTimeMillis", time);
        return body;
    }

    private static long tomorrow() {
        // 86_400_000 ms is 24 hours, so the time is always in the future when sent.
        return System.currentTimeMillis() + 86_400_000L;
    }

    private ResponseEntity<JsonNode> book(final String ref, final String family, final String... patients) {
        // Each patient id becomes a member map with no report links.
        return call(POST, APPOINTMENTS + "/family", vendor.token(), request(ref, family, tomorrow(), doctorId,
                Arrays.stream(patients).map(p -> Map.<String, Object>of("patientId", p)).toList()));
    }

    @Test
    void createFamilyAppointmentBooksEveryKnownMemberAndFlagsTheUnknown() {
        final String ref = "ref-" + unique();
        final String first = patient("Ravi Kumar");
        final String second = patient("Meena Iyer");
        // One member has two report links, one has none, and one names a patient id that was never
        // created.
        final List<Map<String, Object>> members = List.of(
                Map.of("patientId", first, "reportLinks", List.of("https://files.example/r1.pdf",
                        "https://files.example/r2.pdf")),
                Map.of("patientId", second), Map.of("patientId", "nobody-" + unique()));

        final JsonNode booked = call(POST, APPOINTMENTS + "/family", vendor.token(),
                request(ref, family(), tomorrow(), doctorId, members)).getBody().path("data").path("members");
        assertThat(booked).hasSize(3);
        // Members come back in request order, and the two known ones share one group id that is
        // not blank.
        assertThat(booked.get(0).path("data").path("familyAppointmentId").asText()).isNotBlank()
                .isEqualTo(booked.get(1).path("data").path("familyAppointmentId").asText());
        assertThat(booked.get(1).path("data").path("externalAppointmentId").asText()).isEqualTo(ref);
        // The unknown member gets an error entry; the rest of the request still succeeds.
        assertThat(booked.get(2).path("error").path("message").asText()).isEqualTo("Patient does not exists");
        // Only the two known patients get stored rows under the vendor's reference.
        assertThat(appointmentRepository.findAllByVendorAppointmentId(ref).get())
                .extracting(AppointmentEntity::getPatientId).containsExactlyInAnyOrder(first, second);
    }

    @Test
    void appointmentsNeedAFutureTimeAKnownFamilyAndAKnownDoctor() {
        final String family = family();
        final List<Map<String, Object>> members = List.of(Map.of("patientId", patient("Ravi Kumar")));
        // Each body is bad in one way: a time one second after the epoch, no time, an unknown
        // family, or an unknown doctor.
        for (final Map<String, Object> bad : List.of(request("ref-" + unique(), family, 1000L, doctorId, members),
                request("ref-" + unique(), family, null, doctorId, members),
                request("ref-" + unique(), "ext-none-" + unique(), tomorrow(), doctorId, members),
                request("ref-" + unique(), family, tomorrow(), "doctor-" + unique(), members))) {
            // The body's text labels the assertion, so a failure names the case.
            assertThat(call(POST, APPOINTMENTS + "/family", vendor.token(), bad).getStatusCode()).as(bad.toString())
                    .isEqualTo(HttpStatus.BAD_REQUEST);
        }
    }

    @Test
    void searchAppointmentListsTheDoctorsOwnByFilter() {
        final String family = family();
        book("ref-" + unique(), family, patient("Ravi Kumar"), patient("Meena Iyer"));

        // The search is filtered by the new family, so rows from other tests do not show up.
        final JsonNode all = call(POST, APPOINTMENTS + "/search", doctorToken, Map.of("limit", 10, "offset", 0,
                "orderBy", "asc", "externalFamilyId", family)).getBody();
        assertThat(all.path("data").findValuesAsText("firstName")).containsExactlyInAnyOrder("Ravi", "Meena");
        assertThat(all.path("recordsTotal").asInt()).isEqualTo(2);
        // Without orderBy the search still lists both.
        assertThat(call(POST, APPOINTMENTS + "/search", doctorToken, Map.of("limit", 10, "offset", 0,
                "externalFamilyId", family)).getBody().path("data").findValuesAsText("firstName")).hasSize(2);
        // MEEN matches Meena despite the difference in case.
        final JsonNode meena = call(POST, APPOINTMENTS + "/search", doctorToken, Map.of("limit", 10, "offset", 0,
                "orderBy", "desc", "externalFamilyId", family, "firstName", "MEEN")).getBody().path("data");
        assertThat(meena.findValuesAsText("lastName")).containsExactly("Iyer");
        // The vendor's own token finds none of them; the search lists only the doctor's
        // appointments.
        assertThat(call(POST, APPOINTMENTS + "/search", vendor.token(), Map.of("limit", 10, "offset", 0,
                "orderBy", "asc", "externalFamilyId", family)).getBody().path("data")).isEmpty();
        // An unknown orderBy value is refused with 400.
        assertThat(call(POST, APPOINTMENTS + "/search", doctorToken, Map.of("limit", 10, "offset", 0,
                "orderBy", "sideways")).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void cancelGroupAppointmentDeactivatesEveryMemberForItsVendorOnly() {
        final String ref = "ref-" + unique();
        book(ref, family(), patient("Ravi Kumar"), patient("Meena Iyer"));

        // The admin may not cancel the vendor's booking.
        assertThat(call(DELETE, APPOINTMENTS + "/family/" + ref, adminToken(), null).getStatusCode())
                .isEqualTo(HttpStatus.FORBIDDEN);
        final ResponseEntity<JsonNode> cancelled = call(DELETE, APPOINTMENTS + "/family/" + ref, vendor.token(), null);
        assertThat(cancelled.getBody().path("message").asText()).isEqualTo("Appointment canceled successfully");
        // Cancelling keeps both rows but marks each inactive.
        assertThat(appointmentRepository.findAllByVendorAppointmentId(ref).get()).hasSize(2)
                .allSatisfy(a -> assertThat(a.getIsActive()).isFalse());
    }
}
