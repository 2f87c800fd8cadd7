/*
 * Tests a doctor's own prescription configuration through its REST paths. Before each test, a
 * fresh doctor of a fresh vendor is created and its token is used. status and uploaded wrap calls
 * under the configuration path. config reads the result back through the doctor API after looking
 * up the caller's id. Covered are the template file and its switch, template type, print flags,
 * margins, vitals, header, footer and signature images, per-doctor quick references with paged
 * search, and refusals.
 */
package com.cyralor.onerx.service.resource;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.cyralor.onerx.service.support.VendorFixtures;
import com.fasterxml.jackson.databind.JsonNode;

class DoctorPrescriptionConfigServiceTest extends VendorFixtures {

    private static final String CONFIG = "/api/1rx/v1/doctors/prescription-configuration";

    private String admin;
    private String doctor;

    @BeforeEach
    void setUp() {
        admin = adminToken();
        doctor = newDoctorToken(admin, newVendor(admin));
    }

    private int status(final HttpMethod method, final String path, final Object body) {
        return call(method, CONFIG + path, doctor, body).getStatusCodeValue();
    }

    private String uploaded(final String path) {
        // Uploads a file named a.png and returns the stored URL found in data.
        return upload(CONFIG + path, doctor, "a.png").getBody().path("data").asText();
    }

    /** The caller's prescription configuration as the doctor API shows it. */
    private JsonNode config() {
        // The users endpoint returns the caller's own record, and its id then opens the doctor
        // view.
        final String id = call(HttpMethod.GET, "/api/1rx/v1/users", doctor, null).getBody().path("data").path("id")
                .asText();
        return call(HttpMethod.GET, "/api/1rx/v1/doctors/" + id, doctor, null).getBody().path("data")
                .path("prescriptionConfig");
    }

    @Test
    void templateIsUploadedUnderOneNameSwitchedOnAndDeleted() {
        status(HttpMethod.PUT, "/template-type", Map.of("prescriptionVisualTemplate", "CLASSIC"));
        final String url = uploaded("/template");
        // A template type, which other doctors may share, names no file.
        assertThat(url).doesNotContain("CLASSIC");
        // A second upload returns the same URL, so each doctor's template lives under one name and
        // is replaced, not added.
        assertThat(uploaded("/template")).isEqualTo(url);
        assertThat(statusOf(url)).isEqualTo(200);
        status(HttpMethod.PUT, "/use-template", Map.of("useTemplate", true));
        assertThat(config().path("useTemplate").asBoolean()).isTrue();

        assertThat(status(HttpMethod.DELETE, "/template", null)).isEqualTo(200);
        // Deleting removes the file itself, so its URL now answers 404.
        assertThat(statusOf(url)).isEqualTo(404);
        // A use-template request without a body is refused.
        assertThat(status(HttpMethod.PUT, "/use-template", null)).isEqualTo(400);
    }

    @Test
    void templateTypeMustBeGiven() {
        assertThat(status(HttpMethod.PUT, "/template-type", Map.of("prescriptionVisualTemplate", "CLASSIC")))
                .isEqualTo(200);
        // A blank template type counts as not given.
        assertThat(status(HttpMethod.PUT, "/template-type", Map.of("prescriptionVisualTemplate", " ")))
                .isEqualTo(400);
    }

    @Test
    void printConfigMarginsAndVitalsAreSaved() {
        status(HttpMethod.PUT, "/print-config", Map.of("printSymptoms", true, "printDiagnosis", true,
                "printAdvise", false, "printInvestigation", true));
        status(HttpMethod.PUT, "/margin", Map.of("marginTop", 10, "marginBottom", 20, "marginLeft", 5,
                "marginRight", 6));
        status(HttpMethod.PUT, "/vital-config", Map.of("printVital", true));

        final JsonNode config = config();
        // asBoolean defaults to true here, so a missing printAdvise would fail and only a stored
        // false passes.
        assertThat(config.path("printAdvise").asBoolean(true)).isFalse();
        assertThat(config.path("printInvestigation").asBoolean()).isTrue();
        assertThat(config.path("marginBottom").asInt()).isEqualTo(20);
        assertThat(config.path("printVital").asBoolean()).isTrue();
    }

    @Test
    void headerFooterAndSignatureAreUploadedAndDeleted() {
        // Each image kind is uploaded under its own path segment, fetched, deleted and then
        // checked as gone.
        for (final String part : List.of("/header", "/footer", "/signature")) {
            final String url = uploaded(part);
            assertThat(url).as(part).contains("/doctor/prescription" + part + "/");
            assertThat(statusOf(url)).as(part).isEqualTo(200);
            assertThat(status(HttpMethod.DELETE, part, null)).isEqualTo(200);
            assertThat(statusOf(url)).as(part).isEqualTo(404);
        }
        // An upload with an empty file name is refused.
        assertThat(upload(CONFIG + "/header", doctor, "").getStatusCodeValue()).isEqualTo(400);
    }

    @Test
    void quickReferencesAreAddedSearchedAndDeletedForTheDoctorOnly() {
        final String other = newDoctorToken(admin, newVendor(admin));
        // Maps each quick-reference kind to the field its items carry, because the field name
        // differs per kind.
        final Map<String, String> fields = Map.of("advises", "advise", "diagnosis", "diagnosisName",
                "investigations", "investigation", "procedures", "testName", "symptoms", "symptomName",
                "medicines", "medicineName");
        fields.forEach((kind, field) -> {
            final String path = CONFIG + "/" + kind;
            final int id = call(HttpMethod.POST, path, doctor, Map.of(field, "First")).getBody().path("data")
                    .path("id").asInt();
            call(HttpMethod.POST, path, doctor, Map.of(field, "Second"));
            // A blank value is refused for every kind.
            assertThat(call(HttpMethod.POST, path, doctor, Map.of(field, " ")).getStatusCodeValue()).as(kind)
                    .isEqualTo(400);

            // Another doctor's delete of this item leaves it in place, as the next search shows.
            call(HttpMethod.DELETE, path + "/" + id, other, null);
            assertThat(search(path, doctor, "", field)).as(kind).containsExactly("First", "Second");
            call(HttpMethod.DELETE, path + "/" + id, doctor, null);
            // The lowercase text sec finds Second, and First is gone after its owner deleted it.
            assertThat(search(path, doctor, "sec", field)).as(kind).containsExactly("Second");
            // The other doctor added nothing, so their list is empty.
            assertThat(search(path, other, "", field)).as(kind).isEmpty();
        });
    }

    private List<String> search(final String path, final String token, final String text, final String field) {
        // Searches the first page of at most 10 items and returns the named field of each hit.
        return call(HttpMethod.POST, path + "/search", token, Map.of("limit", 10, "offset", 0, "searchText", text))
                .getBody().path("data").findValuesAsText(field);
    }

    @Test
    void onlyADoctorHasAConfigurationAndSearchesArePaged() {
        // An admin has no configuration and gets 403.
        assertThat(call(HttpMethod.PUT, CONFIG + "/margin", admin, Map.of("marginTop", 1)).getStatusCodeValue())
                .isEqualTo(403);
        // A zero limit and an unknown orderBy value are both refused.
        assertThat(status(HttpMethod.POST, "/advises/search", Map.of("limit", 0, "offset", 0))).isEqualTo(400);
        assertThat(status(HttpMethod.POST, "/medicines/search", Map.of("limit", 5, "offset", 0, "orderBy", "up")))
                .isEqualTo(400);
    }
}
