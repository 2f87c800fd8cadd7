/*
 * Tests the endpoints the onboarding system calls with its integration key; every request goes
 * through integration. The setup gives each test a new vendor and a unique doctor code, and
 * onboarding builds a doctor body under both. All doctors onboarded within one test therefore
 * share the code, which is why the bulk updates by code report exactly two doctors. Covered are
 * onboarding with its activation mail and duplicate refusal, key and signature checks, and partial
 * updates. Also covered are the per-code picture, KYC photo and bank updates, turning sign-in off
 * and on, and vendor lookup.
 */
package com.cyralor.onerx.service.resource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import java.net.URI;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;

import com.cyralor.onerx.service.support.DoctorFixtures;
import com.fasterxml.jackson.databind.JsonNode;

/** DoctorOnboardingIntegrationService: the onboarding system's calls, with its API key, for one doctor code. */
class DoctorOnboardingIntegrationServiceTest extends DoctorFixtures {

    /**
     * The mail endpoint's base URI, read from configuration. The activation check lists the
     * messages sent to one address by resolving against it.
     */
    @Value("${msg91.email.url}")
    private URI mailUrl;

    private String vendor;
    private String code;

    @BeforeEach
    void vendor() {
        vendor = newVendor(adminToken());
        code = "CODE-" + unique();
    }

    /**
     * Starts from the standard doctor body for the vendor and overlays the ids, code, signature
     * and creator that onboarding sends. The result stays mutable, and one test removes
     * signatureUrl from it.
     */
    private Map<String, Object> onboarding(final String doctorId) {
        final Map<String, Object> body = doctorBody(vendor, "Onb");
        body.putAll(Map.of("doctorId", doctorId, "onboardDoctorId", code, "signatureUrl", "http://localhost/s.png",
                "createdBy", "onboarding"));
        return body;
    }

    /** Onboards a doctor under the test's code and returns its id. */
    private String onboarded() {
        // A fresh id on every call keeps repeated onboarding in one test clear of the 409
        // duplicate rule.
        final String id = "onb-" + unique();
        assertThat(integration(POST, "/doctors", integrationKey, onboarding(id)).getStatusCode().value())
                .isEqualTo(200);
        return id;
    }

    @Test
    void onboardsADoctorAndMailsTheActivationLink() {
        final String id = "onb-" + unique();
        final Map<String, Object> body = onboarding(id);
        final JsonNode data = json(integration(POST, "/doctors", integrationKey, body).getBody()).path("data");
        assertThat(data.path("doctorId").asText()).isEqualTo(id);
        assertThat(data.path("prescriptionConfig").path("signature").asText()).isEqualTo("http://localhost/s.png");
        // Reads back the messages sent to this doctor's email. Exactly one message using the
        // activation template proves that one mail went out.
        final JsonNode mails = rest.getRestTemplate().getForObject(mailUrl.resolve("/messages?channel=msg91-email&to="
                + body.get("email")), JsonNode.class);
        assertThat(mails.findValuesAsText("templateId")).containsExactly("local-user-activation-template");

        // Posting the same body again is a duplicate id and gets 409 with a plain-text message
        // that names the id.
        final ResponseEntity<String> again = integration(POST, "/doctors", integrationKey, body);
        assertThat(again.getStatusCode().value()).isEqualTo(409);
        assertThat(again.getBody()).isEqualTo("Doctor with id " + id + " already exists.");
    }

    @Test
    void onboardingNeedsTheKeyAndASignature() {
        final Map<String, Object> body = onboarding("onb-" + unique());
        // A wrong key and a missing key both get 403.
        assertThat(integration(POST, "/doctors", "wrong-key", body).getStatusCode().value()).isEqualTo(403);
        assertThat(integration(POST, "/doctors", null, body).getStatusCode().value()).isEqualTo(403);
        // With a valid key but no signatureUrl, the body fails validation and the message names
        // the field.
        body.remove("signatureUrl");
        assertThat(json(integration(POST, "/doctors", integrationKey, body).getBody()).path("message").asText())
                .isEqualTo("signatureUrl cannot be blank");
    }

    @Test
    void updatesOnlyTheFieldsGiven() {
        final String id = onboarded();
        // Only speciality and joiningDate are sent. firstName keeps its onboarded value, and the
        // day-month-year text date comes back as epoch millis.
        final JsonNode data = json(integration(PUT, "/doctors/" + id, integrationKey,
                Map.of("speciality", "Cardiology", "joiningDate", "05-Feb-2026")).getBody()).path("data");
        assertThat(data.path("speciality").asText()).isEqualTo("Cardiology");
        assertThat(data.path("firstName").asText()).isEqualTo("Onb");
        assertThat(data.path("joiningDateMillis").asLong()).isPositive();
        // A two-digit phone fails validation with 400, and an unknown id gets 404.
        assertThat(integration(PUT, "/doctors/" + id, integrationKey, Map.of("phone", "12")).getStatusCode().value())
                .isEqualTo(400);
        assertThat(integration(PUT, "/doctors/no-such-doctor", integrationKey, Map.of("speciality", "X"))
                .getStatusCode().value()).isEqualTo(404);
    }

    @Test
    void setsTheProfilePictureOfEveryDoctorOfACode() {
        final String id = onboarded();
        // A second doctor under the same code, so the per-code update must count 2.
        onboarded();
        assertThat(integration(PUT, "/doctors/profile-pic", integrationKey,
                Map.of("doctorCode", code, "profilePicUrl", "http://localhost/p.png")).getBody())
                .isEqualTo("Updated profile pic for 2 doctor(s).");
        // Reading through the admin doctor API confirms that the stored doctor now has the
        // picture.
        assertThat(call(GET, DOCTORS + "/" + id, adminToken(), null).getBody().path("data").path("profilePicUrl")
                .asText()).isEqualTo("http://localhost/p.png");
        // A code with no doctors gets 404.
        assertThat(integration(PUT, "/doctors/profile-pic", integrationKey,
                Map.of("doctorCode", "no-such-code", "profilePicUrl", "http://localhost/p.png")).getStatusCode()
                .value()).isEqualTo(404);
    }

    @Test
    void setsTheKycPhotoOfEveryDoctorOfACode() {
        onboarded();
        onboarded();
        final JsonNode body = json(integration(PUT, "/doctors/kyc-photo", integrationKey,
                Map.of("doctorCode", code, "kycPhotoUrl", "http://localhost/k.png")).getBody());
        assertThat(body.path("updated").asInt()).isEqualTo(2);
        // An empty photo URL is refused with 400.
        assertThat(integration(PUT, "/doctors/kyc-photo", integrationKey, Map.of("doctorCode", code, "kycPhotoUrl", ""))
                .getStatusCode().value()).isEqualTo(400);
    }

    @Test
    void storesBankDetailsForEveryDoctorOfACodeOnlyWhenValid() {
        onboarded();
        onboarded();
        final Map<String, Object> bank = Map.of("accountHolderName", "Onb Fx", "accountNumber", "123456789012",
                "ifscCode", " sbin0001234 ");
        assertThat(integration(PUT, "/doctors/bank-details", integrationKey,
                Map.of("doctorCode", code, "bankDetails", bank)).getBody())
                .isEqualTo("Updated bank details for 2 doctor(s).");
        // Letters in the account number break the 9 to 18 digit rule, and that rule's message is
        // returned.
        final Map<String, Object> bad = Map.of("accountHolderName", "Onb Fx", "accountNumber", "12AB",
                "ifscCode", "SBIN0001234");
        assertThat(json(integration(PUT, "/doctors/bank-details", integrationKey,
                Map.of("doctorCode", code, "bankDetails", bad)).getBody()).path("message").asText())
                .isEqualTo("Account number must be 9 to 18 digits");
    }

    @Test
    void deactivatesAndReactivatesADoctorsSignIn() {
        final String id = onboarded();
        final String email = call(GET, DOCTORS + "/" + id, adminToken(), null).getBody().path("data").path("email")
                .asText();
        // With deactivate=true, sign-in is blocked and login yields null. The same call without
        // the flag lets the doctor sign in again.
        integration(PUT, "/doctors/" + id + "/status?deactivate=true", integrationKey, null);
        assertThat(login(email, DOCTOR_PASSWORD)).isNull();
        integration(PUT, "/doctors/" + id + "/status", integrationKey, null);
        assertThat(login(email, DOCTOR_PASSWORD)).isNotBlank();
        assertThat(integration(PUT, "/doctors/no-such-doctor/status", integrationKey, null).getStatusCode().value())
                .isEqualTo(404);
    }

    @Test
    void findsVendorsByIdOrName() {
        // Searching with the vendor id from its fifth character on must find this vendor and no
        // other.
        final JsonNode found = json(integration(GET, "/vendors?vendorSearch=" + vendor.substring(4), integrationKey,
                null).getBody());
        assertThat(found.findValuesAsText("value")).containsExactly(vendor);
        assertThat(integration(GET, "/vendors", "wrong-key", null).getStatusCode().value()).isEqualTo(403);
    }
}
