/*
 * Maps the root prescription row: vendor and patient references as plain strings, workflow state,
 * counters, scheduling and validation data, and timestamps. It also owns eagerly loaded child
 * collections. Each child holds the prescription_id foreign key through its prescriptionMaster
 * field, so adding a child means setting that field and adding the child to the set here. Cascade
 * ALL makes saving or deleting a prescription do the same to its children. Fetch mode SELECT loads
 * each collection in its own query, which avoids a row explosion from joining several sets but
 * costs one extra query per collection for every prescription loaded.
 */
package com.cyralor.onerx.service.entity;

import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A prescription (the order a doctor consults on) with its workflow state and its child rows.
 */
@Entity
@Table(name = "prescription_master_details")
@Data
@NoArgsConstructor
public class PrescriptionEntity {

    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "vendor_id")
    private String vendorId;

    /** The vendor order id. */
    @Column(name = "vendor_prx_ref_id")
    private String vendorPrescriptionRefrenceId;

    @Column(name = "pharmacy_id")
    private String pharmacyId;

    @Column(name = "patient_id")
    private String patientId;

    @Column(name = "group_id")
    private String groupId;

    @Column(name = "appointment_id")
    private String appointmentId;

    @Column(name = "doctor_id")
    private String doctorId;

    /**
     * The Java field is type while the column is prx_type. JPQL must use type.
     */
    @Column(name = "prx_type")
    private String type;

    @Column(name = "sub_type")
    private String subType;

    /** Draft, Hold, Approved, Rejected or Canceled. */
    @Column(name = "status")
    private String status;

    /**
     * Lombok names these accessors getIsValid and setIsValid. The type is a wrapper, so null is
     * possible.
     */
    @Column(name = "is_valid")
    private Boolean isValid;

    @Column(name = "assigned")
    private Boolean assigned;

    @Column(name = "prioritized")
    private Boolean prioritized;

    /**
     * This boolean and the two below are primitives, so they default to false and cannot hold
     * null. A NULL in these columns makes Hibernate fail to load the row.
     */
    @Column(name = "created_in_non_working_hour")
    private boolean createdInNonWorkingHour;

    @Column(name = "hold_after_cancellation")
    private boolean holdAfterCancellation;

    @Column(name = "document_links_present")
    private boolean documentLinksPresent;

    /**
     * Reason and language columns are plain strings. The text ones are capped at 1000 characters.
     */
    @Column(name = "hold_or_rejection_reason", length = 1000)
    private String holdOrRejectionReason;

    @Column(name = "reject_reason_language")
    private String rejectReasonLanguage;

    @Column(name = "reject_patient_reason", length = 1000)
    private String rejectPatientReason;

    @Column(name = "reopen_reason", length = 1000)
    private String reopenReason;

    /**
     * The four counters are primitive ints starting at 0. As with the primitive booleans, a NULL
     * column value cannot be loaded into them.
     */
    @Column(name = "on_hold_count")
    private int onHoldCount;

    @Column(name = "before_hold_call_count")
    private int beforeHoldCallCount;

    @Column(name = "call_later_count")
    private int callLaterCount;

    @Column(name = "total_call_count")
    private int totalCallCount;

    /**
     * The field is scheduled while the column is is_scheduled, so Lombok generates getScheduled
     * and setScheduled.
     */
    @Column(name = "is_scheduled")
    private Boolean scheduled;

    /**
     * Start and end are independent nullable Longs. Nothing here checks that the start comes
     * before the end.
     */
    @Column(name = "schedule_start_time_millis")
    private Long scheduleStartTimeMillis;

    @Column(name = "schedule_end_time_millis")
    private Long scheduleEndTimeMillis;

    @Column(name = "validation_status")
    private String validationStatus;

    @Column(name = "validation_fail_reason", length = 1000)
    private String validationFailReason;

    @Column(name = "rx_validation_end_time_millis")
    private Long rxValidationEndTimeMillis;

    @Column(name = "video_consultation_url", length = 1000)
    private String videoConsultationUrl;

    @Column(name = "next_visit_date")
    private String nextVisitDate;

    /**
     * The history, allPatients and checklist columns are text with no length cap, unlike the
     * 1000-character columns above.
     */
    @Column(name = "past_medical_history", columnDefinition = "text")
    private String pastMedicalHistory;

    @Column(name = "family_medical_history", columnDefinition = "text")
    private String familyMedicalHistory;

    /** The list of PrescriptionPatient as JSON. */
    @Column(name = "all_patients", columnDefinition = "text")
    private String allPatients;

    /** The ConsultationChecklist as JSON. */
    @Column(name = "consultation_checklist", columnDefinition = "text")
    private String consultationChecklist;

    @Column(name = "order_time_millis")
    private Long orderTimeMillis;

    @Column(name = "create_by")
    private String createBy;

    @Column(name = "create_time_millis")
    private Long createTimeMillis;

    @Column(name = "update_by")
    private String updateBy;

    @Column(name = "update_time_millis")
    private Long updatedTimeMillis;

    /**
     * Kept separately from assignmentTimeMillis, so a later reassignment can change one without
     * the other.
     */
    @Column(name = "first_assignment_time_millis")
    private Long firstAssignmentTimeMillis;

    @Column(name = "assignment_time_millis")
    private Long assignmentTimeMillis;

    @Column(name = "approval_time_millis")
    private Long approvedTimeMillis;

    @Column(name = "finishing_time_millis")
    private Long finishingTimeMillis;

    /**
     * The inverse side of PatientVitalsEntity.prescriptionMaster. Setting this alone does not
     * write the foreign key. There is no orphanRemoval, so setting it to null leaves the vitals
     * row in place.
     */
    @OneToOne(mappedBy = "prescriptionMaster", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private PatientVitalsEntity vitals;

    /**
     * Children are hashed by Lombok's equals over their own non-excluded columns. Two unsaved
     * lines with identical values therefore count as one element, and a line's hash changes once
     * its id is assigned. Exclusion here and on the child's back reference keeps toString and
     * hashCode from recursing.
     */
    @OneToMany(mappedBy = "prescriptionMaster", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Set<PrescriptionMedicineEntity> medicines;

    /**
     * Symptom, diagnosis, investigation, procedure and advice sets follow the same pattern:
     * orphanRemoval deletes any child removed from the set when the prescription is flushed.
     */
    @OneToMany(mappedBy = "prescriptionMaster", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Set<PrescriptionSymptomsDetailEntity> symptomDetails;

    @OneToMany(mappedBy = "prescriptionMaster", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Set<PrescriptionDiagnosisDetailsEntity> diagnosisDetails;

    @OneToMany(mappedBy = "prescriptionMaster", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Set<PrescriptionInvestigationDetailEntity> investigationDetails;

    @OneToMany(mappedBy = "prescriptionMaster", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Set<PrescriptionProcedureDetailEntity> procedureDetails;

    @OneToMany(mappedBy = "prescriptionMaster", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Set<PrescriptionAdviseDetailEntity> adviseDetails;

    /**
     * Unlike the other sets, this one has no orphanRemoval. Removing an element only drops it from
     * memory, and the row and its prescription_id stay as they were.
     */
    @OneToMany(mappedBy = "prescriptionMaster", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Set<PatientPreventiveCareEntity> preventiveCare;
}
