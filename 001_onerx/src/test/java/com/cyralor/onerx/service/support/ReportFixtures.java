/*
 * Base class for the report tests. data() builds one vendor's report input through the API once
 * per run and caches it in a static field, so every subclass reads the same prescriptions. In it,
 * two doctors accept orders and approve or reject them, and the admin rates the three that were
 * handled; jdbc is injected for writing tables directly. The remaining helpers check answers.
 * sheet() turns an xlsx download into rows of displayed text, body() and message() check statuses,
 * and eventually() waits for work the service does after answering.
 */
package com.cyralor.onerx.service.support;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * What the reports read, made once per run through the API by the seeded admin: a vendor of its own (order
 * webhooks to the vendor stand-in), its admin, doctors Asha and Bala, and four orders: Asha approves one and
 * rejects one, Bala approves one (each rated by the admin), one stays a draft. The tables only an outside job
 * writes (SFTP transfers, doctor statistics) are written directly.
 */
public abstract class ReportFixtures extends ApiTestBase {

    protected static final String REPORTS = "/api/1rx/v1/reports";
    private static final String RX = "/api/1rx/v1/prescriptions/";

    /** The vendor's data, with the prescription ids [Asha approved, Asha rejected, Bala approved, draft]. */
    protected record Data(String vendorId, String vendorToken, String asha, String ashaToken, String bala,
            List<String> rx, List<String> orderIds) {
    }

    /**
     * Holds the result of data() and is assigned only after every step. If a step fails, it stays
     * null and the next call starts over with a new vendor.
     */
    private static Data data;

    @Autowired
    protected JdbcTemplate jdbc;

    protected static String unique() {
        // A random value below 2^40 in base 36, so at most eight characters.
        return Long.toString(ThreadLocalRandom.current().nextLong(1L << 40), 36);
    }

    private static String phone() {
        // Ten digits starting with 9, as in the other fixtures.
        return "9" + (100000000 + ThreadLocalRandom.current().nextInt(899999999));
    }

    /** A time as the reports take it, "dd-MMM-yyyy, HH:mm", hours from now. */
    protected static String at(final int hoursFromNow) {
        // hoursFromNow is widened to long before the multiply, so large offsets do not overflow.
        // For example, -2 gives the time two hours ago. The JVM's default time zone and locale
        // decide the hour and the month name shown.
        return new SimpleDateFormat("dd-MMM-yyyy, HH:mm").format(new Date(System.currentTimeMillis()
                + hoursFromNow * 3_600_000L));
    }

    protected static String today() {
        // The same date format as at(), without the time.
        return new SimpleDateFormat("dd-MMM-yyyy").format(new Date());
    }

    protected Data data() {
        if (data == null) {
            final String admin = adminToken();
            final String name = "Rep " + unique();
            final String vendorId = call(HttpMethod.POST, "/api/1rx/v1/vendors", admin, Map.of("name", name))
                    .getBody().path("data").asText();
            // Sends the same name again to turn on the dedicated doctor pool.
            call(HttpMethod.PUT, "/api/1rx/v1/vendors/" + vendorId, admin, Map.of("name", name,
                    "hasDedicatedDoctorPool", true));
            call(HttpMethod.PUT, "/api/1rx/v1/vendors/" + vendorId + "/call-configs", admin, Map.of("callConfigs",
                    List.of(Map.of("callingPartner", "KNOWLARITY", "callerId", "8000000015"))));
            // Only the order webhook is set, pointing at a fixed local port with the vendor id in
            // the path.
            call(HttpMethod.PUT, "/api/1rx/v1/vendors/" + vendorId + "/webhook-config", admin, Map.of(
                    "orderFlowEnabled", true, "orderWebhookEndpoint", "http://localhost:4606/webhooks/" + vendorId));
            final String email = "repv" + unique() + "@example.com";
            call(HttpMethod.POST, "/api/1rx/v1/users", admin, Map.of("name", "Rep Admin", "email", email,
                    "mobile", phone(), "roleName", "ONE_RX_ADMIN", "vendorId", vendorId, "password", "Vendor@12345",
                    "confirmPassword", "Vendor@12345"));
            final String vendorToken = login(email, "Vendor@12345");
            final String[] asha = doctor(admin, vendorId, "Asha");
            final String[] bala = doctor(admin, vendorId, "Bala");
            final List<String> rx = new ArrayList<>();
            final List<String> orderIds = new ArrayList<>();
            // Four orders with one medicine each. rx and orderIds are filled in the same order, so
            // rx.get(i) is the prescription of orderIds.get(i).
            for (int i = 0; i < 4; i++) {
                final String orderId = "rep-" + unique();
                orderIds.add(orderId);
                rx.add(call(HttpMethod.POST, "/api/1rx/v1/orders", vendorToken, Map.of("pharmacyOrderId", orderId,
                        "type", "POST_ORDER", "customer", Map.of("name", "Kiran Das", "phone", phone()),
                        "medicines", List.of(Map.of("name", "Paracetamol 500mg", "quantity", 10, "days", 5))))
                        .getBody().path("data").path("myrxPrescriptionReferenceId").asText());
            }
            // Index 0 is approved by the first doctor. Index 1 is accepted and then rejected by
            // the same doctor, and the reject answer is not checked. Index 2 is approved by the
            // second doctor, and index 3 is never touched, so it stays a draft.
            approve(asha[1], vendorToken, rx.get(0));
            accept(asha[1], rx.get(1));
            call(HttpMethod.POST, RX + rx.get(1) + "/mark-onhold-or-rejected", asha[1],
                    Map.of("status", "Rejected", "reason", "Not valid"));
            approve(bala[1], vendorToken, rx.get(2));
            // Rates the three handled prescriptions: i = 0, 1 and 2 give totalPoints 8, 9 and 10
            // and greeting 0, 1 and 2. Each rating must answer 200.
            for (int i = 0; i < 3; i++) {
                assertThat(call(HttpMethod.POST, RX + rx.get(i) + "/call-rating", admin, Map.of("orderApplicable",
                        true, "callQuality", "GOOD", "totalPoints", 8 + i, "parameters", Map.of("greeting", i)))
                        .getStatusCode().value()).isEqualTo(200);
            }
            // The doctor arrays are [id, token]; only the first doctor's token is kept.
            data = new Data(vendorId, vendorToken, asha[0], asha[1], bala[0], rx, orderIds);
        }
        return data;
    }

    /** A new doctor of the vendor: [id, token]. */
    private String[] doctor(final String admin, final String vendorId, final String firstName) {
        final String email = "repd" + unique() + "@example.com";
        final String id = call(HttpMethod.POST, "/api/1rx/v1/doctors", admin, Map.of("firstName", firstName,
                "lastName", "Rep", "email", email, "phone", phone(), "speciality", "General", "vendorId", vendorId))
                .getBody().path("data").path("doctorId").asText();
        // Logs in with the password a new doctor is given; the array layout is [id, token].
        return new String[] {id, login(email, "Changeit@123")};
    }

    private void accept(final String doctorToken, final String rxId) {
        // Fails the test unless the answer's data.success is true.
        assertThat(call(HttpMethod.PUT, RX + rxId + "/accept-rx-initiate-call", doctorToken, null).getBody()
                .path("data").path("success").asBoolean()).isTrue();
    }

    private void approve(final String doctorToken, final String vendorToken, final String rxId) {
        accept(doctorToken, rxId);
        // Reads the prescription with the vendor token after the doctor has accepted it, then
        // edits it in place as PrescriptionFixtures.written() does, with 5 days.
        final ObjectNode body = (ObjectNode) call(HttpMethod.GET, RX + rxId, vendorToken, null).getBody();
        body.putObject("vitals").put("pulse", 80);
        body.path("medicines").forEach(m -> ((ObjectNode) m).put("dosage", "1-0-1").put("frequency", "d")
                .put("preference", "am").put("days", 5));
        body.withArray("diagnosis").addObject().put("diagnosisName", "Pharyngitis");
        // Saved as the doctor; the status must come back as Approved.
        assertThat(call(HttpMethod.POST, RX + "save-and-sync", doctorToken, body).getBody().path("status")
                .asText()).isEqualTo("Approved");
    }

    /** The rows of the workbook's first sheet from the one that starts with the header given, cells as shown. */
    protected static List<List<String>> sheet(final ResponseEntity<byte[]> response, final String header)
            throws IOException {
        // Checks that the content type is an OOXML spreadsheet before parsing.
        assertThat(response.getHeaders().getContentType().toString()).contains("spreadsheetml");
        final List<List<String>> rows = new ArrayList<>();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(response.getBody()))) {
            final DataFormatter formatter = new DataFormatter();
            // Only the first sheet is read. Iterating rows and cells visits only those stored in
            // the file, so missing rows or cells are skipped rather than kept as blanks.
            for (final Row row : workbook.getSheetAt(0)) {
                final List<String> cells = new ArrayList<>();
                // DataFormatter gives each cell's text as a spreadsheet would show it; the text is
                // then trimmed.
                row.forEach(cell -> cells.add(formatter.formatCellValue(cell).trim()));
                rows.add(cells);
            }
        }
        // Returns everything from the first row whose first cell equals header through the last
        // row. Empty rows are passed over, and if no row matches, orElseThrow throws
        // NoSuchElementException. indexOf finds that same row, since any earlier equal row would
        // have matched first.
        return rows.subList(rows.indexOf(rows.stream().filter(r -> !r.isEmpty() && header.equals(r.get(0)))
                .findFirst().orElseThrow()), rows.size());
    }

    protected static JsonNode body(final ResponseEntity<JsonNode> response, final int status) {
        // When the status does not match, the failure message shows the body.
        assertThat(response.getStatusCode().value()).as("%s", response.getBody()).isEqualTo(status);
        return response.getBody();
    }

    /** The message of an error answer to a call that asks for a file. */
    protected static String message(final ResponseEntity<byte[]> response, final int status) throws IOException {
        assertThat(response.getStatusCode().value()).isEqualTo(status);
        // An error answer to a file request still carries a JSON body in the byte array; it is
        // parsed here for its message field.
        return new ObjectMapper().readTree(response.getBody()).path("message").asText();
    }

    /** Waits up to ten seconds for what the service does after answering. */
    protected static void eventually(final BooleanSupplier condition) throws InterruptedException {
        // Checks up to 100 times, 100 ms apart (about 10 s), and stops early once the condition is
        // true. It then asserts once more, so a condition that is still false fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }
}
