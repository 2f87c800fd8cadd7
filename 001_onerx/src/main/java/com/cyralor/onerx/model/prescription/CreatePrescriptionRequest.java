/*
 * Binds a prescription create or update request: scalar order and prescription fields, nested
 * patient, vitals and checklist objects, and the prescription lines as Sets. Null scalars are
 * dropped on write. The line Sets start empty, so an omitted key yields an empty Set, while an
 * explicit JSON null replaces the Set with null.
 */
package com.cyralor.onerx.model.prescription;

import com.cyralor.onerx.model.order.PreferredConsultationTime;
import com.cyralor.onerx.model.patient.vital.PatientVitalDetails;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Request to create or update a prescription, from a doctor or from an order. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreatePrescriptionRequest {
  /** Blank to create a prescription. */
  @JsonProperty("id")
  private String id;

  @JsonProperty("status")
  private String status;

  @JsonProperty("vendorId")
  private String vendorId;

  /** The vendor's order id. */
  @JsonProperty("vendorPrescriptionRefrenceId")
  private String vendorPrescriptionRefrenceId;

  @JsonProperty("pharmacyId")
  private String pharmacyId;

  @JsonProperty("patientId")
  private String patientId;

  @JsonProperty("appointmentId")
  private String appointmentId;

  @JsonProperty("doctorId")
  private String doctorId;

  @JsonProperty("orderedBy")
  private String orderedBy;

  @JsonProperty("type")
  private String type;

  @JsonProperty("subType")
  private String subType;

  @JsonProperty("videoConsultationUrl")
  private String videoConsultationUrl;

  /**
   * Boxed, so an absent flag is null and can be told apart from false.
   */
  @JsonProperty("generateVideoConsultationUrl")
  private Boolean generateVideoConsultationUrl;

  /**
   * Primitive: an absent key reads as false, and the value is always written because NON_NULL
   * never drops a primitive.
   */
  @JsonProperty("documentLinksPresent")
  private boolean documentLinksPresent;

  /**
   * Passed through as the order's window object, with both ends as given.
   */
  @JsonProperty("preferredConsultationTime")
  private PreferredConsultationTime preferredConsultationTime;

  @JsonProperty("orderTimeMillis")
  private Long orderTimeMillis;

  @JsonProperty("createTimeMillis")
  private Long createTimeMillis;

  @JsonProperty("createBy")
  private String createBy;

  @JsonProperty("updatedTimeMillis")
  private Long updatedTimeMillis;

  @JsonProperty("updateBy")
  private String updateBy;

  @JsonProperty("assignmentTimeMillis")
  private Long assignmentTimeMillis;

  @JsonProperty("firstAssignmentTimeMillis")
  private Long firstAssignmentTimeMillis;

  @JsonProperty("nextVisitDate")
  private String nextVisitDate;

  @JsonProperty("pastMedicalHistory")
  private String pastMedicalHistory;

  @JsonProperty("familyMedicalHistory")
  private String familyMedicalHistory;

  @JsonProperty("patientBasicDetails")
  private PrescriptionPatientBasicDetails patientBasicDetails;

  @JsonProperty("vitals")
  private PatientVitalDetails vitals;

  /** Stored only when the prescription is approved. */
  @JsonProperty("consultationChecklist")
  private ConsultationChecklist consultationChecklist;

  /** The patients of a family prescription; stored as JSON. */
  @JsonProperty("allPatients")
  private List<PrescriptionPatient> allPatients;

  /**
   * Each Set keeps lines distinct by its type's equals and hashCode and gives no order; an empty
   * Set is still written as [] because only null is omitted.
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

  /**
   * PrescriptionAdviseDetails compares adviseName and note, so two advises with the same name but
   * different notes both stay in the Set.
   */
  @JsonProperty("advises")
  private Set<PrescriptionAdviseDetails> advises = new HashSet<>();
}
