/*
 * Renders the medicines page for the root admin, a vendor's client and no sign-in, and compares
 * only the HTML. The admin gets a vendor select that includes the vendor just created; the client
 * gets none.
 */
package com.cyralor.onerx.service.controller;

import static com.cyralor.onerx.service.support.MedicineFixtures.clientToken;
import static com.cyralor.onerx.service.support.MedicineFixtures.vendor;
import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import com.cyralor.onerx.service.support.ApiTestBase;

/** The medicines page of MedicineController. */
class MedicineControllerTest extends ApiTestBase {

    private String page(final String token) {
        final ResponseEntity<byte[]> response = fetch(HttpMethod.GET, "/app/medicines", token, null);
        // Every case, the forbidden one included, must come back with 200, so access shows only in
        // the page content.
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        return new String(response.getBody(), StandardCharsets.UTF_8);
    }

    @Test
    void theAdminSeesTheMedicinesPageWithEveryVendorToChooseFrom() {
        final String admin = adminToken();
        final String vendor = vendor(this, admin);
        assertThat(page(admin)).contains("<h1>Medicines</h1>", "<option value=\"" + vendor + "\">Med Vendor ",
                "name=\"medicineName\"", "name=\"composition\"", "/api/1rx/v1/medicines/search-prescriptions");
    }

    @Test
    void aClientGetsNoVendorChoiceAndNoSignInGetsTheForbiddenPage() {
        final String admin = adminToken();
        assertThat(page(clientToken(this, admin, vendor(this, admin)))).contains("<h1>Medicines</h1>")
                .doesNotContain("<select");
        // With no token, the forbidden page is rendered instead of the medicines page.
        assertThat(page(null)).contains("403 - Access forbidden");
    }
}
