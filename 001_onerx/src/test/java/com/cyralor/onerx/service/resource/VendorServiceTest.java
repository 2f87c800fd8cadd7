/*
 * Drives the vendor endpoints over HTTP as the admin and reads back what each call stored. Every
 * test starts from its own vendor, made in setUp. Writes go through PUT, POST or DELETE, and a GET
 * or a search then shows the stored state. The tests also check the refusals: 400 for blank or
 * missing input, 403 for a deactivated vendor or another vendor's doctor, and 404 for ids that do
 * not exist. send covers the common case of the admin acting on this test's vendor. The direct
 * call is used where another vendor or token is involved, or where the status code matters.
 */
package com.cyralor.onerx.service.resource;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

import com.cyralor.onerx.service.support.VendorFixtures;
import com.fasterxml.jackson.databind.JsonNode;

class VendorServiceTest extends VendorFixtures {

    /**
     * Used only by the preventive measures test, to write rows straight into the test database.
     */
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Renewed before every test, so a test never sees the token or vendor of another.
     */
    private String admin;
    private String vendor;

    /**
     * The order matters: the admin token must exist before newVendor can use it.
     */
    @BeforeEach
    void setUp() {
        admin = adminToken();
        vendor = newVendor(admin);
    }

    /**
     * Appends path to this test's vendor, so "" addresses the vendor itself and "/logo" one of its
     * sub-resources. Only the body is returned and the status goes unchecked, so tests that assert
     * a status use call instead.
     */
    private JsonNode send(final HttpMethod method, final String path, final Object body) {
        return call(method, VENDORS + vendor + path, admin, body).getBody();
    }

    /**
     * The id of a vendor added without one is expected to come from its name. For example, "copy
     * 1a2b3c4d" becomes "Copy1a2b3c4d": the first word is capitalised and the spaces are dropped.
     */
    @Test
    void addVendorCopiesTheReferenceVendorsPropertiesAndDerivesAMissingId() {
        send(HttpMethod.PUT, "/properties", Map.of("properties", List.of(Map.of("propertyName", "theme",
                "propertyValue", "dark"), Map.of("propertyName", "lang", "propertyValue", "en"))));
        final String name = "copy " + unique();
        final JsonNode added = call(HttpMethod.POST, VENDORS, admin, Map.of("name", name, "referenceVendor", vendor))
                .getBody();

        // The add answers with only the new vendor's id as its data.
        final String id = added.path("data").asText();
        assertThat(id).isEqualTo(name.replace("copy", "Copy").replace(" ", ""));
        // Both properties set on the reference vendor above must have been copied to the new one.
        assertThat(call(HttpMethod.GET, VENDORS + id + "/properties", admin, null).getBody().path("data"))
                .hasSize(2);
        // Adding with the id that was just derived is refused as a duplicate, and so is a name
        // made only of a space.
        assertThat(call(HttpMethod.POST, VENDORS, admin, Map.of("vendorId", id, "name", "again")).getStatusCodeValue())
                .isEqualTo(400);
        assertThat(call(HttpMethod.POST, VENDORS, admin, Map.of("name", " ")).getStatusCodeValue()).isEqualTo(400);
    }

    @Test
    void getVendorDetailsAndUnknownVendor() {
        // The fixture's vendor is expected to be named "Vendor " followed by its id.
        assertThat(send(HttpMethod.GET, "", null).path("data").path("name").asText()).isEqualTo("Vendor " + vendor);
        // The random suffix makes sure no vendor has this id.
        assertThat(call(HttpMethod.GET, VENDORS + "nobody" + unique(), admin, null).getStatusCodeValue())
                .isEqualTo(404);
    }

    /**
     * The second vendor exists so that each search has something to exclude.
     */
    @Test
    void searchVendorsByNameAndPage() {
        final String other = newVendor(admin);
        // substring(3) cuts off the first three characters of the id. The name filter therefore
        // matches on a fragment, yet it must find only this vendor.
        final JsonNode found = call(HttpMethod.POST, VENDORS + "search", admin, Map.of("limit", 10, "offset", 0,
                "name", vendor.substring(3))).getBody();
        assertThat(found.path("data").findValuesAsText("id")).containsExactly(vendor);
        assertThat(call(HttpMethod.POST, VENDORS + "search", admin, Map.of("limit", 10, "offset", 0, "id", other))
                .getBody().path("recordsTotal").asInt()).isEqualTo(1);
        // A zero page size is refused.
        assertThat(call(HttpMethod.POST, VENDORS + "search", admin, Map.of("limit", 0, "offset", 0))
                .getStatusCodeValue()).isEqualTo(400);
    }

    @Test
    void updateVendorDetails() {
        // The name is sent again because an update with an empty name is refused, as the last
        // assertion shows.
        send(HttpMethod.PUT, "", Map.of("name", "Renamed", "maxHoldTimeMillis", 1000, "allowRxReassign", true));

        final JsonNode details = send(HttpMethod.GET, "", null).path("data");
        assertThat(details.path("name").asText()).isEqualTo("Renamed");
        assertThat(details.path("maxHoldTimeMillis").asInt()).isEqualTo(1000);
        assertThat(details.path("allowRxReassign").asBoolean()).isTrue();
        assertThat(call(HttpMethod.PUT, VENDORS + vendor, admin, Map.of("name", "")).getStatusCodeValue())
                .isEqualTo(400);
    }

    /**
     * The deactivate call answers with the new active state, false here. After it, even the admin
     * gets 403 on the vendor's details, while the search still lists the vendor with status "0".
     */
    @Test
    void deactivatedVendorIsForbiddenUntilActivatedAgain() {
        assertThat(send(HttpMethod.PUT, "/activate?active=false", null).path("data").asBoolean()).isFalse();
        assertThat(call(HttpMethod.GET, VENDORS + vendor, admin, null).getStatusCodeValue()).isEqualTo(403);
        assertThat(searchedStatus()).isEqualTo("0");

        // With no active parameter the call turns the vendor back on.
        send(HttpMethod.PUT, "/activate", null);
        assertThat(call(HttpMethod.GET, VENDORS + vendor, admin, null).getStatusCodeValue()).isEqualTo(200);
        assertThat(searchedStatus()).isEqualTo("1");
        assertThat(call(HttpMethod.PUT, VENDORS + "nobody" + unique() + "/activate", admin, null)
                .getStatusCodeValue()).isEqualTo(404);
    }

    /**
     * Filters the search by id, so the first hit is this vendor. The status is compared as text,
     * "0" or "1".
     */
    private String searchedStatus() {
        return call(HttpMethod.POST, VENDORS + "search", admin, Map.of("limit", 10, "offset", 0, "id", vendor))
                .getBody().path("data").path(0).path("status").asText();
    }

    @Test
    void sipConfigNeedsACallerIdWhenEnabled() {
        // The list of caller ids comes back joined by commas with no spaces, and the gateway name
        // comes back trimmed.
        send(HttpMethod.PUT, "/sip-config", Map.of("sipCallingEnabled", true, "sipCallingCallerIds",
                List.of("100", "200"), "sipGatewayName", " gw1 "));

        final JsonNode details = send(HttpMethod.GET, "", null).path("data");
        assertThat(details.path("sipCallingCallerIds").asText()).isEqualTo("100,200");
        assertThat(details.path("sipGatewayName").asText()).isEqualTo("gw1");
        // When calling is enabled, an empty caller id list is refused.
        assertThat(call(HttpMethod.PUT, VENDORS + vendor + "/sip-config", admin, Map.of("sipCallingEnabled", true,
                "sipCallingCallerIds", List.of())).getStatusCodeValue()).isEqualTo(400);
    }

    @Test
    void authServerConfigOfAnUnknownVendorIsNotFound() {
        final Map<String, String> config = Map.of("authUrl", VENDOR_STUB + "/oauth/token");
        // A successful save answers with true as its data.
        assertThat(send(HttpMethod.PUT, "/auth-server-config", config).path("data").asBoolean()).isTrue();
        assertThat(call(HttpMethod.PUT, VENDORS + "nobody" + unique() + "/auth-server-config", admin, config)
                .getStatusCodeValue()).isEqualTo(404);
    }

    @Test
    void webhookConfigIsSavedAndReadWithItsSecret() {
        // Two auth headers are sent to check that the whole map is stored.
        send(HttpMethod.PUT, "/webhook-config", Map.of("webhookUrlForPrescriptionEnd", VENDOR_STUB + "/webhooks/end",
                "fileUpload", true, "authHeaders", Map.of("X-A", "1", "X-B", "2")));

        final JsonNode webhook = send(HttpMethod.GET, "/webhook-config", null).path("data");
        assertThat(webhook.path("webhookUrlForPrescriptionEnd").asText()).endsWith("/webhooks/end");
        assertThat(webhook.path("authHeaders").size()).isEqualTo(2);
        // The service makes a secret of 64 characters for the vendor, and it is read back with the
        // config.
        assertThat(webhook.path("secret").asText()).hasSize(64);
        // A PUT without a body is refused.
        assertThat(call(HttpMethod.PUT, VENDORS + vendor + "/webhook-config", admin, null).getStatusCodeValue())
                .isEqualTo(400);
        assertThat(call(HttpMethod.GET, VENDORS + "nobody" + unique() + "/webhook-config", admin, null)
                .getStatusCodeValue()).isEqualTo(404);
    }

    @Test
    void callConfigsAreReplacedAsAWholeAndOnlyVoitekkKeepsAGateway() {
        // The first entry sends no gateway and the second sends "gw".
        send(HttpMethod.PUT, "/call-configs", Map.of("callConfigs", List.of(
                Map.of("callingPartner", "VOITEKK", "callerIds", List.of("8000000001", "8000000002"), "primary", true),
                Map.of("callingPartner", "KNOWLARITY", "callerId", "8000000003", "gatewayName", "gw"))));
        final JsonNode configs = send(HttpMethod.GET, "/call-configs", null).path("data").path("callConfigs");
        // The first entry gets "defaultGateway" filled in. The second entry's gateway is dropped
        // and reads back as a JSON null, which findValuesAsText renders as "null".
        assertThat(configs.findValuesAsText("gatewayName")).containsExactly("defaultGateway", "null");

        // A second PUT with one entry leaves only that entry, so the list is replaced, not merged.
        send(HttpMethod.PUT, "/call-configs", Map.of("callConfigs", List.of(Map.of("callingPartner", "MSG91"))));
        assertThat(send(HttpMethod.GET, "/call-configs", null).path("data").path("callConfigs")
                .findValuesAsText("callingPartner")).containsExactly("MSG91");
    }

    @Test
    void propertiesAreReplacedAndBlankNamesSkipped() {
        // The third entry has an empty name and is expected to be dropped without an error.
        send(HttpMethod.PUT, "/properties", Map.of("properties", List.of(Map.of("propertyName", "a", "propertyValue",
                "1"), Map.of("propertyName", "b", "propertyValue", "2"), Map.of("propertyName", "", "propertyValue",
                "3"))));
        assertThat(send(HttpMethod.GET, "/properties", null).path("data").findValuesAsText("propertyName"))
                .containsExactlyInAnyOrder("a", "b");

        // Sending only b removes a and overwrites b's value.
        send(HttpMethod.PUT, "/properties", Map.of("properties", List.of(Map.of("propertyName", "b",
                "propertyValue", "9"))));
        final JsonNode properties = send(HttpMethod.GET, "/properties", null).path("data");
        assertThat(properties).hasSize(1);
        assertThat(properties.get(0).path("propertyValue").asText()).isEqualTo("9");
    }

    @Test
    void logoIsStoredInS3AndDeleted() {
        // Each logo upload answers with the URL of the stored file.
        final String first = upload(VENDORS + vendor + "/logo", admin, "a.png").getBody().path("data").asText();
        final String second = upload(VENDORS + vendor + "/logo", admin, "b.png").getBody().path("data").asText();
        // The replaced logo's URL no longer answers, so an upload removes the previous file.
        assertThat(statusOf(first)).isEqualTo(404);
        assertThat(statusOf(second)).isEqualTo(200);
        assertThat(send(HttpMethod.GET, "", null).path("data").path("logoUrl").asText()).isEqualTo(second);

        send(HttpMethod.DELETE, "/logo", null);
        assertThat(statusOf(second)).isEqualTo(404);
        assertThat(upload(VENDORS + "nobody" + unique() + "/logo", admin, "a.png").getStatusCodeValue())
                .isEqualTo(404);
    }

    /**
     * The prescription logo gets the same URL on every upload, unlike the vendor logo.
     */
    @Test
    void prescriptionLogoKeepsItsNameAndIsDeleted() {
        final String first = upload(VENDORS + vendor + "/prescription-logo", admin, "a.png").getBody().path("data")
                .asText();
        assertThat(upload(VENDORS + vendor + "/prescription-logo", admin, "b.png").getBody().path("data").asText())
                .isEqualTo(first);
        send(HttpMethod.DELETE, "/prescription-logo", null);
        assertThat(statusOf(first)).isEqualTo(404);
    }

    @Test
    void videoBackgroundTakesOnlyPngOrJpg() {
        final ResponseEntity<JsonNode> gif = upload(VENDORS + vendor + "/vc-background-image", admin, "a.gif");
        assertThat(gif.getStatusCodeValue()).isEqualTo(400);

        // The upper-case extension is accepted, so the check on png or jpg ignores case.
        final String url = upload(VENDORS + vendor + "/vc-background-image", admin, "a.JPG").getBody().path("data")
                .asText();
        assertThat(statusOf(url)).isEqualTo(200);
        send(HttpMethod.DELETE, "/vc-background-image", null);
        assertThat(statusOf(url)).isEqualTo(404);
    }

    @Test
    void apiKeyAndSecretAreRegenerated() {
        // Each call issues a new key, prefixed with the vendor id and an underscore.
        final String key = send(HttpMethod.POST, "/api-key", null).path("data").asText();
        assertThat(key).startsWith(vendor + "_").isNotEqualTo(send(HttpMethod.POST, "/api-key", null)
                .path("data").asText());

        // The new secret is the same one the webhook config shows.
        final String secret = send(HttpMethod.POST, "/secret", null).path("data").asText();
        assertThat(secret).hasSize(64);
        assertThat(send(HttpMethod.GET, "/webhook-config", null).path("data").path("secret").asText())
                .isEqualTo(secret);
        assertThat(call(HttpMethod.POST, VENDORS + "nobody" + unique() + "/api-key", admin, null)
                .getStatusCodeValue()).isEqualTo(404);
    }

    @Test
    void searchEndpointConfigsNeedAnEndpoint() {
        // The medicine endpoint gets two headers and the procedure endpoint none. Both are read
        // back from the vendor details, not from separate endpoints.
        send(HttpMethod.PUT, "/medicine-search-endpoint-config", Map.of("endPoint", VENDOR_STUB + "/medicines",
                "headers", Map.of("X-A", "1", "X-B", "2")));
        send(HttpMethod.PUT, "/procedure-search-endpoint-config", Map.of("endPoint", VENDOR_STUB + "/procedures"));

        final JsonNode details = send(HttpMethod.GET, "", null).path("data");
        assertThat(details.path("vendorMedicineSearchEndpointConfig").path("headers").size()).isEqualTo(2);
        assertThat(details.path("vendorProcedureSearchEndpointConfig").path("endPoint").asText())
                .endsWith("/procedures");
        // An empty endpoint is refused.
        assertThat(call(HttpMethod.PUT, VENDORS + vendor + "/medicine-search-endpoint-config", admin,
                Map.of("endPoint", "")).getStatusCodeValue()).isEqualTo(400);
    }

    @Test
    void preventiveMeasuresAreThoseWhoseAgeRangeCoversTheAsked() {
        // A unique order id keeps repeated runs from clashing.
        final String order = "po" + unique();
        // A unique phone: an order reuses the vendor's patient of the same name and phone, gender and all.
        final String rx = call(HttpMethod.POST, "/api/1rx/v1/orders", admin, Map.of("pharmacyOrderId", order, "type",
                "PRE_ORDER", "customer", Map.of("name", "Pat Ient", "phone", "9" + unique()), "patients",
                List.of(Map.of("name", "Pat Ient", "gender", "FEMALE", "age", 40)), "medicines",
                List.of(Map.of("name", "Paracetamol")))).getBody().path("data").path("myrxPrescriptionReferenceId")
                .asText();
        // The order's prescription shows which patient the order created or reused.
        final String patient = call(HttpMethod.GET, "/api/1rx/v1/prescriptions/" + rx, admin, null).getBody()
                .path("patientId").asText();
        // No API adds preventive care measures: they are rows of the vendor's set-up.
        jdbc.update("insert into vendor_preventive_care (vendor_id, gender, min_age, max_age, category, name) values"
                + " (?, 'FEMALE', 30, 50, 'Screening', 'Mammogram'), (?, 'FEMALE', 18, 60, 'Lab', 'Lipid profile'),"
                + " (?, 'MALE', 30, 50, 'Screening', 'PSA')", vendor, vendor, vendor);

        // Each query appends its own numbers after minAge=.
        final String path = "/patients/" + patient + "/preventive-measures?minAge=";
        // The asked range is 35 to 45. The 30 to 50 and 18 to 60 rows cover it; the third row is
        // for another gender, so it is left out. The two names are expected in this order.
        assertThat(send(HttpMethod.GET, path + "35&maxAge=45", null).path("data").findValuesAsText("name"))
                .containsExactly("Lipid profile", "Mammogram");
        // With 25 as the lower bound, the row starting at 30 no longer covers the range.
        assertThat(send(HttpMethod.GET, path + "25&maxAge=45", null).path("data").findValuesAsText("name"))
                .containsExactly("Lipid profile");
        // An unknown patient yields an empty list, not a 404.
        assertThat(send(HttpMethod.GET, "/patients/nobody/preventive-measures?minAge=35&maxAge=45", null)
                .path("data")).isEmpty();
    }

    @Test
    void readsAndKeysOfAnotherVendorAreForbidden() {
        // A signed-in doctor of a fresh vendor, who has no claim on this test's vendor.
        final String doctor = newDoctorToken(admin, newVendor(admin));
        for (final String path : List.of("", "/webhook-config", "/properties", "/call-configs")) {
            // as(path) labels a failure with the path that let the doctor through.
            assertThat(call(HttpMethod.GET, VENDORS + vendor + path, doctor, null).getStatusCodeValue())
                    .as(path).isEqualTo(403);
        }
        // Issuing keys and changing configs are refused to this doctor as well as reading.
        assertThat(call(HttpMethod.POST, VENDORS + vendor + "/api-key", doctor, null).getStatusCodeValue())
                .isEqualTo(403);
        assertThat(call(HttpMethod.PUT, VENDORS + vendor + "/procedure-search-endpoint-config", doctor,
                Map.of("endPoint", "http://x")).getStatusCodeValue()).isEqualTo(403);
    }
}
