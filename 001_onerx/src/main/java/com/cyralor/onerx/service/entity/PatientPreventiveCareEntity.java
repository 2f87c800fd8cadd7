/*
 * Records that a vendor preventive care measure applies to a patient's appointment. It links to
 * the prescription through a lazy many-to-one association that owns the prescription_id column.
 * The patient and appointment are plain string ids.
 */
package com.cyralor.onerx.service.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A vendor preventive care measure recorded for a patient's appointment and prescription.
 */
@Entity
@Table(name = "patient_preventive_care")
@Data
@NoArgsConstructor
public class PatientPreventiveCareEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "patient_id")
    private String patientId;

    @Column(name = "appointment_id")
    private String appointmentId;

    /**
     * This owning side writes prescription_id. PrescriptionEntity.preventiveCare cascades all
     * operations but has no orphanRemoval, so removing an element from that set does not delete
     * this row.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "prescription_id")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private PrescriptionEntity prescriptionMaster;

    /** Id of the VendorPreventiveCareEntity. */
    @Column(name = "preventive_care_id")
    private Long preventiveCareId;

    /**
     * Lombok names the accessors getIsActive and setIsActive. Because the type is a wrapper, null
     * is a value distinct from false.
     */
    @Column(name = "is_active")
    private Boolean isActive;
}
