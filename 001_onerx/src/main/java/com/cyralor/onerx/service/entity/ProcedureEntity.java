/*
 * Maps one row of the shared tests list to a test name. Lombok gives it a builder, and it keeps
 * the no-argument constructor that JPA needs to load rows.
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
 * A test or procedure name in the shared list searched by procedure auto-suggest.
 */
@Entity
@Table(name = "tests")
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ProcedureEntity {

    /**
     * An Integer key assigned by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    /**
     * The only data column, and the text that procedure auto-suggest matches.
     */
    @Column(name = "test_name")
    private String testName;
}
