/*
 * Maps one set of vitals for a patient's appointment. It owns the prescription_id foreign key
 * through a lazy one-to-one association, and PrescriptionEntity.vitals is the inverse side that
 * loads eagerly and cascades. Each measurement is a nullable wrapper, so an unrecorded value stays
 * null rather than zero.
 */
package com.cyralor.onerx.service.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A patient's vitals, taken for an appointment and linked to the prescription written from it.
 */
@Entity
@Table(name = "patient_vitals")
@Data
@NoArgsConstructor
public class PatientVitalsEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * patientId and appointmentId are plain strings with no associations.
     */
    @Column(name = "patient_id")
    private String patientId;

    @Column(name = "appointment_id")
    private String appointmentId;

    /**
     * This side holds the foreign key. Setting only PrescriptionEntity.vitals leaves
     * prescription_id null, so both sides must be set. The field is excluded from Lombok's
     * toString, equals and hashCode to avoid a loop back through the prescription.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "prescription_id")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private PrescriptionEntity prescriptionMaster;

    @Column(name = "weight")
    private Double weight;

    @Column(name = "height")
    private Double height;

    /**
     * Stored as given and not computed from weight and height here, so it can drift from them if
     * only those are changed.
     */
    @Column(name = "bmi")
    private Double bmi;

    /**
     * The pressure, pulse, respiratory, spo2 and pain readings are Integers. Fractional input has
     * to be rounded or truncated before it can be stored.
     */
    @Column(name = "systolic")
    private Integer systolic;

    @Column(name = "diastolic")
    private Integer diastolic;

    @Column(name = "vit_temp")
    private Double vitTemp;

    @Column(name = "pulse")
    private Integer pulse;

    @Column(name = "resp_rate")
    private Integer respRate;

    @Column(name = "spo2")
    private Integer spo2;

    @Column(name = "pain")
    private Integer pain;

    /**
     * Free text, with no enum restricting its values.
     */
    @Column(name = "level_of_unconsciousness")
    private String levelOfUnconsciousness;

    @Column(name = "urine_output")
    private Double urineOutput;

    @Column(name = "description", length = 1000)
    private String description;

    /**
     * The field is createdTimeMillis while the column is create_time_millis. Queries use the field
     * name.
     */
    @Column(name = "create_time_millis")
    private Long createdTimeMillis;
}
