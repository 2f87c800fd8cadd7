/*
 * Exercises the medicines API end to end over HTTP: auto-suggest over the master list, lookup of
 * one master row by id, the search of ordered medicines, and the auto-suggest of ordered names.
 * Tests that need an existing order call ordered() first, which builds one vendor, its client and
 * a two-line order once and keeps them in static fields for the rest of the class. Every other
 * test makes its own vendor and names from suffix(), so rows from other tests never match its
 * queries. Responses are read through data(), which keeps only the "data" node of the reply.
 */
package com.cyralor.onerx.service.resource;

import static com.cyralor.onerx.service.support.MedicineFixtures.clientToken;
import static com.cyralor.onerx.service.support.MedicineFixtures.doctorToken;
import static com.cyralor.onerx.service.support.MedicineFixtures.line;
import static com.cyralor.onerx.service.support.MedicineFixtures.medicine;
import static com.cyralor.onerx.service.support.MedicineFixtures.order;
import static com.cyralor.onerx.service.support.MedicineFixtures.suffix;
import static com.cyralor.onerx.service.support.MedicineFixtures.vendor;
import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

import com.cyralor.onerx.service.support.ApiTestBase;
import com.fasterxml.jackson.databind.JsonNode;

/** MedicineService: auto-suggest and lookup of the master medicine list, and the search of ordered medicines. */
class MedicineServiceTest extends ApiTestBase {

    /**
     * Base path joined to every relative path passed to data().
     */
    private static final String MEDICINES = "/api/1rx/v1/medicines";

    /** A vendor, its client user and one order of two medicines whose names share a unique prefix. */
    private static String vendor;
    private static String client;
    /**
     * "Qx" plus a fresh suffix starts both ordered names, and with "amol" both compositions, so a
     * search by it can only hit this order.
     */
    private static String prefix;
    private static String orderId;
    private static String prescriptionId;

    /**
     * The fields are static because JUnit makes a new instance for each test, so a null vendor is
     * the only sign the order is not built yet; every test that relies on it calls this first, in
     * whatever order the tests run.
     */
    private void ordered() {
        if (vendor == null) {
            vendor = vendor(this, adminToken());
            client = clientToken(this, adminToken(), vendor);
            prefix = "Qx" + suffix();
            orderId = "med-" + suffix();
            // The returned value is the prescription id that the search results are later checked
            // against; the 500mg line has quantity 10 and the 250mg line quantity 2.
            prescriptionId = order(this, client, orderId, List.of(line(prefix + " 500mg Tablet", prefix + "amol (500mg)", 10),
                    line(prefix + " 250mg Syrup", prefix + "amol (250mg)", 2)));
        }
    }

    /**
     * path() returns a missing node rather than null, so a reply without "data" still reads as
     * empty in the assertions.
     */
    private JsonNode data(final HttpMethod method, final String path, final String token, final Object body) {
        return call(method, MEDICINES + path, token, body).getBody().path("data");
    }

    @Test
    void autoSuggestFindsMasterMedicinesByNamePrefixInNameOrder() {
        final String admin = adminToken();
        final String doctor = doctorToken(this, admin, vendor(this, admin));
        // A fresh "Zz" prefix means only the two medicines made below can match the suggest
        // queries.
        final String name = "Zz" + suffix();
        // B is created before A, so getting A first below shows the results are sorted by name,
        // not by creation.
        medicine(this, doctor, name + " B 10mg Tablet", "Bee (10mg)");
        final long a = medicine(this, doctor, name + " A 5mg Tablet", "Ay (5mg)");

        // The query is upper-cased while the stored names are not, so the prefix match must ignore
        // case.
        final JsonNode all = data(HttpMethod.GET, "/auto-suggest?medicineName=" + name.toUpperCase(), admin, null);
        assertThat(all).extracting(n -> n.path("name").asText()).containsExactly(name + " A 5mg Tablet",
                name + " B 10mg Tablet");
        assertThat(all.get(0).path("id").asText()).isEqualTo(String.valueOf(a));
        assertThat(all.get(0).path("composition").asText()).isEqualTo("Ay (5mg)");
        // With both matches sorted as A, B, offset=1 skips A and length=1 keeps one row, leaving
        // only B.
        assertThat(data(HttpMethod.GET, "/auto-suggest?medicineName=" + name + "&length=1&offset=1", admin, null))
                .extracting(n -> n.path("name").asText()).containsExactly(name + " B 10mg Tablet");
    }

    @Test
    void autoSuggestOfAVendorWithItsOwnSearchAsksTheVendorAndClearsTheValues() {
        final String admin = adminToken();
        final String own = vendor(this, admin);
        final String key = suffix();
        // Points this vendor's medicine search at the stub and adds an X-Api-Key header holding
        // the unique key, which later picks this test's call out of those the stub recorded.
        assertThat(call(HttpMethod.PUT, "/api/1rx/v1/vendors/" + own + "/medicine-search-endpoint-config", admin,
                Map.of("endPoint", VENDOR_STUB + "/medicines/search", "headers", Map.of("X-Api-Key", key)))
                .getStatusCode()).isEqualTo(HttpStatus.OK);

        // The client token of the configured vendor sends the search to the vendor instead of the
        // master list; pharmacyOrderId and length ride along.
        final JsonNode data = data(HttpMethod.GET, "/auto-suggest?medicineName=Para&pharmacyOrderId=o-" + key
                + "&length=2", clientToken(this, admin, own), null);
        assertThat(data).extracting(n -> n.path("name").asText()).containsExactly("Paracetamol 500mg Tablet",
                "Paracetamol 650mg Tablet");
        // Vendor rows carry ids starting with "V" and no "value" field, unlike rows that do carry
        // one.
        assertThat(data).allMatch(n -> n.path("id").asText().startsWith("V") && !n.has("value"));
        // The stub records each search with its headers under lower-cased names; exactly one
        // carries this key, and its query shows medicineName sent as searchText and length as a
        // string count.
        assertThat(rest.getForObject(VENDOR_STUB + "/medicines/searches", JsonNode.class))
                .filteredOn(s -> key.equals(s.path("headers").path("x-api-key").asText())).singleElement()
                .satisfies(s -> assertThat(s.path("query").toString())
                        .isEqualTo("{\"searchText\":\"Para\",\"count\":\"2\",\"pharmacyOrderId\":\"o-" + key + "\"}"));
    }

    @Test
    void autoSuggestChecksPagingBeforeAnsweringBlankTextWithNothing() {
        final String admin = adminToken();
        // A name of a single encoded space gets an empty list, not an error.
        assertThat(data(HttpMethod.GET, "/auto-suggest?medicineName=%20", admin, null)).isEmpty();
        // With no name at all, length=0 is still refused, so paging is checked before blank text
        // is answered.
        assertThat(call(HttpMethod.GET, MEDICINES + "/auto-suggest?length=0", admin, null).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void getMedicineReturnsTheMasterRowAndAnUnknownIdIsNotFound() {
        final String admin = adminToken();
        final String name = "Gm" + suffix() + " 40mg Tablet";
        final long id = medicine(this, doctorToken(this, admin, vendor(this, admin)), name, "Gemol (40mg)");

        final JsonNode medicine = data(HttpMethod.GET, "/" + id, admin, null);
        assertThat(medicine.path("id").asLong()).isEqualTo(id);
        assertThat(medicine.path("name").asText()).isEqualTo(name);
        assertThat(medicine.path("composition").asText()).isEqualTo("Gemol (40mg)");
        // No medicine made by these tests has id Long.MAX_VALUE, so it stands for an unknown id.
        assertThat(call(HttpMethod.GET, MEDICINES + "/" + Long.MAX_VALUE, admin, null).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void searchPrescriptionsFindsOrderedMedicinesByExactNameOrByComposition() {
        ordered();
        // Leading and trailing spaces are trimmed, and only the 500mg line matches, so the name
        // must match exactly, not by prefix; the client's vendor comes from its token.
        final JsonNode byName = data(HttpMethod.POST, "/search-prescriptions", client,
                Map.of("medicineName", "  " + prefix + " 500mg Tablet ", "limit", 10, "offset", 0));
        assertThat(byName).singleElement().satisfies(r -> {
            assertThat(r.path("prescriptionId").asText()).isEqualTo(prescriptionId);
            assertThat(r.path("orderId").asText()).isEqualTo(orderId);
            assertThat(r.path("composition").asText()).isEqualTo(prefix + "amol (500mg)");
            assertThat(r.path("quantity").asInt()).isEqualTo(10);
        });
        // The composition text splits the prefix after four characters, so "Qx12 34amol" for a
        // prefix "Qx1234", and still matches both lines; root passes the vendor explicitly.
        final JsonNode byComposition = call(HttpMethod.POST, MEDICINES + "/search-prescriptions", adminToken(),
                Map.of("composition", prefix.substring(0, 4) + " " + prefix.substring(4) + "amol", "vendorId", vendor,
                        "limit", 10, "offset", 0, "orderBy", "DESC")).getBody();
        assertThat(byComposition.path("recordsTotal").asInt()).isEqualTo(2);
        assertThat(byComposition.path("data")).extracting(r -> r.path("medicineName").asText())
                .containsExactlyInAnyOrder(prefix + " 500mg Tablet", prefix + " 250mg Syrup");
    }

    @Test
    void searchPrescriptionsKeepsAVendorToItsOwnOrdersAndRootMustNameOne() {
        ordered();
        final String admin = adminToken();
        final Map<String, Object> others = Map.of("medicineName", prefix + " 500mg Tablet", "vendorId", vendor,
                "limit", 10, "offset", 0);
        // A different vendor's client naming the shared vendor still sees only its own empty
        // orders.
        assertThat(data(HttpMethod.POST, "/search-prescriptions", clientToken(this, admin, vendor(this, admin)),
                others)).isEmpty();
        // Root without a vendorId gets nothing rather than every vendor's rows.
        assertThat(data(HttpMethod.POST, "/search-prescriptions", admin,
                Map.of("medicineName", prefix + " 500mg Tablet", "limit", 10, "offset", 0))).isEmpty();
    }

    @Test
    void searchPrescriptionsChecksPagingOnlyWhenItSearches() {
        final String admin = adminToken();
        // A blank name answers OK even with limit 0, while a real name with limit 0 is refused, so
        // paging is checked only when a search runs.
        assertThat(call(HttpMethod.POST, MEDICINES + "/search-prescriptions", admin,
                Map.of("medicineName", " ", "vendorId", "ROOT", "limit", 0)).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(call(HttpMethod.POST, MEDICINES + "/search-prescriptions", admin,
                Map.of("medicineName", "Any", "vendorId", "ROOT", "limit", 0)).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void orderedMedicineAutoSuggestListsTheNamesTheVendorOrdered() {
        ordered();
        // The lower-cased prefix still matches, and each entry carries the ordered name as both
        // name and value.
        assertThat(data(HttpMethod.GET, "/ordered-medicine-autosuggest?medicineName=" + prefix.toLowerCase(), client,
                null)).extracting(n -> n.path("name").asText() + "=" + n.path("value").asText())
                .containsExactlyInAnyOrder(prefix + " 500mg Tablet=" + prefix + " 500mg Tablet",
                        prefix + " 250mg Syrup=" + prefix + " 250mg Syrup");
    }

    @Test
    void orderedMedicineAutoSuggestTakesTheVendorFromTheParameterAndNeedsACount() {
        ordered();
        final String admin = adminToken();
        final String path = "/ordered-medicine-autosuggest?medicineName=" + prefix;
        // Root without vendorId gets nothing; with the vendor and length=1 it gets one of the two
        // names; length=0 is refused.
        assertThat(data(HttpMethod.GET, path, admin, null)).isEmpty();
        assertThat(data(HttpMethod.GET, path + "&vendorId=" + vendor + "&length=1", admin, null)).hasSize(1);
        assertThat(call(HttpMethod.GET, MEDICINES + path + "&length=0", admin, null).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
    }
}
