/*
 * Builds, through the public API, the objects that doctor-related tests need. newVendor comes
 * first, then doctors are added to that vendor, and availableDoctor signs one in and marks it
 * available. vendorToken turns a fresh API key into the vendor's session for placing orders with
 * order. pool reads the scheduler's own view of a vendor straight from its URL, and eventually
 * polls for work that finishes after the answer. unique and phone give every run ids and numbers
 * that do not clash.
 */
package com.cyralor.onerx.service.support;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Vendors, doctors and orders made through the API for the doctor, onboarding, scheduler and call summary tests,
 * each with fresh ids, and a look at the scheduler stand-in's pool of a vendor.
 */
public abstract class DoctorFixtures extends ApiTestBase {

    /** The first password of every doctor's user (UserComponent.createUserFromDoctorDetails). */
    protected static final String DOCTOR_PASSWORD = "Changeit@123";
    /**
     * The doctors endpoint, shared by creation, availability and session state calls.
     */
    protected static final String DOCTORS = "/api/1rx/v1/doctors";

    /**
     * The key the integration API expects, read from the application's own configuration.
     */
    @Value("${onerx.integration.api.key}")
    protected String integrationKey;

    /**
     * The scheduler's base URL, used only by pool to query it directly rather than through the
     * application.
     */
    @Value("${scheduler.service.base.url}")
    private String schedulerUrl;

    /** A doctor, with the token of its signed-in user where the fixture signed it in. */
    protected record Doctor(String id, String email, String token) {
    }

    /** A placed order: its prescription's id and the vendor's own order id. */
    protected record Order(String rx, String orderId) {
    }

    /**
     * The first eight hex characters of a random UUID: short, but a clash between runs is
     * unlikely.
     */
    protected static String unique() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * A "9" followed by a number from 100000000 to 999999999, so always ten digits, for example
     * 9123456789.
     */
    protected static String phone() {
        return "9" + ThreadLocalRandom.current().nextInt(100_000_000, 1_000_000_000);
    }

    /** A new vendor with its own doctor pool in the scheduler, one doctor offered each prescription. */
    protected String newVendor(final String admin) {
        // The random part keeps vendor names apart across tests and runs.
        final String name = "Dr Fx " + unique();
        final String id = call(POST, "/api/1rx/v1/vendors", admin, Map.of("name", name)).getBody().path("data")
                .asText();
        // The name is sent again because an update with an empty name is refused. The flags give
        // the vendor its own pool and offer each prescription to one doctor at a time.
        call(PUT, "/api/1rx/v1/vendors/" + id, admin, Map.of("name", name, "useAsyncDoctorAssignemnt", true,
                "hasDedicatedDoctorPool", true, "concurrentDoctors", 1));
        return id;
    }

    protected Map<String, Object> doctorBody(final String vendorId, final String firstName) {
        // The map is copied into a HashMap so callers can change or add fields. The vendorId is
        // put in afterwards because Map.of rejects null values, while a caller may pass null.
        final Map<String, Object> body = new HashMap<>(Map.of("firstName", firstName, "lastName", "Fx",
                "email", "dr." + unique() + "@fixture.test", "phone", phone(), "speciality", "General"));
        body.put("vendorId", vendorId);
        return body;
    }

    protected Doctor newDoctor(final String admin, final String vendorId, final String firstName) {
        final JsonNode data = call(POST, DOCTORS, admin, doctorBody(vendorId, firstName)).getBody().path("data");
        // The token is null because this doctor is not signed in.
        return new Doctor(data.path("doctorId").asText(), data.path("email").asText(), null);
    }

    /** A new doctor with a signature, signed in and marked available, so in the vendor's pool. */
    protected Doctor availableDoctor(final String admin, final String vendorId) {
        final Doctor doctor = newDoctor(admin, vendorId, "Avail");
        // A signature is set through the integration API before the doctor is made available.
        integration(PUT, "/doctors/" + doctor.id(), integrationKey, Map.of("signatureUrl", "http://localhost/s.png"));
        // Signs in with the first password every new doctor's user is given.
        final String token = login(doctor.email(), DOCTOR_PASSWORD);
        assertThat(call(PUT, DOCTORS + "/update-availablity-status", token, Map.of("action", "A")).getStatusCode()
                .value()).isEqualTo(200);
        return new Doctor(doctor.id(), doctor.email(), token);
    }

    /** A session token of the vendor's own system, through a new API key. */
    protected String vendorToken(final String admin, final String vendorId) {
        // Each call issues a new key, and that key is exchanged for a token right away.
        final String key = call(POST, "/api/1rx/v1/vendors/" + vendorId + "/api-key", admin, null).getBody()
                .path("data").asText();
        // The exchange needs no token; the API key itself is the credential.
        return call(POST, "/api/1rx/v1/auth/generate-token", null, Map.of("apiKey", key)).getBody().path("data")
                .asText();
    }

    /** As newVendor, with Knowlarity (the messaging stand-in) to call patients. */
    protected String callingVendor(final String admin) {
        final String vendorId = newVendor(admin);
        // Replaces the vendor's call configs with one primary entry.
        call(PUT, "/api/1rx/v1/vendors/" + vendorId + "/call-configs", admin, Map.of("callConfigs",
                List.of(Map.of("callingPartner", "KNOWLARITY", "callerId", "08000000001", "primary", true))));
        return vendorId;
    }

    /** Places an order as the vendor; extra fields join the body. */
    protected Order order(final String vendorToken, final Map<String, Object> extra) {
        // The copy makes extra's map mutable. The fixed fields are put in after it, so they
        // override any of the same keys in extra.
        final Map<String, Object> body = new HashMap<>(extra);
        final String orderId = "fx-" + unique();
        body.put("pharmacyOrderId", orderId);
        body.put("type", "PRE_ORDER");
        body.put("customer", Map.of("name", "Pat Fx", "phone", phone(), "age", 40));
        final ResponseEntity<JsonNode> response = call(POST, "/api/1rx/v1/orders", vendorToken, body);
        // Placing an order is expected to answer 202, accepted for later processing.
        assertThat(response.getStatusCode().value()).isEqualTo(202);
        return new Order(response.getBody().path("data").path("myrxPrescriptionReferenceId").asText(), orderId);
    }

    /** The session state of a signed-in doctor: status and pending offers. */
    protected JsonNode sessionState(final String doctorToken) {
        return call(HttpMethod.GET, DOCTORS + "/session-state", doctorToken, null).getBody().path("data");
    }

    /** The scheduler stand-in's view of the vendor: doctors (id -> busy prescription) and prescriptions. */
    protected JsonNode pool(final String vendorId) {
        // The plain RestTemplate is used because schedulerUrl is an absolute address on another
        // server, not the application.
        return rest.getRestTemplate().getForObject(schedulerUrl + "/vendors/" + vendorId, JsonNode.class)
                .path("data");
    }

    /** Calls the integration API with the key (null for none); the body as text, as some answers are plain. */
    protected ResponseEntity<String> integration(final HttpMethod method, final String path, final String key,
            final Object body) {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (key != null) {
            // The integration API reads its key from this header instead of a bearer token.
            headers.set("x-1rx-integration-api-key", key);
        }
        // The answer is read as a String, and json can parse it when it is JSON.
        return rest.exchange("/api/1rx/v1/integration" + path, method, new HttpEntity<>(body, headers),
                String.class);
    }

    protected static JsonNode json(final String text) {
        try {
            // A body that does not parse fails the test with that body as the message.
            return new ObjectMapper().readTree(text);
        } catch (final JsonProcessingException e) {
            throw new AssertionError(text, e);
        }
    }

    /** Waits up to ten seconds for what the service does after answering (asynchronous work, call webhooks). */
    protected static void eventually(final BooleanSupplier condition) throws InterruptedException {
        // At most 100 checks, 100 ms apart, about ten seconds in all. The loop stops at the first
        // check that passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // Checks the condition once more, so a timeout fails as an assertion rather than passing
        // silently.
        assertThat(condition.getAsBoolean()).isTrue();
    }
}
