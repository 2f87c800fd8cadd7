/*
 * Runs the order endpoints as one vendor's client, mostly through ask(), which joins ORDERS to the
 * path and sends the shared vendor's token. The vendor is created by the first setUp and kept
 * static for the whole class, while each test uses fresh order ids from unique() so tests do not
 * see each other's orders. Orders are moved along with placed() and approve(), and each test
 * checks both the HTTP reply and the side effects: order rows through OrderRepository, cart files
 * and call recordings in the S3 bucket, the exported workbook through POI, and the webhooks sent
 * to the vendor through webhooks().
 */
package com.cyralor.onerx.service.resource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.service.entity.CallAuditEntity;
import com.cyralor.onerx.service.repository.CallAuditRepository;
import com.cyralor.onerx.service.repository.OrderRepository;
import com.cyralor.onerx.service.support.OrderFixtures;
import com.fasterxml.jackson.databind.JsonNode;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.S3Object;

/** The order jobs of OrderService as a vendor's client calls them, and the rules they rest on. */
class OrderServiceTest extends OrderFixtures {

    /**
     * Shared by all tests; created once by setUp and holding the vendor's id and client token.
     */
    private static Vendor vendor;

    @Autowired
    private OrderRepository orderRepository;

    @Autowired
    private CallAuditRepository callAuditRepository;

    /**
     * The same store and bucket the service uses, read for saved cart requests and written with a
     * recording.
     */
    @Autowired
    private S3Client s3Client;

    @Value("${aws.bucket.name}")
    private String bucket;

    @BeforeEach
    void setUp() {
        // BeforeEach runs before every test, but the null check keeps a single vendor for the
        // class.
        if (vendor == null) {
            vendor = newVendor();
        }
    }

    private ResponseEntity<JsonNode> ask(final HttpMethod method, final String path, final Object body) {
        return call(method, ORDERS + path, vendor.token(), body);
    }

    /**
     * The end of a search window that holds the orders just placed: without one it ends at the current minute, whose
     * orders it leaves out.
     */
    private static String tomorrow() {
        // One day ahead of now, in the same "dd-MMM-yyyy, HH:mm" form the search takes, so orders
        // placed during the test fall inside the window.
        return DateTimeUtility.formattedStringFromDate(DateTimeUtility.addDaysToDate(new Date(), 1),
                "dd-MMM-yyyy, HH:mm");
    }

    /**
     * Places a POST_ORDER from the fixture body and returns its prescription reference.
     */
    private String placed(final String orderId) {
        return placeOrder(vendor.token(), order(orderId, "POST_ORDER"));
    }

    @Test
    void createOrderMakesADraftPrescriptionAndARepeatReturnsIt() {
        final String orderId = "ord-" + unique();
        final String rx = placed(orderId);

        // Details are found by the vendor's own order id and list the medicines in the order
        // given; the second has 30 days.
        final JsonNode details = ask(GET, "/" + orderId, null).getBody().path("data");
        assertThat(details.path("myrxReferenceId").asText()).isEqualTo(rx);
        assertThat(details.path("medicines").findValuesAsText("name"))
                .containsExactly("Paracetamol 500mg", "Cetirizine 10mg");
        assertThat(details.path("medicines").get(1).path("days").asInt()).isEqualTo(30);
        // Placing the same order id again returns the first prescription instead of a new one or
        // an error.
        assertThat(placed(orderId)).isEqualTo(rx);
    }

    @Test
    void invalidOrdersAreRefusedAndAPreOrderNeedsNoMedicines() {
        // Each body breaks one rule: blank id, two patients, no medicines on a POST_ORDER, a
        // five-digit phone, an age of 200.
        final Map<String, Object> noId = order("", "POST_ORDER");
        final Map<String, Object> twoPatients = order("ord-" + unique(), "POST_ORDER");
        twoPatients.put("patients", List.of(Map.of("name", "A B"), Map.of("name", "C D")));
        final Map<String, Object> noMedicines = order("ord-" + unique(), "POST_ORDER");
        noMedicines.remove("medicines");
        final Map<String, Object> badPhone = order("ord-" + unique(), "POST_ORDER");
        badPhone.put("customer", Map.of("name", "Ravi Kumar", "phone", "98765"));
        final Map<String, Object> tooOld = order("ord-" + unique(), "POST_ORDER");
        tooOld.put("patients", List.of(Map.of("name", "Old Man", "age", 200)));
        for (final Map<String, Object> bad : List.of(noId, twoPatients, noMedicines, badPhone, tooOld)) {
            // as() labels a failure with the body that got through.
            assertThat(ask(POST, "", bad).getStatusCode()).as(bad.toString()).isEqualTo(HttpStatus.BAD_REQUEST);
        }

        // The same missing medicines are accepted on a PRE_ORDER.
        final Map<String, Object> preOrder = order("ord-" + unique(), "PRE_ORDER");
        preOrder.remove("medicines");
        assertThat(placeOrder(vendor.token(), preOrder)).isNotBlank();
    }

    @Test
    void createCartKeepsTheRequestWithItsLinksForAPharmacist() {
        // A mutable list so a blank entry and a repeat of the first link can be added, one link
        // local and one https.
        final List<String> links = new ArrayList<>(List.of("http://localhost:4568/onerx-cdn/rx/" + unique() + ".jpg",
                "https://files.example/rx/" + unique() + ".pdf"));
        links.add(" ");
        links.add(links.get(0));
        final ResponseEntity<JsonNode> response = ask(POST, "/create-cart",
                Map.of("documentLinks", links, "pincode", "560001"));
        // The request is accepted with 202 despite the blank and repeated entries.
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.ACCEPTED);

        // Exactly one object under the vendor's prefix holds only while no other test makes a cart
        // for the shared vendor.
        final List<S3Object> saved = s3Client.listObjectsV2(r -> r.bucket(bucket)
                .prefix("cart-requests/" + vendor.id() + "/")).contents();
        assertThat(saved).hasSize(1);
        final String json = s3Client.getObjectAsBytes(r -> r.bucket(bucket).key(saved.get(0).key())).asUtf8String();
        // The saved JSON keeps both links and the pincode as a string.
        assertThat(json).startsWith("{").contains(links.get(0), links.get(1), "\"pincode\":\"560001\"");
    }

    @Test
    void createCartRefusesMissingOrBadLinksAndPincodes() {
        // A list with only a blank link, an ftp link and a four-digit pincode are each refused.
        assertThat(ask(POST, "/create-cart", Map.of("documentLinks", List.of(" "))).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(ask(POST, "/create-cart", Map.of("documentLinks", List.of("ftp://x/rx.pdf"))).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(ask(POST, "/create-cart", Map.of("documentLinks", List.of("https://x/rx.pdf"), "pincode", "5600"))
                .getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void searchFindsTheVendorsOrdersAndRefusesAnEndBeforeTheStart() {
        final String first = "ord-" + unique();
        final String second = "ord-" + unique();
        placed(first);
        placed(second);

        // pharmacyOrderIds narrows the search to the two orders just placed, and recordsTotal
        // counts them.
        final JsonNode found = ask(POST, "/search", Map.of("limit", 10, "offset", 0, "creationDateBefore", tomorrow(),
                "pharmacyOrderIds", List.of(first, second))).getBody();
        assertThat(found.path("data").findValuesAsText("pharmacyOrderId")).containsExactlyInAnyOrder(first, second);
        assertThat(found.path("recordsTotal").asInt()).isEqualTo(2);

        // An end before the start is refused rather than giving an empty result.
        assertThat(ask(POST, "/search", Map.of("limit", 10, "offset", 0, "creationDateAfter", "20-Dec-2026, 10:00",
                "creationDateBefore", "10-Dec-2026, 10:00")).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void exportWritesTheChosenColumnsOfTheFoundOrders() throws Exception {
        final String first = "ord-" + unique();
        final String second = "ord-" + unique();
        placed(first);
        placed(second);

        // fetch returns raw bytes; exportFields picks only the order id and status columns.
        final ResponseEntity<byte[]> response = fetch(POST, ORDERS + "/export", vendor.token(), Map.of("limit", 10,
                "offset", 0, "creationDateBefore", tomorrow(), "pharmacyOrderIds", List.of(first, second),
                "exportFields", List.of("orderId", "status")));
        assertThat(response.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION))
                .contains("order_status_report.xlsx");
        final List<String> cells = new ArrayList<>();
        // Every cell of the first sheet is gathered, so the headers, both ids and the Draft status
        // of new orders can be checked together.
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(response.getBody()))) {
            for (final Row row : workbook.getSheetAt(0)) {
                for (final Cell cell : row) {
                    cells.add(cell.toString());
                }
            }
        }
        assertThat(cells).contains("Order id", "Status", first, second, "Draft");
    }

    @Test
    void anApprovedPrescriptionDownloadsAsPdfHtmlAndJpeg() {
        final String orderId = "ord-" + unique();
        // Before the order exists the download is 404; once placed but not approved it is 400.
        assertThat(ask(GET, "/" + orderId + "/download-prescription", null).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
        final String rx = placed(orderId);
        assertThat(ask(GET, "/" + orderId + "/download-html-prescription", null).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
        approve(rx);

        final ResponseEntity<byte[]> pdf = fetch(GET, ORDERS + "/" + orderId + "/download-prescription",
                vendor.token(), null);
        // ISO-8859-1 maps each byte to one char, so the first four bytes read as "%PDF".
        assertThat(new String(pdf.getBody(), 0, 4, StandardCharsets.ISO_8859_1)).isEqualTo("%PDF");
        assertThat(pdf.getHeaders().getFirst("content-disposition")).contains(orderId + ".pdf");

        final ResponseEntity<byte[]> html = fetch(GET, ORDERS + "/" + orderId + "/download-html-prescription",
                vendor.token(), null);
        assertThat(new String(html.getBody(), StandardCharsets.UTF_8)).contains("Paracetamol 500mg", "Ravi Kumar");

        final ResponseEntity<byte[]> jpeg = fetch(GET, ORDERS + "/" + orderId + "/download-jpeg-prescription",
                vendor.token(), null);
        assertThat(jpeg.getHeaders().getContentType()).hasToString("image/jpeg");
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertThat(jpeg.getBody()[0]).isEqualTo((byte) 0xFF);
        assertThat(jpeg.getBody()[1]).isEqualTo((byte) 0xD8);
    }

    @Test
    void statusAndDetailsAreTheVendorsOwn() {
        final String orderId = "ord-" + unique();
        final String rx = placed(orderId);

        final JsonNode status = ask(GET, "/" + orderId + "/status", null).getBody().path("data");
        assertThat(status.path("myrxPrescriptionReferenceId").asText()).isEqualTo(rx);
        assertThat(status.path("status").asText()).isEqualTo("Draft");
        // Root's token finds no such order, so the lookup goes by the caller's vendor.
        assertThat(call(GET, ORDERS + "/" + orderId + "/status", adminToken(), null).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
        // An unknown order id is 404 for status, details, call audio and cancel alike.
        for (final String path : List.of("/status", "", "/call/audio")) {
            assertThat(ask(GET, "/nope-" + unique() + path, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        }
        assertThat(ask(PUT, "/nope-" + unique() + "/cancel", null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void cancelClosesTheOrderAndTellsTheVendor() throws Exception {
        final String orderId = "ord-" + unique();
        placed(orderId);

        // After cancel the status is CANCELLED with CANCELLED_BY_VENDOR, and one webhook with that
        // status reaches the vendor's status channel.
        assertThat(ask(PUT, "/" + orderId + "/cancel", null).getBody().path("data").asBoolean()).isTrue();
        final JsonNode status = ask(GET, "/" + orderId + "/status", null).getBody().path("data");
        assertThat(status.path("status").asText()).isEqualTo("CANCELLED");
        assertThat(status.path("orderCancelCode").asText()).isEqualTo("CANCELLED_BY_VENDOR");
        assertThat(webhooks("status-" + vendor.id(), orderId, 1)).extracting(w -> w.path("status").asText())
                .containsExactly("CANCELLED");
        // Cancelling a cancelled order again is refused.
        assertThat(ask(PUT, "/" + orderId + "/cancel", null).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void prioritizeRevivesACancelledOrder() {
        final String orderId = "ord-" + unique();
        placed(orderId);
        ask(PUT, "/" + orderId + "/cancel", null);

        // Prioritizing with an alternate phone brings the cancelled order back to Draft with a
        // fixed reason.
        assertThat(ask(POST, "/" + orderId + "/prioritize?alternatePhone=9123456780", null).getStatusCode())
                .isEqualTo(HttpStatus.OK);
        final JsonNode status = ask(GET, "/" + orderId + "/status", null).getBody().path("data");
        assertThat(status.path("status").asText()).isEqualTo("Draft");
        assertThat(status.path("reason").asText()).isEqualTo("Revived via prioritised API");
    }

    @Test
    void prioritizeByRxIdRevivesACancelledOrderButNotWithABadAlternatePhone() {
        final String orderId = "ord-" + unique();
        final String rx = placed(orderId);
        ask(PUT, "/" + orderId + "/cancel", null);

        // A five-digit alternate phone is refused; without one the order is revived by its
        // prescription id.
        assertThat(ask(POST, "/" + rx + "/prioritize-by-rxid?alternatePhone=12345", null).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(ask(POST, "/" + rx + "/prioritize-by-rxid", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(ask(GET, "/" + orderId + "/status", null).getBody().path("data").path("status").asText())
                .isEqualTo("Draft");
        // An unknown prescription id is 404.
        assertThat(ask(POST, "/nope-" + unique() + "/prioritize-by-rxid", null).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void openDraftsAndClosedOrdersAreNotPrioritizedNorApprovedOnesCancelled() {
        final String draft = "ord-" + unique();
        placed(draft);
        // An open Draft cannot be prioritized, and an approved order can be neither prioritized
        // nor cancelled.
        assertThat(ask(POST, "/" + draft + "/prioritize", null).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);

        final String approved = "ord-" + unique();
        approve(placed(approved));
        assertThat(ask(POST, "/" + approved + "/prioritize", null).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(ask(PUT, "/" + approved + "/cancel", null).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void resyncSendsTheApprovedOrderToTheVendorAgain() throws Exception {
        final String orderId = "ord-" + unique();
        approve(placed(orderId));

        // Resync answers true and sends the approved order again on the vendor's order channel.
        assertThat(ask(POST, "/" + orderId + "/resync", null).getBody().path("data").asBoolean()).isTrue();
        // One webhook from the approval, one from the resync.
        assertThat(webhooks("order-" + vendor.id(), orderId, 2)).extracting(w -> w.path("status").asText())
                .containsExactly("APPROVED", "APPROVED");
        assertThat(ask(POST, "/nope-" + unique() + "/resync", null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void videoConsultationOrderGetsItsConsultationPage() {
        // A PRE_ORDER_VC without medicines is accepted with 202 and gets a consultation page
        // ending in its prescription id.
        final Map<String, Object> body = order("vc-" + unique(), "PRE_ORDER_VC");
        body.remove("medicines");
        final ResponseEntity<JsonNode> response = ask(POST, "/video-consultation", body);

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.ACCEPTED);
        final JsonNode data = response.getBody().path("data");
        assertThat(data.path("consultationUrl").asText()).endsWith("/app/videos/"
                + data.path("myrxPrescriptionReferenceId").asText() + "/initiate-video-call");
        // The same body without a pharmacyOrderId is refused.
        body.remove("pharmacyOrderId");
        assertThat(ask(POST, "/video-consultation", body).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void markDeliveredSetsAndClearsTheDeliveryStatus() {
        final String orderId = "ord-" + unique();
        placed(orderId);

        // By default the delivery status becomes "D"; delivered=false sets it back to null; an
        // unknown order is 404.
        assertThat(ask(POST, "/" + orderId + "/mark-delivered", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(orderRepository.findByVendorIdAndPharmacyOrderId(vendor.id(), orderId).get().getDeliveryStatus())
                .isEqualTo("D");
        ask(POST, "/" + orderId + "/mark-delivered?delivered=false", null);
        assertThat(orderRepository.findByVendorIdAndPharmacyOrderId(vendor.id(), orderId).get().getDeliveryStatus())
                .isNull();
        assertThat(ask(POST, "/nope-" + unique() + "/mark-delivered", null).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void audioUrlsListTheCallsOfTheOrderThatHaveARecording() {
        final String orderId = "ord-" + unique();
        final String rx = placed(orderId);
        final List<String> callIds = List.of("call-" + unique(), "call-" + unique());
        final long time = System.currentTimeMillis();
        // Two call records for the order, both starting at the same time, so both map to the same
        // date folder.
        for (final String callId : callIds) {
            final CallAuditEntity audit = new CallAuditEntity();
            audit.setId(callId);
            audit.setVendorId(vendor.id());
            audit.setPrescriptionId(rx);
            audit.setPharmacyOrderId(orderId);
            audit.setInitTimeMillis(time);
            callAuditRepository.save(audit);
        }
        // Only the first call has a recording, stored where a finished call's recording goes.
        s3Client.putObject(r -> r.bucket(bucket).key(DateTimeUtility.milliSecsToDateStringFormat(time, "dd-MMM-yyyy")
                + "/" + callIds.get(0) + ".mp3"), RequestBody.fromBytes(new byte[] {'I', 'D', '3'}));

        final JsonNode urls = ask(GET, "/" + orderId + "/call/audio", null).getBody().path("data");
        // Only the call whose recording exists is listed, and its URL carries a query string after
        // the file name.
        assertThat(urls.findValuesAsText("callAuditId")).containsExactly(callIds.get(0));
        assertThat(urls.get(0).path("downloadUrl").asText()).contains("/" + callIds.get(0) + ".mp3?");
    }
}
