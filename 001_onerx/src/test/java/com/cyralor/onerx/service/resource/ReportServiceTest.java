/*
 * Exercises each report through its HTTP endpoint with a vendor, admin or doctor token from
 * data(). Reports come back as JSON counts and pages, as spreadsheets read back by sheet(), or as
 * report requests that are built later and moved on by the builder's callbacks. Some tests first
 * write rows straight into tables through jdbc, so the expected sums are fixed by the test.
 * Results that arrive later are polled with eventually(), and each endpoint's refusals (inverted
 * dates, a zero limit, unknown ids, another vendor's request) are checked beside the success path.
 */
package com.cyralor.onerx.service.resource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.client.RestTemplate;

import com.cyralor.onerx.service.support.ReportFixtures;
import com.fasterxml.jackson.databind.JsonNode;

/** The reports, exports and report requests of ReportService, and the report builder's callbacks. */
class ReportServiceTest extends ReportFixtures {

    /**
     * Base URL of the report builder, used to arm a failed build in
     * aFailedBuildIsListedWithItsErrorAndCannotBeDownloaded.
     */
    @Value("${aws.lambda.endpoint}")
    private String lambdaUrl;

    /**
     * Collects one field from every element of a JSON array, in order. An element without the
     * field gives an empty string rather than failing, so a missing field shows up as a wrong
     * value in the assertion.
     */
    private static List<String> texts(final JsonNode array, final String field) {
        return StreamSupport.stream(array.spliterator(), false).map(n -> n.path(field).asText())
                .collect(Collectors.toList());
    }

    @Test
    void statusCountCountsTheVendorsPrescriptionsAndADoctorsOwn() {
        final Data d = data();
        // The window runs from one hour back to one minute ahead, so it covers the prescriptions
        // data() has just made.
        final Map<String, Object> window = Map.of("startTimeMillis", System.currentTimeMillis() - 3_600_000L,
                "endTimeMillis", System.currentTimeMillis() + 60_000L, "filterType", "DAILY");
        final JsonNode all = body(call(POST, REPORTS + "/prescription-status-count-report", d.vendorToken(),
                window), 200).path("data");
        // Two approved, one draft and one rejected make the total of 4 checked next.
        assertThat(all.path("statusCounts").toString()).isEqualTo("{\"Approved\":2,\"Draft\":1,\"Rejected\":1}");
        assertThat(all.path("totalCount").asLong()).isEqualTo(4);
        // a doctor sees only the prescriptions assigned to them
        assertThat(body(call(POST, REPORTS + "/prescription-status-count-report", d.ashaToken(), window), 200)
                .path("data").path("statusCounts").toString()).isEqualTo("{\"Approved\":1,\"Rejected\":1}");
    }

    @Test
    void statusCountRefusesAnUnknownFilterTypeOrAnInvertedWindow() {
        final String token = data().vendorToken();
        // Only the filter type is wrong here (1 is before 2), so the refusal must come from the
        // filter check, and its message ends with the accepted values.
        assertThat(body(call(POST, REPORTS + "/prescription-status-count-report", token, Map.of("startTimeMillis", 1,
                "endTimeMillis", 2, "filterType", "weekly")), 400).path("message").asText()).endsWith("daily,hourly");
        assertThat(body(call(POST, REPORTS + "/prescription-status-count-report", token, Map.of("startTimeMillis", 2,
                "endTimeMillis", 1, "filterType", "daily")), 400).path("message").asText())
                .isEqualTo("startTimeMillis cannot be greater than endTimeMillis");
    }

    @Test
    void webhookHistoryListsTheWebhooksOfAnOrder() {
        final Data d = data();
        final JsonNode page = body(call(POST, REPORTS + "/search-webhooks", d.vendorToken(),
                Map.of("limit", 10, "searchText", d.orderIds().get(0))), 200);
        assertThat(texts(page.path("data"), "pharmacyOrderId")).isNotEmpty().containsOnly(d.orderIds().get(0));
        assertThat(texts(page.path("data"), "eventName")).contains("APPROVED");
        // A limit of 0 is refused rather than returning an empty page.
        assertThat(body(call(POST, REPORTS + "/search-webhooks", d.vendorToken(), Map.of("limit", 0)), 400)
                .path("message").asText()).isEqualTo("Invalid limit or offset.");
    }

    @Test
    void sftpHistoryPagesADaysTransfersNewestFirst() {
        final String vendor = "sftp" + unique();
        final long now = System.currentTimeMillis();
        // Two transfers for a fresh vendor: a.zip two seconds ago and b.zip one second ago, so
        // newest first gives b.zip, then a.zip.
        jdbc.update("insert into sftp_history values (?, ?, 'a.zip', 'SUCCESS', null, ?), (?, ?, 'b.zip', 'FAILED',"
                + " 'refused', ?)", vendor + "1", vendor, now - 2000, vendor + "2", vendor, now - 1000);
        // With limit 1 and offset 1 the page holds only the second, older transfer, while
        // recordsTotal still counts both matching rows.
        final JsonNode page = body(call(POST, REPORTS + "/search-sftp", adminToken(), Map.of("limit", 1, "offset", 1,
                "vendorId", vendor, "creationDate", today())), 200);
        assertThat(page.path("recordsTotal").asLong()).isEqualTo(2);
        assertThat(texts(page.path("data"), "fileName")).containsExactly("a.zip");
    }

    @Test
    void doctorPerformanceCountsEachDoctorsDecisionsForTheCallersOwnVendor() {
        final Data d = data();
        // a vendor's caller gets its own vendor, whatever the body names
        final JsonNode performances = body(call(POST, REPORTS + "/doctor-performance", d.vendorToken(),
                Map.of("vendorId", "ROOT", "dateAfter", at(-1), "dateBefore", at(1))), 200).path("performances");
        assertThat(performances.size()).isEqualTo(2);
        assertThat(performances.path(d.asha()).path("doctorName").asText()).isEqualTo("Asha Rep");
        assertThat(performances.path(d.asha()).path("approvedOrders").asLong()).isEqualTo(1);
        assertThat(performances.path(d.asha()).path("rejectedOrders").asLong()).isEqualTo(1);
        assertThat(performances.path(d.bala()).path("approvedOrders").asLong()).isEqualTo(1);
    }

    @Test
    void doctorPerformanceExportIsAWorkbookOfTheDoctorsByName() throws Exception {
        final List<List<String>> rows = sheet(fetch(POST, REPORTS + "/doctor-performance/export",
                data().vendorToken(), Map.of("dateAfter", at(-1), "dateBefore", at(1))), "Doctor id");
        assertThat(rows.get(0)).startsWith("Doctor id", "Doctor name", "Assigned orders", "Approved orders");
        // Column 1 is the doctor's name and column 3 the approved orders; column 4 is the one
        // after it. The rows come out sorted by name.
        assertThat(rows.subList(1, rows.size())).extracting(r -> r.get(1) + " " + r.get(3) + " " + r.get(4))
                .containsExactly("Asha Rep 1 1", "Bala Rep 1 0");
    }

    @Test
    void callAuditExportIsAWorkbookOfTheRatingsWithTheirParameters() throws Exception {
        final Data d = data();
        final List<List<String>> rows = sheet(fetch(POST, REPORTS + "/prescriptions/call-audit-rating/export",
                adminToken(), Map.of("vendorId", d.vendorId(), "creationDateAfter", at(-2), "creationDateBefore",
                        at(1))), "Vendor id");
        assertThat(rows.get(0)).contains("Prescription id", "Total points", "Greeting");
        // The Greeting column is found by its header rather than by a fixed index, so the check
        // does not depend on where the rating parameters fall.
        final int greeting = rows.get(0).indexOf("Greeting");
        // The three rated prescriptions score 0, 1 and 2 for Greeting. Row order is not fixed, so
        // any order is accepted.
        assertThat(rows.subList(1, rows.size())).extracting(r -> r.get(1) + " " + r.get(greeting))
                .containsExactlyInAnyOrder(d.rx().get(0) + " 0", d.rx().get(1) + " 1", d.rx().get(2) + " 2");
        // With the dates swapped the export is refused with 400 and a message, instead of
        // producing a file.
        assertThat(message(fetch(POST, REPORTS + "/prescriptions/call-audit-rating/export", d.vendorToken(),
                Map.of("creationDateAfter", at(1), "creationDateBefore", at(-1))), 400))
                .isEqualTo("End Date can not be less than Start Date");
    }

    @Test
    void callAuditExportsStopWhereTheVendorTurnsThemOff() throws Exception {
        final String admin = adminToken();
        final String vendor = call(POST, "/api/1rx/v1/vendors", admin, Map.of("name", "Off " + unique()))
                .getBody().path("data").asText();
        // Setting prescription.audit.export.allowed to false on the vendor turns off both the
        // export and the gap report requests, even for the admin.
        call(PUT, "/api/1rx/v1/vendors/" + vendor + "/properties", admin, Map.of("properties", List.of(
                Map.of("propertyName", "prescription.audit.export.allowed", "propertyValue", "false"))));
        assertThat(message(fetch(POST, REPORTS + "/prescriptions/call-audit-rating/export", admin,
                Map.of("vendorId", vendor)), 403)).startsWith("Call Audit Export not Allowed");
        assertThat(call(POST, REPORTS + "/call-audit-gaps/requests", admin, Map.of("vendorId", vendor))
                .getStatusCode().value()).isEqualTo(403);
    }

    @Test
    void zeroCallExportHasTheDaysOrdersNoCallGotThrough() throws Exception {
        final Data d = data();
        // the approved order's call is reported completed by the calling stand-in a little after the answer
        eventually(() -> {
            try {
                final List<String> orders = sheet(fetch(POST, REPORTS + "/orders/zero-call", d.vendorToken(),
                        Map.of("orderedDate", today())), "Vendor id").stream().map(r -> r.get(1)).collect(Collectors.toList());
                return orders.contains(d.orderIds().get(3)) && !orders.contains(d.orderIds().get(0));
            } catch (final Exception e) {
                // A failed fetch or parse is rethrown as an AssertionError that keeps the cause.
                throw new AssertionError(e);
            }
        });
        // A body without orderedDate is refused with 400.
        assertThat(message(fetch(POST, REPORTS + "/orders/zero-call", d.vendorToken(), Map.of()), 400))
                .isEqualTo("Provide a valid ordered date");
    }

    @Test
    void doctorAllTimeReportSumsTheDoctorsPeriods() {
        final Data d = data();
        final long now = System.currentTimeMillis();
        // Existing rows for this doctor are removed first, so only the two periods written next
        // are summed.
        jdbc.update("delete from analytics_doctor_performance where doctor_id = ?", d.asha());
        // Two periods for the doctor: 10 handled, 7 approved, 2 rejected, 1 cancelled over
        // 36000000 ms (10 h), and 5, 4, 1, 0 over 54000000 ms (15 h).
        jdbc.update("insert into analytics_doctor_performance values (?, 10, 7, 2, 1, 36000000, ?),"
                + " (?, 5, 4, 1, 0, 54000000, ?)", d.asha(), now - 172_800_000L, d.asha(), now - 86_400_000L);
        final JsonNode report = body(call(GET, REPORTS + "/doctors/" + d.asha(), d.vendorToken(), null), 200);
        assertThat(report.path("doctorDetails").path("fullName").asText()).isEqualTo("Asha Rep");
        // Sums of the two rows: 10+5=15, 7+4=11, 2+1=3, 1+0=1.
        assertThat(List.of(report.path("totalOrdersHandled").asLong(), report.path("totalOrdersApproved").asLong(),
                report.path("totalOrdersRejected").asLong(), report.path("totalOrdersCancelled").asLong()))
                .containsExactly(15L, 11L, 3L, 1L);
        // her two rated prescriptions, 8 and 9 points
        assertThat(report.path("ordersAudited").asLong()).isEqualTo(2);
        // (8 + 9) / 2 = 8.5.
        assertThat(report.path("avgAuditScore").asDouble()).isEqualTo(8.5);
        // 25 hours logged in: one whole day, 25 hours
        assertThat(report.path("avgOrdersHandledPerDay").asDouble()).isEqualTo(15.0);
        // 15 orders / 25 hours = 0.6.
        assertThat(report.path("avgOrdersHandledPerHour").asDouble()).isEqualTo(0.6);
        // An unknown doctor id gives 400, not 404.
        assertThat(call(GET, REPORTS + "/doctors/nope" + unique(), d.vendorToken(), null).getStatusCode().value())
                .isEqualTo(400);
    }

    @Test
    void doctorSummaryPagesTheVendorsDoctorStatistics() {
        final Data d = data();
        // Old rows for both doctors are cleared so the page holds exactly the two rows written
        // next.
        jdbc.update("delete from doctor_statistics where doctor_id in (?, ?)", d.asha(), d.bala());
        jdbc.update("insert into doctor_statistics values (?, 15, 11, 3, 1, 2, 8.5, 90000000),"
                + " (?, 4, 4, 0, 0, 1, 10, 1800000)", d.asha(), d.bala());
        final JsonNode page = body(call(POST, REPORTS + "/summary/doctors", d.vendorToken(), Map.of("limit", 10)),
                200);
        assertThat(page.path("recordsTotal").asLong()).isEqualTo(2);
        assertThat(texts(page.path("data"), "totalOrdersHandled")).containsExactlyInAnyOrder("15", "4");
        assertThat(texts(page.path("data"), "ordersAudited")).containsExactlyInAnyOrder("2", "1");
        // The stored score 10 comes back as a decimal, 10.0.
        assertThat(texts(page.path("data"), "avgAuditScore")).containsExactlyInAnyOrder("8.5", "10.0");
    }

    @Test
    void aRequestedCallAuditGapsReportIsBuiltListedAndDownloaded() throws Exception {
        final Data d = data();
        // The request is accepted with 202 and returned at once with status REQUESTED; the file is
        // built later.
        final JsonNode requested = body(call(POST, REPORTS + "/call-audit-gaps/requests", d.vendorToken(),
                Map.of("doctorId", d.asha(), "auditDateAfter", at(-24), "auditDateBefore", at(0))), 202);
        final String id = requested.path("id").asText();
        assertThat(requested.path("status").asText()).isEqualTo("REQUESTED");
        // The request's description ends with the doctor and the caller's vendor id.
        assertThat(requested.path("subDetails").asText()).endsWith("doctor: " + d.asha() + " | client: " + d.vendorId());
        // get(0) relies on this request being the first one listed for the vendor; polling goes on
        // until it is marked downloadable.
        eventually(() -> call(GET, REPORTS + "/requests", d.vendorToken(), null).getBody().get(0).path("downloadable")
                .asBoolean());
        final JsonNode link = body(call(GET, REPORTS + "/requests/" + id + "/download", d.vendorToken(), null), 200);
        // The download endpoint gives a URL that is fetched without a token. Its first two bytes,
        // PK, are the ZIP signature that spreadsheet files start with.
        final byte[] file = new RestTemplate().getForObject(URI.create(link.path("url").asText()), byte[].class);
        assertThat(new String(file, 0, 2)).isEqualTo("PK");
        // a failure reported after completion changes nothing
        call(POST, "/api/1rx/v1/report-integration/" + id + "/fail", null, Map.of("errorMessage", "late"));
        assertThat(call(GET, REPORTS + "/requests", d.vendorToken(), null).getBody().get(0).path("status").asText())
                .isEqualTo("COMPLETED");
    }

    @Test
    void aFailedBuildIsListedWithItsErrorAndCannotBeDownloaded() throws Exception {
        final Data d = data();
        // Arms the builder to fail its next build with this message, so the request made next is
        // the one that fails.
        new RestTemplate().postForObject(lambdaUrl + "/control/fail-next-report", Map.of("errorMessage",
                "builder down"), JsonNode.class);
        // An empty body is enough to make a request.
        final String id = body(call(POST, REPORTS + "/call-audit-gaps/requests", d.vendorToken(), Map.of()), 202)
                .path("id").asText();
        eventually(() -> "FAILED".equals(call(GET, REPORTS + "/requests", d.vendorToken(), null).getBody().get(0)
                .path("status").asText()));
        assertThat(call(GET, REPORTS + "/requests", d.vendorToken(), null).getBody().get(0).path("errorMessage")
                .asText()).isEqualTo("builder down");
        // A failed request cannot be downloaded: 400 with a "not ready" message.
        assertThat(body(call(GET, REPORTS + "/requests/" + id + "/download", d.vendorToken(), null), 400)
                .path("message").asText()).contains("not ready");
    }

    @Test
    void reportRequestsStayWithTheirVendorAndRefuseWrongInput() {
        final Data d = data();
        // The admin's request has to stay out of the vendor's list and out of the vendor's reach.
        final String rootRequest = body(call(POST, REPORTS + "/call-audit-gaps/requests", adminToken(), Map.of()),
                202).path("id").asText();
        assertThat(texts(call(GET, REPORTS + "/requests", d.vendorToken(), null).getBody(), "id"))
                .doesNotContain(rootRequest);
        // Another vendor's request gives 403, while an unknown id gives 404.
        assertThat(call(GET, REPORTS + "/requests/" + rootRequest + "/download", d.vendorToken(), null)
                .getStatusCode().value()).isEqualTo(403);
        assertThat(call(GET, REPORTS + "/requests/nope/download", d.vendorToken(), null).getStatusCode().value())
                .isEqualTo(404);
        // An unrecognised code filter is refused with 400.
        assertThat(call(GET, REPORTS + "/requests?code=nope", d.vendorToken(), null).getStatusCode().value())
                .isEqualTo(400);
        assertThat(body(call(POST, REPORTS + "/call-audit-gaps/requests", d.vendorToken(), Map.of("auditDateAfter",
                at(1), "auditDateBefore", at(-1))), 400).path("message").asText())
                .isEqualTo("To date can not be earlier than From date");
        // Callbacks for an unknown request id give 404.
        assertThat(call(POST, "/api/1rx/v1/report-integration/nope/in-progress", null, Map.of()).getStatusCode()
                .value()).isEqualTo(404);
    }
}
