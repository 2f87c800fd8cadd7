/*
 * Maps a symptom line of a prescription, with its name, duration and note, and links it back to
 * its parent prescription through the prescription_id foreign key.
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
 * A symptom line of a prescription.
 */
@Entity
@Table(name = "prescription_symptoms_details")
@Data
@NoArgsConstructor
public class PrescriptionSymptomsDetailEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * Lazy and left out of the Lombok toString, equals and hashCode, so that printing or comparing
     * a line never loads its prescription.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "prescription_id")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private PrescriptionEntity prescriptionMaster;

    @Column(name = "symptom_name")
    private String symptomName;

    /**
     * A plain string column, so no number, unit or format is enforced on the duration here.
     */
    @Column(name = "symptom_duration")
    private String symptomDuration;

    @Column(name = "note", length = 1000)
    private String note;
}
