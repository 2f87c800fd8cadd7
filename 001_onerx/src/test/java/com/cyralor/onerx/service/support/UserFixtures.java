/*
 * Test helpers that build the data an API test needs by calling the running service, mostly as the
 * admin. vendor() creates and activates a vendor, user() and doctor() attach people to it,
 * availableDoctor() signs a doctor in and readies it, and messagesTo() reads back the messages
 * recorded for an address. Names, e-mails and phone numbers get a random nine-digit suffix from
 * unique(), so fixtures from different tests rarely clash. Each helper fetches its own admin token
 * and unwraps the answer with data(), so a vendor must exist before the users and doctors that
 * name it.
 */
package com.cyralor.onerx.service.support;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Vendors, users and doctors made through the API with unique ids, and the messages the messaging stand-in
 * (stubs/messaging.js) recorded for them.
 */
public abstract class UserFixtures extends ApiTestBase {

    /**
     * Sent as both password and confirmPassword in user(), so a test can sign that user in with
     * it.
     */
    protected static final String PASSWORD = "Fixture@12345";
    /**
     * Answers with a JSON array of every recorded message, each with a "to" field; messagesTo()
     * filters it.
     */
    private static final String MESSAGES = "http://localhost:4604/messages";

    /** Nine random digits: unique enough for ids, e-mails and (after one more digit) mobile numbers. */
    protected static String unique() {
        // The lower bound is inclusive and the upper exclusive, so the result is always 100000000
        // to 999999999: exactly nine digits, with no leading zero.
        return String.valueOf(ThreadLocalRandom.current().nextInt(100_000_000, 1_000_000_000));
    }

    protected static JsonNode data(final ResponseEntity<JsonNode> response) {
        // path() gives a missing node rather than null when "data" is absent, so chained reads do
        // not throw; the body itself must not be null.
        return response.getBody().path("data");
    }

    /** An active vendor of its own, made by the admin; its id. */
    protected String vendor() {
        final String admin = adminToken();
        final String id = "Vu" + unique();
        // The vendor has to exist before it can be activated, so the two calls keep this order.
        call(HttpMethod.POST, "/api/1rx/v1/vendors", admin, Map.of("vendorId", id, "name", "Vendor " + id));
        call(HttpMethod.PUT, "/api/1rx/v1/vendors/" + id + "/activate?active=true", admin, null);
        return id;
    }

    protected String apiKey(final String vendorId) {
        // Returns the key as plain text from the answer's "data" value.
        return data(call(HttpMethod.POST, "/api/1rx/v1/vendors/" + vendorId + "/api-key", adminToken(), null)).asText();
    }

    /** A user of the vendor with the role, made by the admin: id, name, email and mobile. */
    protected JsonNode user(final String vendorId, final String roleName) {
        final String n = unique();
        // A mutable copy of the immutable Map.of, so the two password entries can be added below;
        // a mobile of "8" plus nine digits has ten digits.
        final Map<String, Object> body = new HashMap<>(Map.of("name", "User " + n, "email", "u" + n + "@fixture.example",
                "mobile", "8" + n, "roleName", roleName, "vendorId", vendorId));
        body.put("password", PASSWORD);
        body.put("confirmPassword", PASSWORD);
        return data(call(HttpMethod.POST, "/api/1rx/v1/users", adminToken(), body));
    }

    /** A doctor of the vendor, known to it as refDoctorId; the doctor's details (its user has the same id). */
    protected JsonNode doctor(final String vendorId, final String refDoctorId) {
        final String n = unique();
        // The phone of "7" plus nine digits has ten digits, and the e-mail is what
        // availableDoctor() later signs in with.
        return data(call(HttpMethod.POST, "/api/1rx/v1/doctors", adminToken(), Map.of("refDoctorId", refDoctorId,
                "firstName", "Doc", "lastName", "Nine" + n, "email", "d" + n + "@fixture.example", "phone", "7" + n,
                "speciality", "GP", "vendorId", vendorId)));
    }

    /** A signed-in doctor with a signature, marked available, so that prescriptions can be offered to it. */
    protected String availableDoctor(final JsonNode doctor) {
        // Signs in with a fixed password rather than PASSWORD, since doctor() sets none; the
        // doctor must accept it.
        final String token = login(doctor.path("email").asText(), "Changeit@123");
        // Uploads the signature first and only then sets availability with action "A".
        upload("/api/1rx/v1/doctors/prescription-configuration/signature", token, "sign.png");
        call(HttpMethod.PUT, "/api/1rx/v1/doctors/update-availablity-status", token, Map.of("action", "A"));
        return token;
    }

    /** Posts a small file as the multipart field "image". */
    protected ResponseEntity<JsonNode> upload(final String path, final String token, final String fileName) {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.setBearerAuth(token);
        final LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // A few fixed bytes stand for the file; getFilename is overridden because a
        // ByteArrayResource has none, and Spring's multipart writer sends a part as a file only
        // when it has a filename.
        form.add("image", new ByteArrayResource(new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 }) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        return rest.exchange(path, HttpMethod.POST, new HttpEntity<>(form, headers), JsonNode.class);
    }

    /** The messages the messaging stand-in recorded to the address: an e-mail, a mobile, "91" and a mobile (MSG91). */
    protected List<JsonNode> messagesTo(final String to) {
        final List<JsonNode> messages = new ArrayList<>();
        // Reads the full list on every call and keeps the messages whose "to" equals the address
        // exactly, in the order they were returned.
        rest.getForObject(MESSAGES, JsonNode.class).forEach(m -> {
            if (to.equals(m.path("to").asText())) {
                messages.add(m);
            }
        });
        return messages;
    }

    protected JsonNode lastMessageTo(final String to) {
        final List<JsonNode> messages = messagesTo(to);
        // Fails the test rather than returning null when nothing was sent to the address.
        if (messages.isEmpty()) {
            throw new AssertionError("No message to " + to);
        }
        // The last message in the returned order, so a test reads the newest message after sending
        // several.
        return messages.get(messages.size() - 1);
    }
}
