/*
 * Drives the tests endpoint over HTTP. An admin adds procedure names that are then suggested back
 * by search text, and a vendor given its own search endpoint answers its doctors' suggestions from
 * that endpoint.
 */
package com.cyralor.onerx.service.resource;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.cyralor.onerx.service.support.VendorFixtures;
import com.fasterxml.jackson.databind.JsonNode;

class ProcedureServiceTest extends VendorFixtures {

    private static final String TESTS = "/api/1rx/v1/tests";

    @Test
    void proceduresAreAddedAndSuggestedFromTheLocalList() {
        final String admin = adminToken();
        // The unique prefix keeps these names apart from other tests' names, so the suggestion
        // list holds only the two added here, in the asserted order.
        final String n = "P" + unique();
        call(HttpMethod.POST, TESTS, admin, Map.of("testName", n + " ECG"));
        call(HttpMethod.POST, TESTS, admin, Map.of("testName", n + " Echo"));

        assertThat(suggest(admin, TESTS, n)).containsExactly(n + " ECG", n + " Echo");
        assertThat(call(HttpMethod.POST, TESTS, admin, Map.of("testName", "")).getStatusCodeValue()).isEqualTo(400);
    }

    @Test
    void aVendorsOwnProcedureSearchAnswersItsDoctors() {
        final String admin = adminToken();
        final String vendor = newVendor(admin);
        final String doctor = newDoctorToken(admin, vendor);
        // After this the vendor's doctors are answered from VENDOR_STUB + "/procedures", so the
        // labels and values asserted below come from that endpoint.
        call(HttpMethod.PUT, VENDORS + vendor + "/procedure-search-endpoint-config", admin,
                Map.of("endPoint", VENDOR_STUB + "/procedures"));

        final JsonNode found = call(HttpMethod.GET, TESTS + "/auto-suggest?searchText=blood&length=5", doctor, null)
                .getBody().path("data");
        assertThat(found.findValuesAsText("label")).containsExactly("Blood sugar fasting", "Blood sugar random");
        assertThat(found.findValuesAsText("value")).containsExactly("VP100", "VP101");
        // An empty search text yields no suggestions at all, not every entry.
        assertThat(suggest(doctor, TESTS, "")).isEmpty();
    }
}
