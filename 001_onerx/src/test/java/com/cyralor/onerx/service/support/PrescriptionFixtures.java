/*
 * Base class for the prescription tests. vendorId() sets up one vendor per run on first use and
 * keeps it in static fields shared by every subclass; vendorToken() returns the token of that
 * vendor's admin user. doctor() adds a doctor to the vendor, order() places an order with the
 * vendor token, and accepted() and approved() take a new order through the doctor's acceptance and
 * then save-and-sync. calls() polls until a call record matches, and webhooks() reads what
 * VENDOR_STUB has received for one prescription.
 */
package com.cyralor.onerx.service.support;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Prescriptions as they come into being: a vendor of their own (a dedicated doctor pool, Knowlarity calls, order
 * webhooks to the vendor stand-in, Rx validation and call-me-later on), created once per run through the API by the
 * seeded admin, its admin user, doctors, and orders whose prescriptions the doctors accept.
 */
public abstract class PrescriptionFixtures extends ApiTestBase {

    protected static final String API = "/api/1rx/v1/prescriptions/";
    /**
     * Set only after every setup step has succeeded. If a step fails part way, it stays null and
     * the next vendorId() call builds a new vendor.
     */
    private static String vendorId;
    /**
     * Set by the same setup, just before vendorId.
     */
    private static String vendorToken;

    protected record Doctor(String id, String token) {
    }

    protected static String unique() {
        // A random value below 2^40 written in base 36, so at most eight characters of 0-9 and
        // a-z.
        return Long.toString(ThreadLocalRandom.current().nextLong(1L << 40), 36);
    }

    private static String phone() {
        // 100000000 plus 0 to 899999998, giving ten digits that start with 9.
        return "9" + (100000000 + ThreadLocalRandom.current().nextInt(899999999));
    }

    protected String vendorId() {
        if (vendorId == null) {
            final String admin = adminToken();
            // The body is raw JSON text. The "Rx ..." name is used only when creating the vendor,
            // because the PUT below renames it to its id.
            final String id = call(HttpMethod.POST, "/api/1rx/v1/vendors", admin,
                    "{\"name\":\"Rx " + unique() + "\"}").getBody().path("data").asText();
            final String base = "/api/1rx/v1/vendors/" + id;
            // Sets the vendor's name to its id, turns on the dedicated doctor pool and
            // reassignment, and sets the hold threshold to 3.
            call(HttpMethod.PUT, base, admin, """
                    {"name":"%s","hasDedicatedDoctorPool":true,"allowRxReassign":true,"holdCountThreshold":3}"""
                    .formatted(id));
            // Configures a single calling partner with a fixed caller id.
            call(HttpMethod.PUT, base + "/call-configs", admin,
                    "{\"callConfigs\":[{\"callingPartner\":\"KNOWLARITY\",\"callerId\":\"8000000012\"}]}");
            // %1$s and %2$s reuse VENDOR_STUB and the id: order webhooks go to /webhooks/<id> and
            // status webhooks to /webhooks/<id>-status.
            call(HttpMethod.PUT, base + "/webhook-config", admin, """
                    {"orderFlowEnabled":true,"orderWebhookEndpoint":"%1$s/webhooks/%2$s",
                     "orderStatusWebhookEndpoint":"%1$s/webhooks/%2$s-status"}""".formatted(VENDOR_STUB, id));
            // The property names and values are sent exactly as written.
            call(HttpMethod.PUT, base + "/properties", admin, """
                    {"properties":[{"propertyName":"allow.rx.valdation","propertyValue":"true"},
                     {"propertyName":"allow.call.me.later","propertyValue":"true"}]}""");
            final String email = "rxv" + unique() + "@example.com";
            // The vendor's admin user, created with the seeded admin's token. Its login token
            // places orders and reads prescriptions.
            call(HttpMethod.POST, "/api/1rx/v1/users", admin, """
                    {"name":"Rx Admin","email":"%s","mobile":"%s","roleName":"ONE_RX_ADMIN","vendorId":"%s",
                     "password":"Vendor@12345","confirmPassword":"Vendor@12345"}""".formatted(email, phone(), id));
            vendorToken = login(email, "Vendor@12345");
            vendorId = id;
        }
        return vendorId;
    }

    protected String vendorToken() {
        // Called only for its effect: it makes sure setup has run and vendorToken is set.
        vendorId();
        return vendorToken;
    }

    protected Doctor doctor() {
        final String email = "rxd" + unique() + "@example.com";
        // The admin creates the doctor under the shared vendor, with a fresh registration number
        // each time. The login below uses the password a new doctor is given.
        final String id = call(HttpMethod.POST, "/api/1rx/v1/doctors", adminToken(), """
                {"firstName":"Asha","lastName":"Rao","email":"%s","phone":"%s","speciality":"General",
                 "gender":"F","education":"MBBS","registrationNumber":"REG-%s","vendorId":"%s"}"""
                .formatted(email, phone(), unique(), vendorId())).getBody().path("data").path("doctorId").asText();
        return new Doctor(id, login(email, "Changeit@123"));
    }

    /** An order of two medicines (or of the type given, with the documents given); its prescription's id. */
    protected String order(final String type, final String... documentLinks) {
        final String mobile = phone();
        // Builds the JSON array text by hand: no links gives [], and links a and b give ["a","b"].
        final String links = documentLinks.length == 0 ? "[]" : "[\"" + String.join("\",\"", documentLinks) + "\"]";
        // The customer and the patient share the same mobile number.
        final JsonNode body = call(HttpMethod.POST, "/api/1rx/v1/orders", vendorToken(), """
                {"pharmacyOrderId":"rx-%s","type":"%s","customer":{"name":"Kiran Das","phone":"%s"},
                 "patients":[{"name":"Kiran Das","phone":"%s","age":52,"gender":"M"}],"documentLinks":%s,
                 "medicines":[{"name":"Paracetamol 500mg","quantity":10,"days":5},
                              {"name":"Cetirizine 10mg","quantity":5,"days":3}]}"""
                .formatted(unique(), type, mobile, mobile, links)).getBody();
        return body.path("data").path("myrxPrescriptionReferenceId").asText();
    }

    protected String order() {
        return order("POST_ORDER");
    }

    /** A new order's prescription, accepted by the doctor, who is put through to the patient. */
    protected String accepted(final Doctor doctor) {
        final String rxId = order();
        // Accepting also starts the call to the patient; the test fails unless data.success is
        // true.
        assertThat(call(HttpMethod.PUT, API + rxId + "/accept-rx-initiate-call", doctor.token(), null).getBody()
                .path("data").path("success").asBoolean()).isTrue();
        return rxId;
    }

    protected JsonNode rx(final String rxId) {
        // Always read with the vendor's token, whoever calls it.
        return call(HttpMethod.GET, API + rxId, vendorToken(), null).getBody();
    }

    /** The prescription as the doctor's page sends it back: its medicines dosed for the given days. */
    protected ObjectNode written(final String rxId, final int days) {
        // Edits the GET answer in place into the body that save-and-sync takes. The vitals are
        // replaced with a pulse, and each medicine gets dosage, frequency, preference and the
        // given days. One diagnosis is appended; withArray creates the array if it is missing.
        final ObjectNode body = (ObjectNode) rx(rxId);
        body.putObject("vitals").put("pulse", 80);
        for (final JsonNode medicine : body.path("medicines")) {
            ((ObjectNode) medicine).put("dosage", "1-0-1").put("frequency", "d").put("preference", "am")
                    .put("days", days);
        }
        ((ArrayNode) body.withArray("diagnosis")).addObject().put("diagnosisName", "Pharyngitis");
        return body;
    }

    protected String approved(final Doctor doctor) {
        final String rxId = accepted(doctor);
        // Written for 5 days; the answer's status must be Approved.
        assertThat(call(HttpMethod.POST, API + "save-and-sync", doctor.token(), written(rxId, 5)).getBody()
                .path("status").asText()).isEqualTo("Approved");
        return rxId;
    }

    /** The calls of the prescription, once one of them matches (the partner reports a call's end ~2 s later). */
    protected JsonNode calls(final String rxId, final Predicate<JsonNode> until) throws InterruptedException {
        JsonNode calls = null;
        // Reads up to 40 times, 250 ms apart (about 10 s), and returns as soon as any call
        // matches. Otherwise it returns the last list read, which may have no match or be empty.
        for (int i = 0; i < 40; i++) {
            calls = call(HttpMethod.GET, API + rxId + "/call", vendorToken(), null).getBody().path("data");
            for (final JsonNode call : calls) {
                if (until.test(call)) {
                    return calls;
                }
            }
            Thread.sleep(250);
        }
        return calls;
    }

    /** What the vendor stand-in received on its webhook of that kind for the order of the prescription. */
    protected List<JsonNode> webhooks(final String kind, final String rxId) {
        // Reads once without waiting. A plain RestTemplate throws on an error status.
        final JsonNode all = new RestTemplate().getForObject(VENDOR_STUB + "/webhooks?kind=" + kind, JsonNode.class);
        final List<JsonNode> found = new java.util.ArrayList<>();
        all.forEach(w -> {
            // Matches on myrxReferenceId, the prescription id, whereas OrderFixtures matches on
            // pharmacyOrderId.
            if (rxId.equals(w.path("body").path("myrxReferenceId").asText())) {
                found.add(w.path("body"));
            }
        });
        return found;
    }
}
