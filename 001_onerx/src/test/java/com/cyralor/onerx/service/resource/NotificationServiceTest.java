/*
 * Drives the notification endpoints end to end with users, doctors and tokens from UserFixtures.
 * The search test builds notifications through the real path: orders are placed with a vendor
 * token swapped for its API key, offered to one doctor through the scheduler's assign call, and
 * saved in the background, so the test polls until they show. The count and clear tests instead
 * write rows straight through NotificationRepository via notificationsOf(). The last test opens a
 * STOMP session over a websocket with the doctor's token as a cookie and waits on a queue that the
 * frame handler fills.
 */
package com.cyralor.onerx.service.resource;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import com.cyralor.onerx.service.entity.NotificationEntity;
import com.cyralor.onerx.service.repository.NotificationRepository;
import com.cyralor.onerx.service.support.UserFixtures;
import com.fasterxml.jackson.databind.JsonNode;

/** A doctor's notifications: offered prescriptions listed, counted and cleared, and the push over STOMP. */
class NotificationServiceTest extends UserFixtures {

    /**
     * Base path for the search, count and clear calls.
     */
    private static final String NOTIFICATIONS = "/api/1rx/v1/notifications";

    /**
     * Used only by notificationsOf() to write rows without going through an endpoint.
     */
    @Autowired
    private NotificationRepository notificationRepository;

    @Test
    void theDoctorsSearchListsThePrescriptionsOfferedToItToday() throws InterruptedException {
        final String vendorId = vendor();
        // The vendor is given a dedicated doctor pool before its doctor is made and the orders are
        // offered.
        call(HttpMethod.PUT, "/api/1rx/v1/vendors/" + vendorId, adminToken(),
                Map.of("name", "Vendor " + vendorId, "hasDedicatedDoctorPool", true));
        final JsonNode doctor = doctor(vendorId, "ref" + unique());
        // The returned token is the doctor's own, used for its search below.
        final String doctorToken = availableDoctor(doctor);
        // The vendor's API key is exchanged for a token, whose text is the whole "data" value.
        final String vendorToken = data(call(HttpMethod.POST, "/api/1rx/v1/auth/generate-token", null,
                Map.of("apiKey", apiKey(vendorId)))).asText();
        final List<String> orders = List.of("o" + unique(), "o" + unique());
        for (final String order : orders) {
            // Each order is a PRE_ORDER with one medicine; its myrxPrescriptionReferenceId is the
            // prescription the assign call offers.
            final String rx = data(call(HttpMethod.POST, "/api/1rx/v1/orders", vendorToken, Map.of(
                    "pharmacyOrderId", order, "type", "PRE_ORDER", "customer", Map.of("name", "Cust", "phone",
                            "9100000009"), "patients", List.of(Map.of("name", "Pat Nine", "phone", "9100000009")),
                    "medicines", List.of(Map.of("name", "Paracetamol 500", "quantity", 1)))))
                    .path("myrxPrescriptionReferenceId").asText();
            // Called without a token, this offers the prescription to just this one doctor of the
            // vendor.
            call(HttpMethod.POST, "/api/1rx/v1/scheduler-engine/prescriptions/assign", null, Map.of("prescriptionId",
                    rx, "vendorId", vendorId, "doctorIds", List.of(doctor.path("doctorId").asText())));
        }

        // The offers are saved in the background.
        JsonNode found = null;
        // Up to 50 tries 100 ms apart, so about five seconds; the sleep in the update clause runs
        // after each try, and the loop stops as soon as both offers show.
        for (int i = 0; i < 50 && (found == null || found.path("data").size() < 2); i++, Thread.sleep(100)) {
            // countQueryEnabled asks for recordsTotal beside the page of rows.
            found = call(HttpMethod.POST, NOTIFICATIONS + "/search", doctorToken,
                    Map.of("limit", 10, "offset", 0, "vendorId", "ROOT", "countQueryEnabled", true)).getBody();
        }
        assertThat(found.path("recordsTotal").asLong()).isEqualTo(2);
        // The field spelling is the one the API returns; it holds the pharmacy order id of each
        // offered order.
        assertThat(found.path("data")).extracting(n -> n.path("vendorPrescriptionRefrenceId").asText())
                .containsExactlyInAnyOrderElementsOf(orders);
        assertThat(found.path("data")).allMatch(n -> n.path("status").asText().equals("NEW")
                && n.path("userId").asText().equals(doctor.path("doctorId").asText()));
        // limit 0 is refused with 400.
        assertThat(call(HttpMethod.POST, NOTIFICATIONS + "/search", doctorToken, Map.of("limit", 0)).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void theNewNotificationsOfTheCallerAreCounted() {
        final JsonNode user = user(vendor(), "ONE_RX_CLIENT");
        final String token = login(user.path("email").asText(), PASSWORD);
        // Two NEW rows plus the CLEARED one that notificationsOf() always adds.
        notificationsOf(user.path("id").asText(), "rx" + unique(), "rx" + unique());

        // The count is 2, not 3, so CLEARED rows are left out.
        assertThat(data(call(HttpMethod.GET, NOTIFICATIONS + "/new-count", token, null)).asInt()).isEqualTo(2);
        assertThat(call(HttpMethod.GET, NOTIFICATIONS + "/new-count", null, null).getStatusCode())
                .isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void theCallerClearsTheNotificationsOfAPrescriptionOrAll() {
        final JsonNode user = user(vendor(), "ONE_RX_CLIENT");
        final String token = login(user.path("email").asText(), PASSWORD);
        final String rx = "rx" + unique();
        notificationsOf(user.path("id").asText(), rx, "rx" + unique(), "rx" + unique());

        // Clearing one prescription and then an unknown one leaves 3 minus 1, so 2 NEW rows; the
        // unknown id changes nothing.
        call(HttpMethod.PUT, NOTIFICATIONS + "/clear?prescriptionId=" + rx, token, null);
        call(HttpMethod.PUT, NOTIFICATIONS + "/clear?prescriptionId=no-such-rx", token, null);
        assertThat(data(call(HttpMethod.GET, NOTIFICATIONS + "/new-count", token, null)).asInt()).isEqualTo(2);
        // Without a prescriptionId every NEW row of the caller is cleared and the answer is true.
        assertThat(data(call(HttpMethod.PUT, NOTIFICATIONS + "/clear", token, null)).asBoolean()).isTrue();
        assertThat(data(call(HttpMethod.GET, NOTIFICATIONS + "/new-count", token, null)).asInt()).isZero();
    }

    @Test
    void aDoctorMarkedAwayIsToldOverItsWebsocket() throws Exception {
        final JsonNode doctor = doctor(vendor(), "ref" + unique());
        final String doctorId = doctor.path("doctorId").asText();
        final WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
        // The handshake authenticates with the doctor's token sent as the idToken cookie.
        headers.add(HttpHeaders.COOKIE, "idToken=" + availableDoctor(doctor));
        final WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        // The JSON converter lets frames decode to the JsonNode that getPayloadType asks for.
        client.setMessageConverter(new MappingJackson2MessageConverter());
        // The websocket URL is the REST root with http turned into ws; connect fails the test if
        // it takes over five seconds.
        final StompSession session = client.connect(rest.getRootUri().replace("http", "ws") + "/ws", headers,
                new StompSessionHandlerAdapter() { }).get(5, TimeUnit.SECONDS);
        // Hands frames from the STOMP client's thread to the test thread.
        final BlockingQueue<JsonNode> received = new LinkedBlockingQueue<>();
        try {
            session.subscribe("/user/topic/private-notifications", new StompFrameHandler() {
                @Override
                public Type getPayloadType(final StompHeaders frame) {
                    return JsonNode.class;
                }

                @Override
                public void handleFrame(final StompHeaders frame, final Object payload) {
                    received.add((JsonNode) payload);
                }
            });
            // Gives the subscription time to register, since a push sent before it would not be
            // delivered to this session.
            Thread.sleep(500);
            call(HttpMethod.POST, "/api/1rx/v1/scheduler-engine/doctors/" + doctorId + "/mark-away?prescriptionId=rx1",
                    null, null);

            // Waits up to five seconds; null means no push arrived.
            final JsonNode message = received.poll(5, TimeUnit.SECONDS);
            assertThat(message).isNotNull();
            assertThat(message.path("type").asText()).isEqualTo("DOCTOR_MARKED_AWAY");
            assertThat(message.path("prescriptionId").asText()).isEqualTo("rx1");
        } finally {
            // Disconnecting in finally closes the session even when an assertion fails.
            session.disconnect();
        }
    }

    /**
     * NEW notifications addressed to the user, one a prescription, and a cleared one. No endpoint makes them:
     * the offers of the scheduler leave user_id empty, and the count and clear go by user_id.
     */
    private void notificationsOf(final String userId, final String... prescriptionIds) {
        for (final String rx : prescriptionIds) {
            // Each NEW row is stamped with the current time so it counts as one of the user's
            // current notifications.
            notificationRepository.save(NotificationEntity.builder().userId(userId).prescriptionId(rx).status("NEW")
                    .createTimeMillis(System.currentTimeMillis()).build());
        }
        // The CLEARED row is added on every call so each count shows that cleared rows are
        // skipped.
        notificationRepository.save(NotificationEntity.builder().userId(userId).prescriptionId("rx0")
                .status("CLEARED").createTimeMillis(System.currentTimeMillis()).build());
    }
}
