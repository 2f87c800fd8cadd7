/*
 * Static helpers that create data for the medicine tests through ApiTestBase.call. They make a
 * vendor, then a signed-in doctor or client user of it, medicines on the master list added with a
 * doctor token, and orders placed with a vendor user's token. Names, ids and phone numbers are
 * random on every call, so tests can rerun against the same database.
 */
package com.cyralor.onerx.service.support;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.http.HttpMethod;

/**
 * Data the medicine tests need, made through the API as the admin: vendors, a doctor or a client user of a vendor
 * (signed in), medicines of the master list (added by a doctor) and orders (whose prescriptions hold the medicines).
 */
public final class MedicineFixtures {

    private MedicineFixtures() {
    }

    /** A random suffix made only of letters, so that it keeps a name prefix unique. */
    public static String suffix() {
        final StringBuilder sb = new StringBuilder();
        // Eight code points in the range a to z (the bound 'z' + 1 is exclusive), for example
        // "qkfmtbax".
        ThreadLocalRandom.current().ints(8, 'a', 'z' + 1).forEach(c -> sb.append((char) c));
        return sb.toString();
    }

    public static String mobile() {
        // Always ten digits: "9" followed by a number from 100000000 to 999999999.
        return "9" + ThreadLocalRandom.current().nextLong(100_000_000L, 1_000_000_000L);
    }

    /** A new vendor; its id is derived from the name. */
    public static String vendor(final ApiTestBase t, final String admin) {
        return t.call(HttpMethod.POST, "/api/1rx/v1/vendors", admin, Map.of("name", "Med Vendor " + suffix()))
                .getBody().path("data").asText();
    }

    /** Signs in a new doctor of the vendor (a new doctor's password is Changeit@123). */
    public static String doctorToken(final ApiTestBase t, final String admin, final String vendorId) {
        final String email = "med.doc." + suffix() + "@example.com";
        // No password is sent; the login below relies on the password a new doctor is given.
        t.call(HttpMethod.POST, "/api/1rx/v1/doctors", admin, Map.of("firstName", "Med", "lastName", "Doc",
                "email", email, "phone", mobile(), "speciality", "GP", "gender", "F", "vendorId", vendorId));
        // If the doctor was not created, this login is where the failure shows.
        return t.login(email, "Changeit@123");
    }

    /** Signs in a new client user (role 2) of the vendor. */
    public static String clientToken(final ApiTestBase t, final String admin, final String vendorId) {
        final String email = "med.client." + suffix() + "@example.com";
        t.call(HttpMethod.POST, "/api/1rx/v1/users", admin, Map.of("name", "Med Client", "email", email,
                "mobile", mobile(), "roleName", "ONE_RX_CLIENT", "vendorId", vendorId,
                "password", "Client@12345", "confirmPassword", "Client@12345"));
        return t.login(email, "Client@12345");
    }

    /** Adds a medicine to the master list through the doctor's quick reference; its id. */
    public static long medicine(final ApiTestBase t, final String doctor, final String name, final String composition) {
        // Returns 0 when the answer has no medicineReferenceId, because asLong defaults a missing
        // node to 0.
        return t.call(HttpMethod.POST, "/api/1rx/v1/doctors/prescription-configuration/medicines", doctor,
                Map.of("medicineName", name, "composition", composition))
                .getBody().path("data").path("medicineReferenceId").asLong();
    }

    /** An order of the caller's vendor with the medicines (name, composition, quantity); its prescription id. */
    public static String order(final ApiTestBase t, final String token, final String orderId,
            final List<Map<String, Object>> medicines) {
        // Unlike the other fixtures, this body has only a customer and no patients field.
        return t.call(HttpMethod.POST, "/api/1rx/v1/orders", token, Map.of("pharmacyOrderId", orderId,
                "type", "POST_ORDER", "customer", Map.of("name", "Asha Rao", "phone", mobile(), "age", 30,
                        "gender", "F"), "medicines", medicines))
                .getBody().path("data").path("myrxPrescriptionReferenceId").asText();
    }

    public static Map<String, Object> line(final String name, final String composition, final int quantity) {
        // Each line gets its own random id, so two lines with the same name still differ.
        return Map.of("id", suffix(), "name", name, "composition", composition, "quantity", quantity);
    }
}
