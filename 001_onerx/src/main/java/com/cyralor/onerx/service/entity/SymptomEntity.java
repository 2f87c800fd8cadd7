/*
 * Maps one row of the shared symptoms list to a symptom name. It has a Lombok builder and keeps
 * the no-argument constructor that JPA needs.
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
 * A symptom name in the shared symptom list searched by auto-suggest.
 */
@Entity
@Table(name = "symptoms")
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SymptomEntity {

    /**
     * An Integer key assigned by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    /**
     * The only data column, and the text that auto-suggest matches.
     */
    @Column(name = "symptom_name")
    private String symptomName;
}
