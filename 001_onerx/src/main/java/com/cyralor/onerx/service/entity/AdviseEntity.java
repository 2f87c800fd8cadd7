/*
 * JPA mapping of the advises table: a database-generated integer id and the advice text.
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
 * An advice text in the shared advice list searched by advice auto-suggest.
 */
@Entity
@Table(name = "advises")
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AdviseEntity {

    /**
     * With IDENTITY the database assigns the id on insert, so it stays null until the entity is
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    @Column(name = "advise")
    private String advise;
}
