/*
 * Maps one fitness_assessments row to its prescription id. The string id has no generator, so it
 * must be set before the entity is persisted.
 */
package com.cyralor.onerx.service.fitness.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A fitness assessment done in place of a prescription consultation.
 */
@Entity
@Table(name = "fitness_assessments")
@Data
@NoArgsConstructor
public class FitnessAssessmentEntity {

    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "prescription_id")
    private String prescriptionId;
}
