/*
 * Maps one investigation line of a prescription, joined by prescription_id.
 * PrescriptionEntity.investigationDetails is its inverse side.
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
 * An investigation line of a prescription.
 */
@Entity
@Table(name = "prescription_investigation_details")
@Data
@NoArgsConstructor
public class PrescriptionInvestigationDetailEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * Owns the foreign key, so a new line must have this set before saving. The inverse set has
     * orphanRemoval, so removing the line from it deletes the row.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "prescription_id")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private PrescriptionEntity prescriptionMaster;

    @Column(name = "investigation_name")
    private String investigationName;

    /**
     * A free-text duration with no parsing or unit enforced here.
     */
    @Column(name = "investigation_duration")
    private String investigationDuration;

    /**
     * Capped at 1000 characters.
     */
    @Column(name = "note", length = 1000)
    private String note;
}
