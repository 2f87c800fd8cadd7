/*
 * Pairs each family, appointment and patient id in the vendor's numbering with the myrx one, plus
 * a status and a time. Every field is boxed, so absent ones are null and left out of the JSON.
 */
package com.cyralor.onerx.model.prescription.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Payload of the webhook sent when a doctor opens a prescription. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrescriptionStartWebhook {
  /**
   * Epoch millis, held in a Long so that an unsent time reads as null, not 0.
   */
  @JsonProperty("timeInMillis")
  private Long timeInMillis;

  @JsonProperty("status")
  private String status;

  @JsonProperty("vendorFamilyId")
  private String vendorFamilyId;

  @JsonProperty("myrxFamilyId")
  private String myrxFamilyId;

  @JsonProperty("vendorAppointmentId")
  private String vendorAppointmentId;

  @JsonProperty("myrxAppointmentId")
  private String myrxAppointmentId;

  @JsonProperty("myrxPatientId")
  private String myrxPatientId;

  @JsonProperty("vendorPatientId")
  private String vendorPatientId;
}
