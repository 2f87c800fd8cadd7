/*
 * Carries a status change with its reason text, a language and a patient-facing reason for
 * rejections, an optional checklist and an optional call-back delay. Any field may be null, and
 * null fields are omitted when written.
 */
package com.cyralor.onerx.model.prescription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Request to put a prescription on hold, reject it, or record its document validation. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdatePrescriptionStatusRequest {
  @JsonProperty("status")
  private String status;

  /**
   * Free-text reason for the requested status.
   */
  @JsonProperty("reason")
  private String reason;

  /**
   * Language of the patient-facing reason that follows.
   */
  @JsonProperty("rejectLanguage")
  private String rejectLanguage;

  @JsonProperty("rejectPatientReason")
  private String rejectPatientReason;

  /** Stored only when the prescription is rejected. */
  @JsonProperty("consultationChecklist")
  private ConsultationChecklist consultationChecklist;

  /** When the patient asked to be called back, in minutes. */
  @JsonProperty("callLaterDelayMinutes")
  private Integer callLaterDelayMinutes;
}
