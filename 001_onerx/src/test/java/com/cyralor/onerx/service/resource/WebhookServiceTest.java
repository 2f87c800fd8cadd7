/*
 * Checks the webhook a calling partner uses to report the outcome of a call. Each report names the
 * prescription in its path and the call in its JSON body.
 */
package com.cyralor.onerx.service.resource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.POST;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;

import com.cyralor.onerx.service.support.PrescriptionFixtures;
import com.fasterxml.jackson.databind.JsonNode;

/** WebhookService: the calling partners report how the calls they placed for a prescription ended. */
class WebhookServiceTest extends PrescriptionFixtures {

    /**
     * The partner's report is sent without a token and must still be accepted. The same call is
     * then found listed with failed status and the reported reason.
     */
    @Test
    void aPartnersCallStatusUpdatesTheCallOfThePrescription() throws Exception {
        final String rxId = accepted(doctor());
        // The stand-in reports the call completed; the partner then reports it failed after all.
        final String callId = calls(rxId, c -> c.path("status").asText().equals("completed")).get(0).path("id")
                .asText();
        assertThat(call(POST, "/api/1rx/v1/webhooks/msg91/" + rxId, null,
                "{\"id\":\"" + callId + "\",\"status\":\"failed\",\"failureReason\":\"Busy\"}").getStatusCode())
                .isEqualTo(HttpStatus.OK);
        final JsonNode failed = calls(rxId, c -> c.path("status").asText().equals("failed")).get(0);
        assertThat(failed.path("failureReason").asText()).isEqualTo("Busy");
    }

    /**
     * The answer is 400 rather than 404 even though the prescription id is unknown, so a missing
     * status is refused whatever the path names.
     */
    @Test
    void aCallStatusWithoutAStatusIsRefused() {
        assertThat(call(POST, "/api/1rx/v1/webhooks/voitekk/no-such-rx", null, "{\"id\":\"x\"}").getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
    }
}
