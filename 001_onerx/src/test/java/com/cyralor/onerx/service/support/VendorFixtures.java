/*
 * Test helpers that create vendors, doctors and client users through the API and hand back ids or
 * sign-in tokens, plus multipart upload, auto-suggest lookup and a plain status check. Every
 * caller supplies the admin token, and unique() gives each name, e-mail, phone and registration
 * number a random nine-digit suffix. A vendor from newVendor() is created but never activated
 * here, and the doctor and client helpers sign the new person in right away, so a test gets a
 * token it can use at once.
 */
package com.cyralor.onerx.service.support;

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
import org.springframework.util.MultiValueMap;

import com.fasterxml.jackson.databind.JsonNode;

/** Vendors, their doctors and users, made through the API with unique ids, and image uploads. */
public abstract class VendorFixtures extends ApiTestBase {

    /**
     * Ends with a slash, so newVendor() posts to the collection with a trailing slash and other
     * paths can be appended directly.
     */
    protected static final String VENDORS = "/api/1rx/v1/vendors/";

    protected static String unique() {
        // The upper bound is exclusive, so the result runs from 100000000 to 999999998: always
        // nine digits.
        return Long.toString(ThreadLocalRandom.current().nextLong(100_000_000L, 999_999_999L));
    }

    /** A new vendor (added by the seeded admin) with the id "Vf" + a unique suffix. */
    protected String newVendor(final String admin) {
        final String id = "Vf" + unique();
        // The vendor is only created; it is not activated.
        call(HttpMethod.POST, VENDORS, admin, Map.of("vendorId", id, "name", "Vendor " + id));
        return id;
    }

    /** A new doctor of the vendor, signed in: its token. */
    protected String newDoctorToken(final String admin, final String vendorId) {
        final String n = unique();
        // The e-mail built here is reused for the login below, so the two must stay the same.
        call(HttpMethod.POST, "/api/1rx/v1/doctors", admin, Map.of("firstName", "Doc", "lastName", "H" + n,
                "email", "doc" + n + "@fixture.test", "phone", "9" + n, "speciality", "GP", "gender", "MALE",
                "education", "MBBS", "registrationNumber", "REG" + n, "vendorId", vendorId));
        // Signs in with a fixed password, as no password is sent when creating the doctor.
        return login("doc" + n + "@fixture.test", "Changeit@123");
    }

    /** A new client user (role 2) of the vendor, signed in: its token. */
    protected String newClientToken(final String admin, final String vendorId) {
        final String n = unique();
        // Nine key-value pairs, within the ten that Map.of takes; the password is reused for the
        // login below.
        call(HttpMethod.POST, "/api/1rx/v1/users", admin, Map.of("name", "Client " + n, "email",
                "client" + n + "@fixture.test", "mobile", "8" + n, "roleName", "ONE_RX_CLIENT", "vendorId", vendorId,
                "password", "Client@12345", "confirmPassword", "Client@12345"));
        return login("client" + n + "@fixture.test", "Client@12345");
    }

    /** The labels the auto-suggest of a list resource (e.g. /api/1rx/v1/advises) gives for the text. */
    protected List<String> suggest(final String token, final String resource, final String text) {
        // findValuesAsText collects every "label" value under "data", nested ones included, in
        // document order; the text is added to the query unencoded.
        return call(HttpMethod.GET, resource + "/auto-suggest?searchText=" + text, token, null).getBody().path("data")
                .findValuesAsText("label");
    }

    /** Posts a small image as the multipart field "image". */
    protected ResponseEntity<JsonNode> upload(final String path, final String token, final String fileName) {
        final MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // A few fixed bytes as the file body; the filename override lets the multipart writer send
        // the part as a file.
        form.add("image", new ByteArrayResource("\u0089PNG\r\n\u001a\nlogo".getBytes()) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.setBearerAuth(token);
        return rest.exchange(path, HttpMethod.POST, new HttpEntity<>(form, headers), JsonNode.class);
    }

    /** The HTTP status of a GET of an absolute URL (a file in the S3 stand-in). */
    protected int statusOf(final String url) {
        // Uses the full URL as given, so it can reach a host other than the service under test;
        // only the status code is kept.
        return rest.exchange(url, HttpMethod.GET, null, byte[].class).getStatusCodeValue();
    }
}
