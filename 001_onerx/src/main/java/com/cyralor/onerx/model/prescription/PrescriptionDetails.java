/*
 * Gathers a whole prescription for JSON exchange: identity and status strings, vendor and patient
 * links, timing values, free-text history, and sets of medicine, symptom, diagnosis, procedure,
 * investigation, advise and preventive-care lines, plus a list of patients. Lombok generates
 * accessors and an equality that compares every field. Null fields are omitted on output, and
 * unknown input properties are ignored. Every collection starts empty rather than null, so readers
 * can iterate without a null check unless a setter or an explicit JSON null replaces it.
 */
package com.cyralor.onerx.model.prescription;

import com.cyralor.onerx.model.patient.PreventiveCareDetails;
import com.cyralor.onerx.model.patient.vital.PatientVitalDetails;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A prescription with its lines, patients and timings. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrescriptionDetails {
  @JsonProperty("id")
  private String id;

  @JsonProperty("status")
  private String status;

  @JsonProperty("vendorId")
  private String vendorId;

  /** The vendor's order id. */
  @JsonProperty("vendorPrescriptionRefrenceId")
  private String vendorPrescriptionRefrenceId;

  /** Set for prescriptions that a chemist started. */
  @JsonProperty("pharmacyId")
  private String pharmacyId;

  @JsonProperty("patientId")
  private String patientId;

  @JsonProperty("patientName")
  private String patientName;

  @JsonProperty("appointmentId")
  private String appointmentId;

  @JsonProperty("doctorId")
  private String doctorId;

  @JsonProperty("type")
  private String type;

  @JsonProperty("subType")
  private String subType;

  @JsonProperty("videoConsultationUrl")
  private String videoConsultationUrl;

  @JsonProperty("validationStatus")
  private String validationStatus;

  /**
   * This flag and the two below are primitive booleans, so they read as false when missing from
   * the input. Because they can never be null, NON_NULL never drops them, and they are always
   * written.
   */
  @JsonProperty("documentLinksPresent")
  private boolean documentLinksPresent;

  @JsonProperty("createdInNonWorkingHour")
  private boolean createdInNonWorkingHour;

  @JsonProperty("holdAfterCancellation")
  private boolean holdAfterCancellation;

  /**
   * A wrapper Boolean, unlike the flags above, so null means the value was never given, and it is
   * then left out of the JSON.
   */
  @JsonProperty("scheduled")
  private Boolean scheduled;

  @JsonProperty("scheduleStartTimeMillis")
  private Long scheduleStartTimeMillis;

  @JsonProperty("scheduleEndTimeMillis")
  private Long scheduleEndTimeMillis;

  @JsonProperty("holdOrRejectionReason")
  private String holdOrRejectionReason;

  @JsonProperty("rejectReasonLanguage")
  private String rejectReasonLanguage;

  @JsonProperty("rejectPatientReason")
  private String rejectPatientReason;

  /**
   * A wrapper count, so an unset value is null rather than zero and is omitted when written.
   */
  @JsonProperty("onHoldCount")
  private Integer onHoldCount;

  @JsonProperty("totalCallCount")
  private Integer totalCallCount;

  @JsonProperty("deliveryStatus")
  private String deliveryStatus;

  @JsonProperty("createTimeMillis")
  private Long createTimeMillis;

  @JsonProperty("updatedTimeMillis")
  private Long updatedTimeMillis;

  @JsonProperty("approvedTimeMillis")
  private Long approvedTimeMillis;

  @JsonProperty("assignmentTimeMillis")
  private Long assignmentTimeMillis;

  @JsonProperty("firstAssignmentTimeMillis")
  private Long firstAssignmentTimeMillis;

  @JsonProperty("finishedTimeMillis")
  private Long finishedTimeMillis;

  @JsonProperty("callEndTimeMillis")
  private Long callEndTimeMillis;

  @JsonProperty("nextVisitDate")
  private String nextVisitDate;

  @JsonProperty("pastMedicalHistory")
  private String pastMedicalHistory;

  @JsonProperty("familyMedicalHistory")
  private String familyMedicalHistory;

  @JsonProperty("vitals")
  private PatientVitalDetails vitals;

  @JsonProperty("consultationChecklist")
  private ConsultationChecklist consultationChecklist;

  /**
   * Each set relies on the Lombok equals and hashCode, which cover every field of a line. Two
   * lines equal in every field collapse to one, and a line changed after it was added may no
   * longer be found or removed.
   */
  @JsonProperty("medicines")
  private Set<PrescriptionMedicineDetails> medicines = new HashSet<>();

  @JsonProperty("symptoms")
  private Set<PrescriptionSymptomsDetails> symptoms = new HashSet<>();

  @JsonProperty("diagnosis")
  private Set<PrescriptionDiagnosisDetails> diagnosis = new HashSet<>();

  @JsonProperty("procedures")
  private Set<PrescriptionProcedureDetails> procedures = new HashSet<>();

  @JsonProperty("investigations")
  private Set<PrescriptionInvestigationDetails> investigations = new HashSet<>();

  @JsonProperty("advises")
  private Set<PrescriptionAdviseDetails> advises = new HashSet<>();

  @JsonProperty("preventiveCare")
  private Set<PreventiveCareDetails> preventiveCare = new HashSet<>();

  /**
   * A set of plain strings, so a document string given twice is stored once.
   */
  @JsonProperty("documents")
  private Set<String> documents = new HashSet<>();

  /** Never null: a prescription without stored patients gets its single patient added here. */
  @JsonProperty("allPatients")
  private List<PrescriptionPatient> allPatients = new ArrayList<>();
}
