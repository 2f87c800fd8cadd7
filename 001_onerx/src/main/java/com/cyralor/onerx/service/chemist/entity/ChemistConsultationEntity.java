/*
 * JPA entity mapped to chemist_consultations, one row per consultation a chemist requested, keyed
 * by a database-generated id.
 */
package com.cyralor.onerx.service.chemist.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A consultation a chemist requested, linked to the prescription created for it.
 */
@Entity
@Table(name = "chemist_consultations")
@Data
@NoArgsConstructor
public class ChemistConsultationEntity {

    /**
     * With IDENTITY, the database assigns the id on insert, so the id is null until the entity is
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "chemist_id")
    private String chemistId;

    /**
     * Key used by ChemistConsultationRepository.findByPrescriptionId.
     */
    @Column(name = "prescription_id")
    private String prescriptionId;

    @Column(name = "operator_phone")
    private String operatorPhone;
}
