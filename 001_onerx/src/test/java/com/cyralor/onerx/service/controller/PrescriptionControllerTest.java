/*
 * Renders the prescription pages for doctors, the root admin and no sign-in. PrescriptionFixtures
 * creates the doctor, orders and prescriptions in the states each page needs. Results are read
 * from the HTML alone: model values such as names, the form fields, the script paths each page
 * calls, and "403" or "400" bodies for refused roles and unknown ids.
 */
package com.cyralor.onerx.service.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.cyralor.onerx.service.support.PrescriptionFixtures;

/** PrescriptionController: the prescription pages, each rendering what the controller puts in its model. */
class PrescriptionControllerTest extends PrescriptionFixtures {

    private String page(final String path, final String token) {
        // Decodes the body as UTF-8 and expects one to be present. The status is not checked, so
        // error pages are told apart by their text.
        return new String(fetch(GET, path, token, null).getBody(), StandardCharsets.UTF_8);
    }

    @Test
    void thePrescriptionsPageShowsTheDoctorAndVendor() {
        final Doctor doctor = doctor();
        assertThat(page("/app/prescriptions", doctor.token())).contains("Doctor: <span>Asha Rao</span>",
                "SIP calling: <span>disabled</span>");
        // With spa=true the same view comes back as a fragment without the html wrapper, still
        // carrying its form fields, call action and notification topic.
        assertThat(page("/app/prescriptions?spa=true", doctor.token())).doesNotContain("<html").contains("Asha Rao",
                "name=\"breakTimeInMinutes\"", "accept-rx-initiate-call", "/user/topic/private-notifications");
        // The root admin gets the search form and the export instead of a doctor's view.
        assertThat(page("/app/prescriptions", adminToken())).contains("id=\"search-form\"", "export-search-as-excel");
        assertThat(page("/app/prescriptions", null)).contains("403");
    }

    @Test
    void theUpdatePageIsForAdministrators() {
        // vendorId() runs before the fetch, and its value must then appear on the rendered page.
        vendorId();
        assertThat(page("/app/prescriptions/update", adminToken())).contains("Update prescriptions", vendorId(),
                "doctors/auto-suggest", "prescriptions/reassign");
        assertThat(page("/app/prescriptions/update", doctor().token())).contains("403");
    }

    @Test
    void theNextDraftIsTheDoctorsNextOpenPrescription() {
        final Doctor doctor = doctor();
        final String open = accepted(doctor);
        // Asking for the next draft after an approved prescription returns the doctor's open one.
        // Asking after that open one reaches the end of the list.
        assertThat(page("/app/prescriptions/next-draft-rx/" + approved(doctor()) + "?spa=true", doctor.token()))
                .contains(open);
        assertThat(page("/app/prescriptions/next-draft-rx/" + open + "?spa=true", doctor()
                .token())).contains("You have reached the end of the list.");
    }

    @Test
    void aNewPrescriptionStartsAsADraftOfTheDoctor() {
        assertThat(page("/app/prescriptions/new", doctor().token())).contains("New prescription", "Draft",
                "Asha Rao", "name=\"patientId\"", "Save prescription", "'prescriptions' + (action");
    }

    @Test
    void aPatientsNewPrescriptionShowsThePatient() {
        final Doctor doctor = doctor();
        // The patient id is read from the prescription that an order created.
        final String patientId = rx(order()).path("patientId").asText();
        assertThat(page("/app/patients/" + patientId + "/prescription", doctor.token())).contains("Kiran Das",
                "Draft");
        // An unknown id renders the 400 page, not an empty form.
        assertThat(page("/app/patients/no-such-rx/prescription", doctor.token())).contains("400");
    }

    @Test
    void theAuditAndCallRatingPagesLinkThePrescription() {
        final String rxId = order();
        assertThat(page("/app/prescriptions/" + rxId + "/audit", adminToken())).contains("Prescription audit",
                "/app/patients/prescription/" + rxId, "/audit-details");
        assertThat(page("/app/prescriptions/" + rxId + "/call/rating", adminToken()))
                .contains("Prescription call rating", rxId, "/download", "name=\"callQuality\"", "/call-rating");
    }

    @Test
    void theDoctorsPrescriptionPageShowsItsMedicinesByName() {
        final Doctor doctor = doctor();
        final String rxId = approved(doctor);
        assertThat(page("/app/patients/prescription/" + rxId, doctor.token())).contains("Kiran Das",
                "Paracetamol 500mg", "Cetirizine 10mg", "Daily", "After Meal", "id=\"rx-medicines\"",
                "value=\"save-draft\"", "value=\"save-and-sync\"", "/mark-onhold-or-rejected", "medicines/auto-suggest",
                "/call'", "/app/prescriptions/next-draft-rx/", "reason.name = 'rejectionReason'", "id=\"rx-status\"");
        assertThat(page("/app/patients/prescription/no-such-rx", doctor.token())).contains("400");
    }

    @Test
    void theUploadedPrescriptionIsShownForValidation() {
        final Doctor doctor = doctor();
        // A POST_ORDER carries an uploaded prescription image. Once the doctor accepts it, the
        // page becomes a validation form that shows the image with approve and reject choices.
        final String rxId = order("POST_ORDER", "http://localhost:4568/onerx-cdn/uploads/rx.jpg");
        call(PUT, API + rxId + "/accept-rx-initiate-call", doctor.token(), null);
        assertThat(page("/app/patients/prescription/" + rxId, doctor.token())).contains("Validate prescription",
                "http://localhost:4568/onerx-cdn/uploads/rx.jpg", "CUSTOMER_RX_APPROVED", "CUSTOMER_RX_REJECTED",
                "/perform-rx-validation", "value=\"save-and-sync\"");
    }

    @Test
    void theCaseSheetAndShortPrescriptionPagesRenderThePrintouts() {
        final Doctor doctor = doctor();
        final String rxId = approved(doctor);
        // Both the full case sheet and the short printout render the diagnosis and the medicines.
        assertThat(page("/app/patients/prescription/pdf/" + rxId, doctor.token())).contains("Case sheet",
                "Pharyngitis", "Paracetamol 500mg");
        assertThat(page("/app/patients/prescription/pdf/" + rxId + "/short", doctor.token())).contains(
                "<h1>Prescription</h1>", "Pharyngitis", "Cetirizine 10mg");
    }

    @Test
    void syncingOrderedMedicinesIsForAdministrators() {
        final String path = "/app/prescriptions/sync-ordered-medicine-with-rx?vendor=" + vendorId();
        // An admin gets a "202 - Accepted" page rather than a result; a doctor gets 403.
        assertThat(page(path, adminToken())).contains("202 - Accepted");
        assertThat(page(path, doctor().token())).contains("403");
    }

    @Test
    void aPatientOnHoldAsksForACallBack() {
        final Doctor doctor = doctor();
        final String rxId = accepted(doctor);
        // A call followed by Hold puts the prescription on hold. The callback page, reached
        // without sign-in, then turns it back to Draft, while the callback for a fresh order gets
        // 400.
        call(PUT, API + rxId + "/call", doctor.token(), null);
        call(POST, API + rxId + "/mark-onhold-or-rejected", doctor.token(),
                "{\"status\":\"Hold\",\"reason\":\"Patient did not answer\"}");
        assertThat(page("/app/callback-request/" + rxId, null)).contains("Callback request accepted.");
        assertThat(rx(rxId).path("status").asText()).isEqualTo("Draft");
        assertThat(page("/app/callback-request/" + order(), null)).contains("400");
    }
}
