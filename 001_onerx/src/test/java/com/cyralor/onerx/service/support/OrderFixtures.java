/*
 * Base class for the order tests that builds fresh data for each test through the API instead of
 * caching it. newVendor() creates a vendor whose webhooks point at VENDOR_STUB, plus a signed-in
 * client user. order() builds a request body, placeOrder() sends it, and approve() approves the
 * resulting prescription as the admin. webhooks() then polls the record of calls VENDOR_STUB
 * received and keeps only those for one pharmacy order.
 */
package com.cyralor.onerx.service.support;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Vendors, orders and approvals made through the API for the order, appointment and video page tests, each with
 * fresh ids, and the webhooks the vendor stand-in received.
 */
public abstract class OrderFixtures extends ApiTestBase {

    protected static final String ORDERS = "/api/1rx/v1/orders";

    /** A vendor of the tests' own and the token of its signed-in client user. */
    protected record Vendor(String id, String token) {
    }

    protected static String unique() {
        // The first eight hex characters of a random UUID.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    protected static String phone() {
        // Always ten digits: "9" followed by 100000000 to 999999999.
        return "9" + ThreadLocalRandom.current().nextInt(100_000_000, 1_000_000_000);
    }

    /** A new vendor whose webhooks go to the vendor stand-in at /webhooks/{order|status|end}-{vendorId}. */
    protected Vendor newVendor() {
        final String admin = adminToken();
        final String id = call(POST, "/api/1rx/v1/vendors", admin, Map.of("name", "Order Fx " + unique()))
                .getBody().path("data").asText();
        // Each endpoint path carries both the kind and the vendor id, for example
        // /webhooks/order-<id>, so calls for different vendors stay separate. orderFlowEnabled is
        // switched on in the same request.
        call(PUT, "/api/1rx/v1/vendors/" + id + "/webhook-config", admin, Map.of(
                "orderWebhookEndpoint", VENDOR_STUB + "/webhooks/order-" + id,
                "orderStatusWebhookEndpoint", VENDOR_STUB + "/webhooks/status-" + id,
                "webhookUrlForPrescriptionEnd", VENDOR_STUB + "/webhooks/end-" + id, "orderFlowEnabled", true));
        final String email = "order.client." + unique() + "@fixture.test";
        call(POST, "/api/1rx/v1/users", admin, Map.of("name", "Order Client", "email", email, "mobile", phone(),
                "roleName", "ONE_RX_CLIENT", "vendorId", id, "password", "Client@12345",
                "confirmPassword", "Client@12345"));
        // Orders are placed as this vendor with the client user's token.
        return new Vendor(id, login(email, "Client@12345"));
    }

    /** An order of one patient and two medicines, the second chronic for 10 days. */
    protected static Map<String, Object> order(final String orderId, final String type) {
        // A mutable HashMap, so a test can change or remove a field before placing the order.
        final Map<String, Object> body = new HashMap<>();
        body.put("pharmacyOrderId", orderId);
        body.put("type", type);
        body.put("customer", Map.of("name", "Ravi Kumar", "phone", phone(), "address", "12 MG Road"));
        body.put("patients", List.of(Map.of("name", "Ravi Kumar", "age", 40, "gender", "MALE")));
        // The second medicine has no quantity, only the chronic flag and days.
        body.put("medicines", List.of(Map.of("id", "sku-1", "name", "Paracetamol 500mg", "quantity", 10),
                Map.of("id", "sku-2", "name", "Cetirizine 10mg", "chronic", true, "days", 10)));
        return body;
    }

    /** Places the order; its prescription's id. */
    protected String placeOrder(final String token, final Map<String, Object> order) {
        final ResponseEntity<JsonNode> response = call(POST, ORDERS, token, order);
        // Placing an order answers 202 Accepted; any other status fails the test here.
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.ACCEPTED);
        return response.getBody().path("data").path("myrxPrescriptionReferenceId").asText();
    }

    /** Approves the prescription as it is, as the admin (save-and-sync). */
    protected void approve(final String rxId) {
        final String admin = adminToken();
        // The prescription is read and posted back unchanged, so the approval uses exactly what
        // the service already holds.
        final JsonNode rx = call(GET, "/api/1rx/v1/prescriptions/" + rxId, admin, null).getBody();
        assertThat(call(POST, "/api/1rx/v1/prescriptions/save-and-sync", admin, rx).getStatusCode())
                .isEqualTo(HttpStatus.OK);
    }

    /** The bodies of the order the vendor stand-in received at /webhooks/{kind}, waiting up to 5 s for atLeast. */
    protected List<JsonNode> webhooks(final String kind, final String orderId, final int atLeast)
            throws InterruptedException {
        final List<JsonNode> bodies = new ArrayList<>();
        // Polls up to 50 times, sleeping 100 ms before each read (about 5 s in all). With atLeast
        // 0 it reads nothing and returns an empty list. On timeout it returns what it has instead
        // of failing.
        for (int i = 0; i < 50 && bodies.size() < atLeast; i++) {
            Thread.sleep(100);
            // Each round rebuilds the list from the full record, so bodies never mixes results
            // from two reads.
            bodies.clear();
            rest.getForObject(VENDOR_STUB + "/webhooks?kind=" + kind, JsonNode.class).forEach(w -> {
                if (orderId.equals(w.path("body").path("pharmacyOrderId").asText())) {
                    bodies.add(w.path("body"));
                }
            });
        }
        return bodies;
    }
}
