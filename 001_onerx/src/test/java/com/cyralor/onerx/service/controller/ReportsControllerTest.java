/*
 * Fetches each report page under /app/reports/ with the root token, a vendor token from data(), or
 * none. The HTML is checked for the form fields, exports and API paths the page scripts use. Only
 * page content is checked, so a refusal shows as "403" text.
 */
package com.cyralor.onerx.service.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.cyralor.onerx.service.support.ReportFixtures;

/** The report pages of ReportsController, rendered with what the controller puts in the model. */
class ReportsControllerTest extends ReportFixtures {

    private String page(final String path, final String token) {
        // Every path is relative to /app/reports/, and the body is read as UTF-8 without checking
        // the status.
        return new String(fetch(HttpMethod.GET, "/app/reports/" + path, token, null).getBody(), StandardCharsets.UTF_8);
    }

    @Test
    void doctorPerformancePage() {
        assertThat(page("doctors/performance", adminToken())).contains("<h1>Doctor performance</h1>",
                "name=\"dateAfter\"", "'doctor-performance'", "'doctor-performance/export'");
    }

    @Test
    void performanceAnalyticsPageFillsTheFormFromTheQueryOrWithYesterdayToToday() {
        // Query values fill the form as given. toDate, absent from the query, is expected to
        // default to today().
        assertThat(page("doctors/performance-analytics?doctorId=d15&fromDate=01-Dec-2026", adminToken()))
                .contains("name=\"doctorId\" value=\"d15\"", "name=\"fromDate\" value=\"01-Dec-2026\"",
                        "name=\"toDate\" value=\"" + today() + "\"",
                        "/api/1rx/v1/reports/prescription-status-count-report");
    }

    @Test
    void doctorSummaryPageNamesTheDoctor() {
        // The path segment comes back twice: as shown text and as a script constant.
        assertThat(page("doctors/d15x/summary", adminToken())).contains("<span>d15x</span>",
                "const doctorId = \"d15x\";", "/api/1rx/v1/reports/doctors/");
    }

    @Test
    void callAuditPageOffersRootTheVendors() {
        final Data d = data();
        // Root gets a vendor select that includes the fixture vendor; the vendor's own token gets
        // the same page without any select.
        assertThat(page("orders/call-audit", adminToken())).contains("<option value=\"" + d.vendorId() + "\">",
                "name=\"creationDateAfter\"", "/api/1rx/v1/reports/prescriptions/call-audit-rating/export");
        assertThat(page("orders/call-audit", d.vendorToken())).contains("Order call audit report")
                .doesNotContain("<select");
    }

    @Test
    void zeroCallPage() {
        assertThat(page("orders/zero-call", adminToken())).contains("<h1>Zero call orders report</h1>",
                "name=\"orderedDate\"", "/api/1rx/v1/reports/orders/zero-call");
    }

    @Test
    void sftpPageIsForRootOnly() {
        assertThat(page("sftp", adminToken())).contains("<h1>SFTP reports</h1>",
                "/api/1rx/v1/reports/search-sftp");
        // A vendor token is refused with the 403 page.
        assertThat(page("sftp", data().vendorToken())).contains("403", "You are not Authorized to view this Page");
    }

    @Test
    void callAuditGapsPageShowsThePollInterval() {
        // 5000 appears both as shown text and as the script's poll interval in milliseconds.
        assertThat(page("call-audit-gaps", adminToken())).contains("<h1>Call audit gaps</h1>", "<span>5000</span>",
                "const pollMillis = 5000;", "'call-audit-gaps/requests'", "'/download'");
    }

    @Test
    void aPageWithoutSignInIsForbidden() {
        assertThat(page("orders/zero-call", null)).contains("403 - Access forbidden");
    }
}
