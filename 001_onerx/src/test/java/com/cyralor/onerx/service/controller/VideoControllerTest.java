/*
 * Opens the video consultation page of an order without any token and checks the text it renders
 * for a valid order, an unknown id, an order of another type and a cancelled order. One vendor is
 * made on first use and shared by every test.
 */
package com.cyralor.onerx.service.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PUT;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cyralor.onerx.service.support.OrderFixtures;

/** The video consultation page a patient opens from the link an order of a video type gets. */
class VideoControllerTest extends OrderFixtures {

    /**
     * Static so the vendor outlives the new instance JUnit makes for each test, and setUp fills it
     * only once.
     */
    private static Vendor vendor;

    @BeforeEach
    void setUp() {
        if (vendor == null) {
            vendor = newVendor();
        }
    }

    private String page(final String rxId) {
        // No token is sent, so the page must render for a visitor without a session; the body is
        // decoded as UTF-8.
        return new String(fetch(GET, "/app/videos/" + rxId + "/initiate-video-call", null, null).getBody(),
                StandardCharsets.UTF_8);
    }

    @Test
    void initiateVideoCallShowsTheRoomAndThePatientsJoinLink() {
        final String rx = placeOrder(vendor.token(), order("vc-" + unique(), "POST_ORDER_VC"));

        assertThat(page(rx)).contains("<h1>Video consultation</h1>", "Room: <span>", "Join the video consultation",
                "?t=");
    }

    @Test
    void unknownOtherTypeAndClosedOrdersGetAnErrorPage() {
        assertThat(page("rx-" + unique())).contains("Invalid video consultation order Id.");
        assertThat(page(placeOrder(vendor.token(), order("ord-" + unique(), "POST_ORDER"))))
                .contains("is not a video consulataion type");

        final String orderId = "vc-" + unique();
        final String rx = placeOrder(vendor.token(), order(orderId, "POST_ORDER_VC"));
        // Cancelling goes by the caller's own order id, while the page is addressed by the rx id
        // that placeOrder returned.
        call(PUT, ORDERS + "/" + orderId + "/cancel", vendor.token(), null);
        assertThat(page(rx)).contains("is already in closed state");
    }
}
