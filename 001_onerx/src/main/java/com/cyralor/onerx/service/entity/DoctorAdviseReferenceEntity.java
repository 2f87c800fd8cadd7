/*
 * JPA mapping of doctor_advise_reference: one advice text saved by one doctor, with a generated
 * id.
 */
package com.cyralor.onerx.service.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An advice text in one doctor's quick reference list.
 */
@Entity
@Table(name = "doctor_advise_reference")
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DoctorAdviseReferenceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    /**
     * Not unique, so a doctor can own many rows, and nothing here prevents the same text from
     * appearing twice.
     */
    @Column(name = "doctor_id")
    private String doctorId;

    @Column(name = "advise")
    private String advise;
}
