/*
 * Checks the webhooks page and its payload page with three kinds of token: the root admin, a
 * client of one vendor made through VendorFixtures, and none. The payload test first produces a
 * real webhook: it configures a vendor endpoint, places and cancels an order, and then finds the
 * webhook id through the search API.
 */
package com.cyralor.onerx.service.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.cyralor.onerx.service.support.VendorFixtures;

class AdminControllerTest extends VendorFixtures {

    /**
     * A missing body becomes an empty string, which lets the payload checks expect an empty page
     * for refused or unknown ids.
     */
    private String page(final String path, final String token) {
        final ResponseEntity<byte[]> page = fetch(HttpMethod.GET, path, token, null);
        return page.getBody() == null ? "" : new String(page.getBody());
    }

    @Test
    void webhooksPageListsTheVendorsToAnAdminOnly() {
        final String admin = adminToken();
        final String vendor = newVendor(admin);

        assertThat(page("/app/admin/webhooks", admin)).contains("<option value=\"" + vendor + "\">Vendor " + vendor);
        final String client = page("/app/admin/webhooks", newClientToken(admin, vendor));
        // A client gets the page and its scripts but no vendor list, so even its own vendor id
        // must not appear.
        assertThat(client).contains("Webhook id").doesNotContain(vendor)
                .contains("/api/1rx/v1/reports/search-webhooks", "'/app/admin/webhooks/' + w.id + '/payload'");
        assertThat(fetch(HttpMethod.GET, "/app/admin/webhooks", null, null).getHeaders().getLocation())
                .hasPath("/app/auth/login");
    }

    @Test
    void webhookPayloadIsShownToItsVendorAndRoot() {
        final String admin = adminToken();
        final String vendor = newVendor(admin);
        // Points the vendor's status webhook at the stub, so cancelling the order sends one.
        call(HttpMethod.PUT, VENDORS + vendor + "/webhook-config", admin, Map.of("orderFlowEnabled", true,
                "orderStatusWebhookEndpoint", VENDOR_STUB + "/webhooks/status"));
        final String client = newClientToken(admin, vendor);
        final String order = "wh" + unique();
        call(HttpMethod.POST, "/api/1rx/v1/orders", client, Map.of("pharmacyOrderId", order, "type", "PRE_ORDER",
                "customer", Map.of("name", "Cus Tomer", "phone", "9" + unique()), "medicines",
                List.of(Map.of("name", "Paracetamol"))));
        call(HttpMethod.PUT, "/api/1rx/v1/orders/" + order + "/cancel", client, null);
        // Searching by the order id makes the first returned row this order's webhook.
        final String id = call(HttpMethod.POST, "/api/1rx/v1/reports/search-webhooks", client, Map.of("limit", 5,
                "offset", 0, "searchText", order)).getBody().path("data").path(0).path("id").asText();

        final String path = "/app/admin/webhooks/" + id + "/payload";
        assertThat(page(path, client)).contains("\"pharmacyOrderId\":\"" + order + "\"", "\"status\":\"CANCELLED\"");
        assertThat(page(path, admin)).contains(order);
        // A client of another vendor and an unknown id both get an empty body. Without a token the
        // payload page answers 401, rather than redirecting like the list page.
        assertThat(page(path, newClientToken(admin, newVendor(admin)))).isEmpty();
        assertThat(page("/app/admin/webhooks/0/payload", admin)).isEmpty();
        assertThat(fetch(HttpMethod.GET, path, null, null).getStatusCodeValue()).isEqualTo(401);
    }
}
