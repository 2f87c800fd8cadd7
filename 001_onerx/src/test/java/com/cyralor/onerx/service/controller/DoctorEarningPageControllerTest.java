/*
 * Fetches the two earning pages as the root admin and as a doctor signed in with the
 * EarningFixtures password. The rendered HTML is checked for vendor choices, form fields and the
 * API paths the page scripts call.
 */
package com.cyralor.onerx.service.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.cyralor.onerx.service.support.ApiTestBase;
import com.cyralor.onerx.service.support.EarningFixtures;
import com.cyralor.onerx.service.support.EarningFixtures.Earnings;

/** The doctor earning pages (DoctorEarningPageController): the admins' grid page and a doctor's own page. */
class DoctorEarningPageControllerTest extends ApiTestBase {

    private static final String GRID = "/app/doctors/prescription-approval-count";
    private static final String MINE = "/app/doctors/my-approval-count";

    @Test
    void aRootAdminGetsTheGridPageWithEveryVendorToPick() {
        final Earnings e = EarningFixtures.earnings(rest, adminToken());
        final String page = page(GRID, adminToken());
        // e.vendorA() must appear as an option, which shows that the root page lists the vendors.
        assertThat(page).contains("Signed in as ROOT").contains("value=\"" + e.vendorA() + "\"")
                .contains("name=\"yearMonthKey\"", "/api/1rx/v1/doctor-earning/", "'breakdown'", "'export'", "id=\"mark-paid\"");
    }

    @Test
    void aDoctorGetsTheirOwnPageButNotTheGrid() {
        final Earnings e = EarningFixtures.earnings(rest, adminToken());
        final String doctor = login(e.emailA1(), EarningFixtures.DOCTOR_PASSWORD);
        assertThat(page(MINE, doctor)).contains("<h1>My approval count</h1>", "/api/1rx/v1/doctor-earning/me?yearMonthKey=");
        // A refused page still has a body, so the check looks for "403" in the text instead of at
        // the status.
        assertThat(page(GRID, doctor)).contains("403").doesNotContain("Prescription approval count");
        assertThat(page(MINE, null)).contains("403");
    }

    private String page(final String path, final String token) {
        // Assumes a body is always present; a null body would throw here.
        return new String(fetch(HttpMethod.GET, path, token, null).getBody(), StandardCharsets.UTF_8);
    }
}
