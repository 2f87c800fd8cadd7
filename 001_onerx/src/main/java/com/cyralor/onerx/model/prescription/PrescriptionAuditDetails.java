/*
 * Gathers everything the audit view shows for one prescription into a single JSON object: the
 * prescription, its order, patient, doctor, calls, transcriptions, call rating and audit history.
 * The two lists start empty, so they are written as [] until the caller adds entries, while the
 * other fields are left out until set.
 */
package com.cyralor.onerx.model.prescription;

import com.cyralor.onerx.model.call.CallAudit;
import com.cyralor.onerx.model.doctor.DoctorDetails;
import com.cyralor.onerx.model.order.OrderRequest;
import com.cyralor.onerx.model.order.PrescriptionCallRating;
import com.cyralor.onerx.model.patient.PatientDetails;
import com.cyralor.onerx.model.transcription.TranscriptionGroup;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Everything known about one prescription for its audit view. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrescriptionAuditDetails {
  @JsonProperty("prescriptionDetails")
  private PrescriptionDetails prescriptionDetails;

  @JsonProperty("pharmacyOrderId")
  private String pharmacyOrderId;

  @JsonProperty("orderRequest")
  private OrderRequest orderRequest;

  @JsonProperty("orderTimeMills")
  private Long orderTimeMills;

  @JsonProperty("patientDetails")
  private PatientDetails patientDetails;

  @JsonProperty("doctorDetails")
  private DoctorDetails doctorDetails;

  /** Calls in order of init time; starts empty and is filled by the caller. */
  @JsonProperty("callAudits")
  private List<CallAudit> callAudits = new ArrayList<>();

  /**
   * Unlike the two initialised lists, null until set and then left out of the JSON.
   */
  @JsonProperty("transcriptionGroups")
  private List<TranscriptionGroup> transcriptionGroups;

  /**
   * Null until set; when present it is nested with its compliance groups, written the way
   * PrescriptionCallRating writes them.
   */
  @JsonProperty("callRating")
  private PrescriptionCallRating callRating;

  /** Starts empty and is filled by the caller. */
  @JsonProperty("prescriptionAudits")
  private List<PrescriptionAuditHistory> prescriptionAudits = new ArrayList<>();
}
