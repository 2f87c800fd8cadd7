/*
 * Exercises the prescription HTTP API end to end, from new orders through decisions, printouts,
 * calls and recordings. Each test builds its state through the fixtures: an order, a doctor, an
 * accepted or approved prescription. It then drives the endpoints with vendor, doctor or admin
 * tokens and checks both the response and the saved prescription read back. Outgoing vendor
 * notifications are checked through the recorded webhooks, and calls through the recorded call
 * list. Most tests also send one input the service must refuse, so the status codes asserted here
 * are part of the contract.
 */
package com.cyralor.onerx.service.resource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;
import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.NOT_FOUND;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

import com.cyralor.onerx.service.support.PrescriptionFixtures;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/** PrescriptionService: reading, searching, writing, printing, calling on and deciding the prescriptions of orders. */
class PrescriptionServiceTest extends PrescriptionFixtures {

    /**
     * Prefixes the API base path and keeps only the status code, for checks where the response
     * body does not matter.
     */
    private HttpStatus status(final HttpMethod method, final String path, final String token,
            final Object body) {
        return call(method, API + path, token, body).getStatusCode();
    }

    @Test
    void aPrescriptionIsReadByItsId() {
        // A new order's prescription starts as a Draft and carries both medicines the fixture
        // order lists.
        final JsonNode rx = rx(order());
        assertThat(rx.path("status").asText()).isEqualTo("Draft");
        assertThat(rx.findValuesAsText("medicineName")).containsExactlyInAnyOrder("Paracetamol 500mg",
                "Cetirizine 10mg");
        // An unknown id is refused with 400 here, while the call, download, reopen and
        // SIP-tracking endpoints answer an unknown id with 404; each endpoint's code is asserted
        // separately.
        assertThat(status(GET, "no-such-rx", vendorToken(), null)).isEqualTo(BAD_REQUEST);
    }

    @Test
    void auditDetailsGatherOrderDoctorCallsAndTheHistoryOfDecisions() {
        final Doctor doctor = doctor();
        final String rxId = approved(doctor);
        // The audit view gathers the order, the doctor, the calls, the decision history and the
        // transcription groups into one response.
        final JsonNode audit = call(GET, API + rxId + "/audit-details", vendorToken(), null).getBody();
        assertThat(audit.path("orderRequest").path("medicines")).hasSize(2);
        assertThat(audit.path("doctorDetails").path("doctorId").asText()).isEqualTo(doctor.id());
        // One call is expected, the one made when the doctor accepted.
        assertThat(audit.path("callAudits")).hasSize(1);
        // The history holds the creation, the acceptance and the approval, which decides the call's group.
        assertThat(audit.path("prescriptionAudits")).hasSize(3);
        assertThat(audit.path("transcriptionGroups").get(0).path("status").asText()).isEqualTo("Approved");
    }

    @Test
    void aDoctorListsAndReadsTheLastOfAPatientsPrescriptions() {
        final Doctor doctor = doctor();
        final String patientId = rx(approved(doctor)).path("patientId").asText();
        // The patient search is keyed by the patient id taken from the approved prescription, so
        // exactly one record is expected.
        final JsonNode list = call(POST, API + patientId + "/search", doctor.token(), "{\"limit\":10}").getBody();
        assertThat(list.path("recordsTotal").asInt()).isEqualTo(1);
        assertThat(call(GET, API + patientId + "/last", doctor.token(), null).getBody().path("status").asText())
                .isEqualTo("Approved");
        // A limit of zero is refused rather than returning an empty page.
        assertThat(status(POST, patientId + "/search", doctor.token(), "{\"limit\":0}")).isEqualTo(BAD_REQUEST);
        assertThat(status(GET, "no-such-rx/last", doctor.token(), null)).isEqualTo(BAD_REQUEST);
    }

    @Test
    void aVendorSearchesItsOwnPrescriptionsWithContactsMasked() {
        final String orderId = rx(order()).path("vendorPrescriptionRefrenceId").asText();
        final JsonNode found = call(POST, API + "search", vendorToken(),
                "{\"limit\":10,\"vendorPrescriptionRefrenceId\":\"" + orderId + "\"}").getBody();
        assertThat(found.path("recordsTotal").asInt()).isEqualTo(1);
        // The vendor sees the patient's mobile with its leading digits replaced by asterisks.
        assertThat(found.path("data").get(0).path("mobile").asText()).startsWith("******");
        // A vendor naming another vendor id in its search is refused, so a vendor can only search
        // its own prescriptions.
        assertThat(status(POST, "search", vendorToken(), "{\"limit\":10,\"vendorId\":\"ROOT\"}"))
                .isEqualTo(BAD_REQUEST);
    }

    @Test
    void aSearchIsExportedAsAWorkbook() {
        order();
        final byte[] workbook = fetch(POST, API + "export-search-as-excel", vendorToken(), "{}").getBody();
        // An xlsx workbook is a zip archive, so its first two bytes are the zip signature.
        assertThat(new String(workbook, 0, 2)).isEqualTo("PK");
        // The export applies the same vendor check as the search.
        assertThat(fetch(POST, API + "export-search-as-excel", vendorToken(), "{\"vendorId\":\"ROOT\"}")
                .getStatusCode()).isEqualTo(BAD_REQUEST);
    }

    @Test
    void anApprovalIsSavedAndSentToTheVendor() {
        final Doctor doctor = doctor();
        final String rxId = accepted(doctor);
        // The second argument of written is the number of days for each medicine; 31 days is
        // refused and nothing is saved, while 5 days goes through on the next line.
        assertThat(status(POST, "save-and-sync", doctor.token(), written(rxId, 31))).isEqualTo(BAD_REQUEST);
        call(POST, API + "save-and-sync", doctor.token(), written(rxId, 5));
        assertThat(rx(rxId).path("status").asText()).isEqualTo("Approved");
        // The first webhook recorded for this vendor and prescription is the one sent by the
        // approval.
        final JsonNode sent = webhooks(vendorId(), rxId).get(0);
        assertThat(sent.path("status").asText()).isEqualTo("APPROVED");
        // Every approved medicine is sent with a Daily frequency.
        assertThat(sent.path("approvedMedicines").findValuesAsText("frequency")).containsOnly("Daily");
    }

    @Test
    void aRejectedMedicineIsSentWithItsReasonAndNotHeldToTheDaysLimit() {
        final Doctor doctor = doctor();
        final String rxId = accepted(doctor);
        final ObjectNode body = written(rxId, 5);
        final ObjectNode rejected = (ObjectNode) body.path("medicines").get(0);
        // The first medicine is rejected with a reason and given 999 days, far past the limit that
        // refused 31 on an approved medicine.
        rejected.put("rejected", true).put("rejectionReason", "Not indicated").put("days", 999);
        // The prescription is still Approved overall, because the other medicine stays approved.
        assertThat(call(POST, API + "save-and-sync", doctor.token(), body).getBody().path("status").asText())
                .isEqualTo("Approved");
        assertThat(rx(rxId).path("medicines").findValuesAsText("rejectionReason")).containsExactly("Not indicated");
        final JsonNode sent = webhooks(vendorId(), rxId).get(0);
        // The webhook splits the medicines: the rejected one is sent under rejectedMedicines by
        // name, and the one remaining under approvedMedicines.
        assertThat(sent.path("rejectedMedicines").findValuesAsText("name"))
                .containsExactly(rejected.path("medicineName").asText());
        assertThat(sent.path("approvedMedicines").findValuesAsText("name")).hasSize(1)
                .doesNotContain(rejected.path("medicineName").asText());
    }

    @Test
    void onlyADecidedPrescriptionIsSentAgain() {
        final Doctor doctor = doctor();
        // Resync succeeds for an approved prescription and is refused for one still open, so only
        // a decided prescription is sent again.
        assertThat(status(POST, approved(doctor) + "/resync", vendorToken(), null)).isEqualTo(HttpStatus.OK);
        assertThat(status(POST, order() + "/resync", vendorToken(), null)).isEqualTo(BAD_REQUEST);
    }

    @Test
    void prescriptionsAreReassignedToAnotherDoctor() throws InterruptedException {
        final Doctor doctor = doctor();
        final String first = order();
        final String second = order();
        // One request maps each prescription id to a doctor id; both prescriptions move to the
        // same doctor here.
        assertThat(status(PUT, "reassign", vendorToken(),
                "{\"reassignMapping\":{\"" + first + "\":\"" + doctor.id() + "\",\"" + second + "\":\""
                        + doctor.id() + "\"}}")).isEqualTo(HttpStatus.OK);
        assertThat(rx(first).path("doctorId").asText()).isEqualTo(doctor.id());
        assertThat(rx(second).path("doctorId").asText()).isEqualTo(doctor.id());
        // An empty mapping is refused.
        assertThat(status(PUT, "reassign", vendorToken(), "{\"reassignMapping\":{}}")).isEqualTo(BAD_REQUEST);
        // Not while the doctor called the patient within the last five minutes (here, a second ago).
        final String called = accepted(doctor());
        // One second passes, so the acceptance call lies in the past but well inside the window
        // that blocks reassignment.
        Thread.sleep(1_000);
        assertThat(status(PUT, "reassign", vendorToken(),
                "{\"reassignMapping\":{\"" + called + "\":\"" + doctor.id() + "\"}}")).isEqualTo(BAD_REQUEST);
    }

    @Test
    void aHoldNeedsTwoCallsFirst() {
        final Doctor doctor = doctor();
        final String rxId = accepted(doctor);
        final String hold = "{\"status\":\"Hold\",\"reason\":\"Patient did not answer\"}";
        // A Hold right after acceptance is refused; at that point only the acceptance call has
        // been made.
        assertThat(status(POST, rxId + "/mark-onhold-or-rejected", doctor.token(), hold)).isEqualTo(BAD_REQUEST);
        // The second call, after which the same Hold is taken.
        call(PUT, API + rxId + "/call", doctor.token(), null);
        assertThat(call(POST, API + rxId + "/mark-onhold-or-rejected", doctor.token(), hold).getBody().path("data")
                .asText()).isEqualTo("Hold");
        // Each Hold raises onHoldCount, starting from zero.
        assertThat(rx(rxId).path("onHoldCount").asInt()).isEqualTo(1);
    }

    @Test
    void aRejectionIsSentToTheVendorAndOnlyHoldOrRejectedAreTaken() {
        final Doctor doctor = doctor();
        final String rxId = accepted(doctor);
        // This endpoint takes only Hold or Rejected; Approved is refused even with a reason.
        assertThat(status(POST, rxId + "/mark-onhold-or-rejected", doctor.token(),
                "{\"status\":\"Approved\",\"reason\":\"x\"}")).isEqualTo(BAD_REQUEST);
        call(POST, API + rxId + "/mark-onhold-or-rejected", doctor.token(),
                "{\"status\":\"Rejected\",\"reason\":\"Not a valid prescription\",\"consultationChecklist\":{}}");
        // A rejection reaches the vendor webhook as REJECTED.
        assertThat(webhooks(vendorId(), rxId).get(0).path("status").asText()).isEqualTo("REJECTED");
    }

    @Test
    void anUploadedPrescriptionIsValidatedBeforeTheCall() {
        final Doctor doctor = doctor();
        // An order that carries an uploaded prescription image must be validated by the doctor
        // after acceptance.
        final String rxId = order("POST_ORDER", "http://localhost:4568/onerx-cdn/uploads/rx.jpg");
        final JsonNode accepted = call(PUT, API + rxId + "/accept-rx-initiate-call", doctor.token(), null).getBody();
        // The acceptance response tells the doctor, through validateRx, that validation is needed.
        assertThat(accepted.path("data").path("validateRx").asBoolean()).isTrue();
        // APPROVE is not a known validation status and is refused.
        assertThat(status(POST, rxId + "/perform-rx-validation", doctor.token(), "{\"status\":\"APPROVE\"}"))
                .isEqualTo(BAD_REQUEST);
        call(POST, API + rxId + "/perform-rx-validation", doctor.token(), "{\"status\":\"CUSTOMER_RX_APPROVED\"}");
        assertThat(rx(rxId).path("validationStatus").asText()).isEqualTo("CUSTOMER_RX_APPROVED");
        // Approving the customer's own prescription also sets the prescription's status to
        // Approved.
        assertThat(rx(rxId).path("status").asText()).isEqualTo("Approved");
    }

    @Test
    void aDoctorWritesAPrescriptionForAPatient() {
        final Doctor doctor = doctor();
        final ObjectNode body = written(order(), 5);
        // The order's id and reference are removed, so the body describes a new prescription
        // written by the doctor instead of an existing order.
        body.remove(java.util.List.of("id", "vendorPrescriptionRefrenceId"));
        // Each medicine, found by its orderedMedicineUuid, also loses its id so it is saved as
        // new.
        body.findParents("orderedMedicineUuid").forEach(m -> ((ObjectNode) m).remove("id"));
        final JsonNode saved = call(POST, API, doctor.token(), body).getBody();
        assertThat(saved.path("status").asText()).isEqualTo("Approved");
        assertThat(saved.path("doctorId").asText()).isEqualTo(doctor.id());
        // A prescription with no medicines is refused.
        body.withArray("medicines").removeAll();
        assertThat(status(POST, "", doctor.token(), body)).isEqualTo(BAD_REQUEST);
    }

    @Test
    void aDraftKeepsWhatTheDoctorWrote() {
        final Doctor doctor = doctor();
        final String rxId = accepted(doctor);
        // A draft saves the written medicines and diagnosis but leaves the status as Draft.
        final JsonNode draft = call(POST, API + "save-draft", doctor.token(), written(rxId, 4)).getBody();
        assertThat(draft.path("status").asText()).isEqualTo("Draft");
        assertThat(rx(rxId).path("medicines").findValuesAsText("dosage")).containsOnly("1-0-1");
        assertThat(rx(rxId).path("diagnosis").findValuesAsText("diagnosisName")).containsExactly("Pharyngitis");
        // A draft naming an unknown patient is refused.
        assertThat(status(POST, "save-draft", doctor.token(), written(rxId, 4).put("patientId", "no-such-rx")))
                .isEqualTo(BAD_REQUEST);
    }

    @Test
    void aDecidedOrderIsReopened() {
        final Doctor doctor = doctor();
        final String orderId = rx(approved(doctor)).path("vendorPrescriptionRefrenceId").asText();
        // Reopening is keyed by the vendor's order reference, not the prescription id.
        assertThat(status(PUT, orderId + "/reopen", vendorToken(), "{\"reasonToReopen\":\"New upload\"}"))
                .isEqualTo(HttpStatus.OK);
        // A second reopen before a new decision is refused.
        assertThat(status(PUT, orderId + "/reopen", vendorToken(), "{\"reasonToReopen\":\"Again\"}"))
                .isEqualTo(BAD_REQUEST);
        assertThat(status(PUT, "no-such-rx/reopen", vendorToken(), "{}")).isEqualTo(NOT_FOUND);
    }

    @Test
    void anApprovedPatientsNameAndAgeAreCorrected() {
        final String rxId = approved(doctor());
        // The same correction body is used twice: the first is applied, the second refused.
        final String change = "{\"patientId\":0,\"name\":\"Kiran Kumar Das\",\"age\":53}";
        assertThat(status(PUT, rxId + "/patient-attributes", vendorToken(), change)).isEqualTo(HttpStatus.OK);
        assertThat(rx(rxId).path("allPatients").get(0).path("name").asText()).isEqualTo("Kiran Kumar Das");
        assertThat(status(PUT, rxId + "/patient-attributes", vendorToken(), change)).isEqualTo(BAD_REQUEST);
    }

    @Test
    void anApprovedMedicinesDaysAndDosageAreCorrected() {
        final String rxId = approved(doctor());
        final JsonNode medicines = rx(rxId).path("medicines");
        final long first = medicines.get(0).path("id").asLong();
        final long second = medicines.get(1).path("id").asLong();
        // Each entry names a medicine by id and changes only the fields it carries, days for one
        // and dosage for the other.
        assertThat(status(PUT, rxId + "/medicine-attributes", vendorToken(),
                "[{\"id\":" + first + ",\"days\":7},{\"id\":" + second + ",\"dosage\":\"1-1-1\"}]"))
                .isEqualTo(HttpStatus.OK);
        assertThat(rx(rxId).path("medicines").findValuesAsText("dosage")).contains("1-1-1");
        // 90 days is refused where 7 was taken.
        assertThat(status(PUT, rxId + "/medicine-attributes", vendorToken(), "[{\"id\":" + first + ",\"days\":90}]"))
                .isEqualTo(BAD_REQUEST);
    }

    @Test
    void aDecidedCallIsRated() {
        final String rxId = approved(doctor());
        // The total of 9 equals the sum of the two parameter scores, 5 and 4.
        assertThat(status(POST, rxId + "/call-rating", adminToken(),
                "{\"callQuality\":\"GOOD\",\"parameters\":{\"greeting\":5,\"history\":4},\"totalPoints\":9}"))
                .isEqualTo(HttpStatus.OK);
        final JsonNode rating = call(GET, API + rxId + "/audit-details", adminToken(), null).getBody()
                .path("callRating");
        assertThat(rating.path("totalPoints").asInt()).isEqualTo(9);
        // A call on an undecided prescription cannot be rated.
        assertThat(status(POST, order() + "/call-rating", adminToken(), "{}")).isEqualTo(BAD_REQUEST);
    }

    @Test
    void anAdminCancelsAnOpenPrescription() {
        final String rxId = order();
        // A cancellation without a reason is refused.
        assertThat(status(POST, rxId + "/admin-cancel", vendorToken(), "{\"prescriptionId\":\"" + rxId + "\"}"))
                .isEqualTo(BAD_REQUEST);
        call(POST, API + rxId + "/admin-cancel", vendorToken(),
                "{\"prescriptionId\":\"" + rxId + "\",\"reason\":\"Customer cancelled\"}");
        assertThat(rx(rxId).path("status").asText()).isEqualTo("Canceled");
        // The saved status is spelled Canceled while the webhook sends CANCELLED.
        assertThat(webhooks(vendorId(), rxId).get(0).path("status").asText()).isEqualTo("CANCELLED");
    }

    @Test
    void aCallBackLaterIsActivatedByAnAdmin() {
        final Doctor doctor = doctor();
        final String rxId = accepted(doctor);
        // Activation is refused while the prescription is not scheduled.
        assertThat(status(POST, rxId + "/admin-activate", vendorToken(), null)).isEqualTo(BAD_REQUEST);
        call(POST, API + rxId + "/mark-onhold-or-rejected", doctor.token(),
                "{\"status\":\"Hold\",\"reason\":\"Patient requested to call later\",\"callLaterDelayMinutes\":30}");
        assertThat(rx(rxId).path("scheduled").asBoolean()).isTrue();
        assertThat(status(POST, rxId + "/admin-activate", vendorToken(), null)).isEqualTo(HttpStatus.OK);
    }

    @Test
    void thePrintoutsRenderTheSavedPrescription() throws Exception {
        final Doctor doctor = doctor();
        final String rxId = approved(doctor);
        // The full, short and old PDF layouts are each checked to contain the patient's name and
        // both medicine names.
        for (final String path : new String[] { "pdf/" + rxId, "pdf/" + rxId + "/short", "pdf/old/" + rxId }) {
            try (PDDocument pdf = PDDocument.load(fetch(GET, API + path, doctor.token(), null).getBody())) {
                assertThat(new PDFTextStripper().getText(pdf)).contains("Kiran Das", "Paracetamol 500mg",
                        "Cetirizine 10mg");
            }
        }
        final byte[] jpeg = fetch(GET, API + rxId + "/download-jpeg", doctor.token(), null).getBody();
        // The JPEG download is a full-page image, checked only to be taller than 1000 pixels.
        assertThat(ImageIO.read(new ByteArrayInputStream(jpeg)).getHeight()).isGreaterThan(1000);
        // An undecided order has no printout.
        assertThat(status(GET, "pdf/" + order(), doctor.token(), null)).isEqualTo(BAD_REQUEST);
        // A different doctor fetching the old layout gets an error status.
        assertThat(fetch(GET, API + "pdf/old/" + rxId, doctor().token(), null).getStatusCode().isError()).isTrue();
    }

    @Test
    void anAcceptingDoctorIsPutThroughToThePatientAndTheCallIsRecorded() throws Exception {
        final Doctor doctor = doctor();
        final String rxId = accepted(doctor);
        // The acceptance calls the patient through the calling partner; exactly one completed call
        // is expected.
        final JsonNode calls = calls(rxId, c -> c.path("status").asText().equals("completed"));
        assertThat(calls).hasSize(1);
        assertThat(calls.get(0).path("callingPartner").asText()).isEqualTo("KNOWLARITY");
        // Once one doctor has accepted, another doctor's acceptance is refused.
        assertThat(call(PUT, API + rxId + "/accept-rx-initiate-call", doctor().token(), null).getStatusCode())
                .isEqualTo(BAD_REQUEST);
    }

    @Test
    void aDoctorHoldingAPrescriptionTakesNoOtherOneOverSip() {
        final Doctor doctor = doctor();
        final String rxId = order();
        assertThat(call(PUT, API + rxId + "/accept-rx-initiate-sip-call", doctor.token(), null).getBody().path("data")
                .path("success").asBoolean()).isTrue();
        // While the doctor holds the first prescription, a SIP acceptance of a second order is
        // refused.
        final JsonNode refused = call(PUT, API + order() + "/accept-rx-initiate-sip-call", doctor.token(), null)
                .getBody();
        // The refusal carries code 1000, and its message is the id of the prescription the doctor
        // already holds.
        assertThat(refused.path("code").asInt()).isEqualTo(1000);
        assertThat(refused.path("message").asText()).isEqualTo(rxId);
    }

    @Test
    void theDoctorCallsAgainButNotOnceTheOrderIsDecided() {
        final Doctor doctor = doctor();
        final String rxId = accepted(doctor);
        assertThat(call(PUT, API + rxId + "/call", doctor.token(), null).getBody().path("data").path("success")
                .asBoolean()).isTrue();
        // The list holds the acceptance call and the repeat call.
        assertThat(call(GET, API + rxId + "/call", vendorToken(), null).getBody().path("data")).hasSize(2);
        call(POST, API + "save-and-sync", doctor.token(), written(rxId, 5));
        // After the approval, a further call is refused.
        assertThat(status(PUT, rxId + "/call", doctor.token(), null)).isEqualTo(BAD_REQUEST);
    }

    @Test
    void theCallsOfAPrescriptionAreListed() {
        final String rxId = accepted(doctor());
        // Either status is accepted, so the test holds whether or not the acceptance call has
        // completed by the time it is listed.
        assertThat(call(GET, API + rxId + "/call", vendorToken(), null).getBody().path("data").get(0).path("status")
                .asText()).isIn("DOCTOR_CALLED", "completed");
        assertThat(status(GET, "no-such-rx/call", vendorToken(), null)).isEqualTo(NOT_FOUND);
    }

    @Test
    void aCompletedCallsRecordingIsDownloaded() throws Exception {
        final String rxId = accepted(doctor());
        final String callId = calls(rxId, c -> c.path("status").asText().equals("completed")).get(0).path("id")
                .asText();
        final String url = call(GET, API + rxId + "/call/" + callId + "/download", vendorToken(), null).getBody()
                .path("data").asText();
        // The download answers with a URL that names the recording file after the call id.
        assertThat(url).contains(callId + ".mp3");
        assertThat(status(GET, rxId + "/call/no-such-rx/download", vendorToken(), null)).isEqualTo(NOT_FOUND);
    }

    @Test
    void aBrowserSipCallIsTracked() {
        final Doctor doctor = doctor();
        final String rxId = accepted(doctor);
        // A unique id keeps runs from colliding in the call list.
        final String sipCall = "sip-" + unique();
        call(POST, API + rxId + "/track-sip-call", doctor.token(), "{\"callAuditId\":\"" + sipCall + "\"}");
        assertThat(call(GET, API + rxId + "/call", vendorToken(), null).getBody().path("data").findValuesAsText("id"))
                .contains(sipCall);
        // The count covers the acceptance call plus the tracked SIP call.
        assertThat(rx(rxId).path("totalCallCount").asInt()).isEqualTo(2);
        assertThat(status(POST, "no-such-rx/track-sip-call", doctor.token(), "{\"callAuditId\":\"x\"}"))
                .isEqualTo(NOT_FOUND);
    }

    @Test
    void aVideoConsultationsRecordingIsListedAndDownloaded() {
        final Doctor doctor = doctor();
        // A video-consultation order type, which is accepted through the same endpoint as a phone
        // order.
        final String rxId = order("POST_ORDER_VC");
        call(PUT, API + rxId + "/accept-rx-initiate-call", doctor.token(), null);
        // The doctor's page joins the room (its recording starts); the approval closes it.
        fetch(GET, "/app/patients/prescription/" + rxId, doctor.token(), null);
        call(POST, API + "save-and-sync", doctor.token(), written(rxId, 5));
        final JsonNode videos = call(GET, API + rxId + "/videos", vendorToken(), null).getBody().path("data");
        assertThat(videos).hasSize(1);
        final String videoId = videos.get(0).path("id").asText();
        // The download URL names the video by its id.
        assertThat(call(GET, API + rxId + "/videos/" + videoId + "/download", vendorToken(), null).getBody()
                .path("data").asText()).contains(videoId);
        // An order that is not a video consultation has no video list and is refused.
        assertThat(status(GET, order() + "/videos", vendorToken(), null)).isEqualTo(BAD_REQUEST);
    }
}
