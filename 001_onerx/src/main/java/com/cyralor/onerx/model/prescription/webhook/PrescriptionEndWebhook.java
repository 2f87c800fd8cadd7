/*
 * Jackson body that combines a status, the prescription's details and its generated documents.
 * Unknown fields are ignored when read and null ones are dropped when written.
 */
package com.cyralor.onerx.model.prescription.webhook;

import com.cyralor.onerx.model.prescription.PrescriptionDetails;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Payload of the webhook sent when a prescription is finalised. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrescriptionEndWebhook {
  @JsonProperty("status")
  private String status;

  @JsonProperty("prescriptionDetails")
  private PrescriptionDetails prescriptionDetails;

  /**
   * When present, its two documents default to empty objects rather than null.
   */
  @JsonProperty("prescriptions")
  private Prescriptions prescriptions;
}
