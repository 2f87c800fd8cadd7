/*
 * Exercises the admin earnings endpoints against an earnings fixture fetched before each test. It
 * covers the month search and the per-person breakdown, the spreadsheet export with and without
 * bank columns, and marking and unmarking a month paid. It also covers listing, adding, correcting
 * and previewing vendor payout rates. Vendor A pays 30 per audio and 40 per video approval, and
 * the worked totals follow from that. Small helpers post a rate, read an error message after
 * asserting 400, and find a search row or sheet line by its identifier.
 */
package com.cyralor.onerx.service.resource;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import com.cyralor.onerx.service.support.ApiTestBase;
import com.cyralor.onerx.service.support.EarningFixtures;
import com.cyralor.onerx.service.support.EarningFixtures.Earnings;
import com.fasterxml.jackson.databind.JsonNode;

/** The admins' doctor earnings (DoctorEarningService): month grid, breakdown, export, paying a month, payout rates. */
class DoctorEarningServiceTest extends ApiTestBase {

    private static final String API = "/api/1rx/v1/doctor-earning";
    /** A month nobody approved anything in. */
    private static final String EMPTY_MONTH = "2001-01";

    private String admin;
    private Earnings e;

    @BeforeEach
    void earnings() {
        admin = adminToken();
        // The fixture's vendors, ids and month feed every request in the tests below.
        e = EarningFixtures.earnings(rest, admin);
    }

    @Test
    void searchFoldsOnePersonAcrossVendorsAndPricesEachVendorAtItsRate() {
        final JsonNode a = call(HttpMethod.POST, API + "/search", admin, Map.of("yearMonthKey", e.month(), "vendorId", e.vendorA())).getBody();
        // Filtering to vendor A leaves its two people and four approvals. The person with one
        // audio and one video earns 30 + 40 = 70, and the person with two audio earns 60.
        assertThat(a.path("rows")).hasSize(2);
        assertThat(a.path("totalApproved").asInt()).isEqualTo(4);
        assertThat(a.path("totalPayout").decimalValue()).isEqualByComparingTo("130"); // 30 + 40, and 2 x 30

        // With no vendor filter, one person's logins at both vendors fold into a single row keyed
        // by onboarding id, so doctorIds holds two entries.
        final JsonNode all = call(HttpMethod.POST, API + "/search", admin, Map.of("yearMonthKey", e.month())).getBody();
        final JsonNode person = row(all, "O:" + e.onboardingA1());
        assertThat(person.path("doctorIds")).hasSize(2);
        assertThat(person.path("payout").decimalValue()).isEqualByComparingTo("80"); // 70 at A, 10 at B
        // The fixture month is still running, so the month summary says why it cannot be paid yet.
        assertThat(all.path("month").path("blockedReason").asText()).isEqualTo("The month has not finished yet");
    }

    @Test
    void breakdownListsEveryVendorAndTheChosenVendorsDays() {
        // Naming vendor B picks whose days are listed, while the vendor list still covers both
        // vendors. The first day's 10 matches this person's payout at vendor B.
        final JsonNode b = call(HttpMethod.POST, API + "/breakdown", admin,
                Map.of("yearMonthKey", e.month(), "onboardingId", e.onboardingA1(), "vendorId", e.vendorB())).getBody();
        assertThat(b.path("vendors")).hasSize(2);
        assertThat(b.path("totalApproved").asInt()).isEqualTo(3);
        assertThat(b.path("days").get(0).path("payout").decimalValue()).isEqualByComparingTo("10");
    }

    @Test
    void exportCarriesBankDetailsOnlyWhenAskedFor() throws IOException {
        final Map<String, String> month = Map.of("yearMonthKey", e.month(), "vendorId", e.vendorA());
        final Sheet plain = sheet(fetch(HttpMethod.POST, API + "/export", admin, month));
        assertThat(plain.getRow(2).getLastCellNum()).isEqualTo((short) 9); // 5 identity, A, Total
        // With the flag, column 9 becomes the bank heading and the account number lands in column
        // 10. Column 8 still holds this person's 70 at vendor A.
        final Sheet withBank = sheet(fetch(HttpMethod.POST, API + "/export?withBankDetails=true", admin, month));
        assertThat(withBank.getRow(2).getCell(9).getStringCellValue()).isEqualTo("Bank details");
        // rowOf matches the onboarding id against column 2.
        final Row asha = rowOf(withBank, e.onboardingA1());
        assertThat(asha.getCell(10).getStringCellValue()).isEqualTo(EarningFixtures.ACCOUNT_NUMBER);
        assertThat(asha.getCell(8).getNumericCellValue()).isEqualTo(70.0);
    }

    @Test
    void onlyAFinishedMonthWithWorkCanBePaidAndOnlyAPaidOneUnmarked() {
        // Each call goes through message, which also asserts 400. The running month, a month with
        // no approvals and a month that was never paid each get their own text.
        assertThat(message(call(HttpMethod.POST, API + "/mark-paid", admin, Map.of("yearMonthKey", e.month()))))
                .isEqualTo(e.month() + " has not finished yet.");
        assertThat(message(call(HttpMethod.POST, API + "/mark-paid", admin, Map.of("yearMonthKey", EMPTY_MONTH))))
                .isEqualTo("Nobody approved anything in " + EMPTY_MONTH + ".");
        assertThat(message(call(HttpMethod.POST, API + "/unmark-paid", admin, Map.of("yearMonthKey", EMPTY_MONTH))))
                .isEqualTo(EMPTY_MONTH + " has not been marked paid.");
        // A missing body carries no month to check and is answered 400.
        assertThat(call(HttpMethod.POST, API + "/mark-paid", admin, null).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void rateCardsShowEachVendorsRateInForce() {
        final JsonNode cards = call(HttpMethod.GET, API + "/payout-rates", admin, null).getBody().path("data");
        // The loop keeps the last card for vendor A. With no match, a stays null and the test
        // fails on the next line.
        JsonNode a = null;
        for (final JsonNode card : cards) {
            a = e.vendorA().equals(card.path("vendorId").asText()) ? card : a;
        }
        assertThat(a.path("currentSpec").asText()).isEqualTo("FIXED:audio=30,video=40");
        assertThat(a.path("currentDescription").asText()).isEqualTo("Audio 30, Video 40");
        assertThat(a.path("earningWithoutRate").asBoolean()).isFalse();
    }

    @Test
    void aRateIsAddedOnceThenCorrected() {
        final Map<String, String> add = Map.of("vendorId", e.vendorB(), "effectiveFromMonth", "2000-01",
                "rateSpec", "FIXED:audio=5", "mode", "ADD");
        // Adding a new start month for vendor B leaves two history entries, so vendor B had one
        // rate beforehand.
        assertThat(call(HttpMethod.POST, API + "/payout-rates", admin, add).getBody().path("history")).hasSize(2);
        // The same ADD sent again is refused, because each start month may hold only one rate.
        assertThat(message(call(HttpMethod.POST, API + "/payout-rates", admin, add)))
                .isEqualTo("A rate already starts 2000-01. Fix that one instead of adding another.");
        // Correcting accepts an unpadded month, a spec with surrounding spaces and a lowercase
        // mode. The stored spec comes back trimmed at history index 1, so the corrected entry is
        // the one added above.
        final JsonNode fixed = call(HttpMethod.POST, API + "/payout-rates", admin, Map.of("vendorId", e.vendorB(),
                "effectiveFromMonth", "2000-1", "rateSpec", " FIXED:audio=6 ", "mode", "correct")).getBody();
        assertThat(fixed.path("history").get(1).path("rateSpec").asText()).isEqualTo("FIXED:audio=6");
    }

    @Test
    void previewPricesTheWindowUnderBothRatesWithoutSaving() {
        // Prices vendor A's approvals under the current and proposed rates. The current 130
        // against the proposed 210 gives a difference of 80.
        final JsonNode impact = call(HttpMethod.POST, API + "/payout-rates/preview-impact", admin, Map.of("vendorId",
                e.vendorA(), "effectiveFromMonth", e.month(), "rateSpec", "FIXED:audio=50,video=60", "mode", "CORRECT")).getBody();
        assertThat(impact.path("totalOldPayout").decimalValue()).isEqualByComparingTo("130");
        assertThat(impact.path("totalNewPayout").decimalValue()).isEqualByComparingTo("210"); // 50 + 60, and 2 x 50
        assertThat(impact.path("totalDifference").decimalValue()).isEqualByComparingTo("80");
        // The rate list must not contain the proposed spec afterwards, which shows the preview
        // saved nothing.
        assertThat(call(HttpMethod.GET, API + "/payout-rates", admin, null).getBody().toString())
                .doesNotContain("FIXED:audio=50,video=60");
    }

    @Test
    void badRatesAndModesAreRefused() {
        // CORRECT needs a rate that already starts in the given month, and vendor A has none
        // starting there.
        assertThat(message(rate(e.vendorA(), "1999-01", "FIXED:audio=5", "CORRECT")))
                .isEqualTo("No rate starts 1999-01, so there is nothing to fix there. Add a new rate instead.");
        // The SLAB spec cannot be read, the unknown mode is named as such, and the unknown vendor
        // id is echoed back in the message.
        assertThat(message(rate(e.vendorA(), "1999-01", "SLAB:10=8", "ADD"))).startsWith("Payout rate could not be read");
        assertThat(message(rate(e.vendorA(), "1999-01", "FIXED:audio=5", "REPLACE"))).startsWith("Unknown save mode");
        assertThat(message(rate("NoSuchVendor", "1999-01", "FIXED:audio=5", "ADD"))).isEqualTo("No such vendor: NoSuchVendor");
    }

    @Test
    void badInputIsRefused() {
        // Month 13 is out of range.
        assertThat(message(call(HttpMethod.POST, API + "/search", admin, Map.of("yearMonthKey", "2026-13"))))
                .startsWith("Invalid month");
        // A breakdown needs a person, and neither doctorId nor onboardingId is given here.
        assertThat(message(call(HttpMethod.POST, API + "/breakdown", admin, Map.of("yearMonthKey", e.month()))))
                .isEqualTo("A doctor or an onboarding id is required");
        // An unknown doctor id answers 404 rather than 400.
        assertThat(call(HttpMethod.POST, API + "/breakdown", admin, Map.of("yearMonthKey", e.month(), "doctorId", "no-such"))
                .getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void aDoctorSeesNoneAndAVendorAdminOnlyTheirVendor() {
        // A doctor's own login may not use the admin search.
        final String doctor = login(e.emailA1(), EarningFixtures.DOCTOR_PASSWORD);
        assertThat(call(HttpMethod.POST, API + "/search", doctor, Map.of("yearMonthKey", e.month())).getStatusCode())
                .isEqualTo(HttpStatus.FORBIDDEN);

        final String email = "admin-" + e.doctorB1() + "@example.com";
        // The full admin creates an ONE_RX_ADMIN user tied to vendor B.
        call(HttpMethod.POST, "/api/1rx/v1/users", admin, Map.of("name", "Vendor Admin", "email", email, "mobile",
                "9000000002", "roleName", "ONE_RX_ADMIN", "vendorId", e.vendorB(), "password", "Vendor@12345",
                "confirmPassword", "Vendor@12345"));
        final String vendorAdmin = login(email, "Vendor@12345");
        // The request asks for vendor A, yet the only vendor row is vendor B, so the vendor
        // admin's own vendor wins over the filter.
        final JsonNode seen = call(HttpMethod.POST, API + "/search", vendorAdmin,
                Map.of("yearMonthKey", e.month(), "vendorId", e.vendorA())).getBody();
        assertThat(seen.path("vendorRows")).hasSize(1);
        assertThat(seen.path("vendorRows").get(0).path("vendorId").asText()).isEqualTo(e.vendorB());
        // Rate cards stay closed to a vendor admin.
        assertThat(call(HttpMethod.GET, API + "/payout-rates", vendorAdmin, null).getStatusCode())
                .isEqualTo(HttpStatus.FORBIDDEN);
    }

    private ResponseEntity<JsonNode> rate(final String vendorId, final String month, final String spec, final String mode) {
        return call(HttpMethod.POST, API + "/payout-rates", admin,
                Map.of("vendorId", vendorId, "effectiveFromMonth", month, "rateSpec", spec, "mode", mode));
    }

    /**
     * Asserts 400 before reading, so every message check also proves that the request was refused.
     */
    private static String message(final ResponseEntity<JsonNode> response) {
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        return response.getBody().path("message").asText();
    }

    /**
     * Looks up a row by its personKey, for example O: followed by an onboarding id, and fails the
     * test when no row matches.
     */
    private static JsonNode row(final JsonNode search, final String personKey) {
        for (final JsonNode row : search.path("rows")) {
            if (personKey.equals(row.path("personKey").asText())) {
                return row;
            }
        }
        throw new AssertionError("No row for " + personKey);
    }

    /**
     * Asserts 200, then opens the bytes as an XLSX workbook and returns its first sheet.
     */
    private static Sheet sheet(final ResponseEntity<byte[]> xlsx) throws IOException {
        assertThat(xlsx.getStatusCode()).isEqualTo(HttpStatus.OK);
        return new XSSFWorkbook(new ByteArrayInputStream(xlsx.getBody())).getSheetAt(0);
    }

    private static Row rowOf(final Sheet sheet, final String onboardingId) {
        for (final Row row : sheet) {
            // Lines with no cell in column 2 are skipped before that column is read as text.
            if (row.getCell(2) != null && onboardingId.equals(row.getCell(2).getStringCellValue())) {
                return row;
            }
        }
        throw new AssertionError("No line for " + onboardingId);
    }
}
