/*
 * Builds one shared earnings scenario through the REST API and keeps it for the rest of the run.
 * earnings() calls make() once. make() creates two vendors with payout rates that start last
 * month, registers three doctors through the integration endpoint, stores bank details, then
 * places and approves five orders. Every request except the bank-details one goes through
 * exchange(), which gets its headers from headers() and throws IllegalStateException when the body
 * is missing or its JSON code is 400 or more. All ids carry one random run number, so repeated
 * runs against the same database do not collide.
 */
package com.cyralor.onerx.service.support;

import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * One set of doctor earnings made through the API, once per test run: vendors A and B with payout rates from last
 * month (A: FIXED:audio=30,video=40, B: SLAB:1=10,*=20), doctor A1 and B1 (one person: same onboarding id, with bank
 * details) and A2; approved this month: A1 one audio and one video, A2 two audio, B1 one audio.
 */
public final class EarningFixtures {

    /**
     * approve() signs in the doctors made by doctor() with this password, and doctor() sends none,
     * so it has to match the password a new doctor login is given.
     */
    public static final String DOCTOR_PASSWORD = "Changeit@123";
    /**
     * The account number stored for the onboarding id that A1 and B1 share. It is public so tests
     * can read it back.
     */
    public static final String ACCOUNT_NUMBER = "123456789012";

    /**
     * Holds the result of make(). It stays null until a call succeeds and is set only under the
     * class lock in earnings().
     */
    private static Earnings earnings;

    private EarningFixtures() {
    }

    /** The earnings of this run; vendor ids, doctor ids, onboarding ids and emails are unique to it. */
    public record Earnings(String month, String vendorA, String vendorB, String onboardingA1, String onboardingA2,
            String doctorA1, String doctorA2, String doctorB1, String emailA1) {
    }

    /**
     * Builds the scenario on first use and returns the cached one after that; rest and adminToken
     * passed on later calls are ignored. If make() throws, nothing is cached, and the next call
     * starts over with a new run number and new vendors.
     */
    public static synchronized Earnings earnings(final TestRestTemplate rest, final String adminToken) {
        if (earnings == null) {
            earnings = make(rest, adminToken);
        }
        return earnings;
    }

    /** The current month in IST, as the earning pages key it. */
    public static String thisMonth() {
        // The time zone is fixed to Asia/Kolkata, so the result does not depend on the machine's
        // zone; near a month boundary it can differ from the local month.
        return YearMonth.now(ZoneId.of("Asia/Kolkata")).toString();
    }

    private static Earnings make(final TestRestTemplate rest, final String admin) {
        // A nine-digit number from 100000000 to 999999998. For example, run 123456789 gives vendor
        // name "Earning A 123456789", doctor id ea1-123456789 and phones 9123456789, 8123456789
        // and 7123456789.
        final String run = String.valueOf(ThreadLocalRandom.current().nextInt(100_000_000, 999_999_999));
        final String month = thisMonth();
        final String vendorA = post(rest, "/api/1rx/v1/vendors", admin, Map.of("name", "Earning A " + run)).path("data").asText();
        final String vendorB = post(rest, "/api/1rx/v1/vendors", admin, Map.of("name", "Earning B " + run)).path("data").asText();
        // The rates start from the previous month, so they already cover the orders approved this
        // month. YearMonth rolls January back to December of the year before.
        final String lastMonth = YearMonth.parse(month).minusMonths(1).toString();
        rate(rest, admin, vendorA, lastMonth, "FIXED:audio=30,video=40");
        rate(rest, admin, vendorB, lastMonth, "SLAB:1=10,*=20");

        // A1 and B1 later share onboardingA1, while A2 gets its own. emailA1 is A1's id with the
        // domain that doctor() uses.
        final Earnings made = new Earnings(month, vendorA, vendorB, "ONB1-" + run, "ONB2-" + run, "ea1-" + run,
                "ea2-" + run, "eb1-" + run, "ea1-" + run + "@example.com");
        doctor(rest, made.doctorA1(), made.onboardingA1(), vendorA, "9" + run);
        // B1 reuses A1's onboarding id under vendor B, which makes them one person across both
        // vendors. The different leading digits keep the three phones of one run distinct.
        doctor(rest, made.doctorB1(), made.onboardingA1(), vendorB, "8" + run);
        doctor(rest, made.doctorA2(), made.onboardingA2(), vendorA, "7" + run);
        // This endpoint answers in plain text.
        rest.exchange("/api/1rx/v1/integration/doctors/bank-details", HttpMethod.PUT, new HttpEntity<>(Map.of(
                "doctorCode", made.onboardingA1(), "bankDetails", Map.of("accountHolderName", "Asha Rao",
                        "accountNumber", ACCOUNT_NUMBER, "ifscCode", "HDFC0001234", "bankName", "HDFC Bank")),
                headers(null)), String.class);

        // Each vendor gets a fresh API key, which is swapped for a bearer token; orders placed
        // with that token belong to that vendor.
        final String tokenA = vendorToken(rest, admin, vendorA);
        final String tokenB = vendorToken(rest, admin, vendorB);
        // Order ids run-1 to run-5 are unique within the run. run-2 is the only POST_ORDER_VC
        // order. A1 and A2 get two orders each and B1 gets one.
        approve(rest, tokenA, run + "-1", "POST_ORDER", made.doctorA1());
        approve(rest, tokenA, run + "-2", "POST_ORDER_VC", made.doctorA1());
        approve(rest, tokenA, run + "-3", "POST_ORDER", made.doctorA2());
        approve(rest, tokenA, run + "-4", "POST_ORDER", made.doctorA2());
        approve(rest, tokenB, run + "-5", "POST_ORDER", made.doctorB1());
        return made;
    }

    /** Doctor logins are created with the default password; the doctor id is also the email's local part. */
    private static void doctor(final TestRestTemplate rest, final String id, final String onboardingId,
            final String vendorId, final String phone) {
        exchange(rest, HttpMethod.POST, "/api/1rx/v1/integration/doctors", null, Map.of("doctorId", id,
                "onboardDoctorId", onboardingId, "firstName", "Asha", "lastName", id, "email", id + "@example.com",
                "phone", phone, "speciality", "General", "vendorId", vendorId, "signatureUrl", "http://localhost/s.png",
                "createdBy", "test"));
    }

    private static void rate(final TestRestTemplate rest, final String admin, final String vendorId,
            final String month, final String spec) {
        // Adds a rate (mode ADD) for the vendor from the given month; the spec string is passed
        // through exactly as written.
        post(rest, "/api/1rx/v1/doctor-earning/payout-rates", admin,
                Map.of("vendorId", vendorId, "effectiveFromMonth", month, "rateSpec", spec, "mode", "ADD"));
    }

    private static String vendorToken(final TestRestTemplate rest, final String admin, final String vendorId) {
        // Creating the key needs the admin token. The token request sends no bearer token, so
        // headers() adds the integration key next to the apiKey body.
        final String key = post(rest, "/api/1rx/v1/vendors/" + vendorId + "/api-key", admin, null).path("data").asText();
        return post(rest, "/api/1rx/v1/auth/generate-token", null, Map.of("apiKey", key)).path("data").asText();
    }

    /** The vendor orders a prescription and the doctor approves it: it counts now, under the vendor. */
    private static void approve(final TestRestTemplate rest, final String vendorToken, final String orderId,
            final String type, final String doctorId) {
        // The same map is used as the customer and as the only patient.
        final Map<String, Object> patient = Map.of("name", "Ravi Kumar", "phone", "9876500001", "age", 40);
        final String rxId = post(rest, "/api/1rx/v1/orders", vendorToken, Map.of("pharmacyOrderId", orderId, "type",
                type, "customer", patient, "patients", new Object[] {patient}, "medicines",
                new Object[] {Map.of("name", "Paracetamol 500", "quantity", 1)}))
                .path("data").path("myrxPrescriptionReferenceId").asText();
        // The doctor signs in with the email that doctor() set and DOCTOR_PASSWORD; the returned
        // idToken is the bearer for the next two calls.
        final String doctor = post(rest, "/api/1rx/v1/auth/web-login", null,
                Map.of("username", doctorId + "@example.com", "password", DOCTOR_PASSWORD)).path("data").path("idToken").asText();
        // The service assigns the patient id when the order is placed, so it is read back from the
        // prescription before approving.
        final String patientId = exchange(rest, HttpMethod.GET, "/api/1rx/v1/prescriptions/" + rxId, doctor, null)
                .path("patientId").asText();
        final JsonNode approved = post(rest, "/api/1rx/v1/prescriptions", doctor, Map.of("id", rxId,
                "vendorPrescriptionRefrenceId", orderId, "patientId", patientId, "vitals", Map.of(), "medicines",
                new Object[] {Map.of("medicineName", "Paracetamol 500", "quantity", 1, "days", 3)}));
        // A failed approval stops make() and puts the whole answer in the message, so earnings
        // stays uncached.
        if (!"Approved".equals(approved.path("status").asText())) {
            throw new IllegalStateException("Not approved: " + approved);
        }
    }

    private static JsonNode post(final TestRestTemplate rest, final String path, final String token, final Object body) {
        return exchange(rest, HttpMethod.POST, path, token, body);
    }

    /** Calls with the token, or (none given) the local integration key that the integration endpoints take. */
    private static JsonNode exchange(final TestRestTemplate rest, final HttpMethod method, final String path,
            final String token, final Object body) {
        // TestRestTemplate does not throw on error statuses, so failures are detected from the
        // body instead.
        final JsonNode answer = rest.exchange(path, method, new HttpEntity<>(body, headers(token)), JsonNode.class).getBody();
        // && binds tighter than ||, so this throws on a null body, or on a body whose code is 400
        // or more. A body with no code field passes whatever the HTTP status was.
        if (answer == null || answer.has("code") && answer.path("code").asInt() >= 400) {
            throw new IllegalStateException(method + " " + path + " failed: " + answer);
        }
        return answer;
    }

    private static HttpHeaders headers(final String token) {
        // Every request is sent as JSON. A non-null token becomes a Bearer header; null selects
        // the integration key header instead, and never both.
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (token != null) {
            headers.setBearerAuth(token);
        } else {
            headers.add("x-1rx-integration-api-key", "local-integration-api-key");
        }
        return headers;
    }
}
