/*
 * Maps doctor_procedure_reference: a generated integer key, a doctor's string id, and one test or
 * procedure name. It has a Lombok builder and all-args constructor, and the no-args constructor
 * JPA needs.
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
 * A test or procedure name in one doctor's quick reference list.
 */
@Entity
@Table(name = "doctor_procedure_reference")
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DoctorProcedureReferenceEntity {

    /**
     * Assigned by the database identity column on insert, so it is null on a freshly built
     * instance.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    @Column(name = "doctor_id")
    private String doctorId;

    /**
     * The Java field is testName, and JPQL queries must use that name rather than the column name.
     */
    @Column(name = "test_name")
    private String testName;
}
