/*
 * Maps one medicine master row: its display name, a separate search name, composition, category,
 * manufacturers and creation details, under a database-generated long key.
 */
package com.cyralor.onerx.service.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A master medicine row; searchName is the lower-cased name the auto-suggest matches.
 */
@Entity
@Table(name = "medicines")
@Data
@NoArgsConstructor
public class MedicineEntity {

    /**
     * A Long generated by the identity column on insert, so it is null until the row is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "name")
    private String name;

    /**
     * Nothing in this class derives searchName from name, so whoever sets or changes name must
     * also set searchName. PrescriptionMedicineEntity, by contrast, fills its search column in a
     * lifecycle hook.
     */
    @Column(name = "search_name")
    private String searchName;

    /**
     * Capped at 1500 characters, the same as the composition columns of the doctor and
     * prescription medicine tables.
     */
    @Column(name = "composition", length = 1500)
    private String composition;

    @Column(name = "category")
    private String category;

    @Column(name = "manufacturers")
    private String manufacturers;

    @Column(name = "create_by")
    private String createBy;

    /**
     * No hook sets this field, so it is whatever the caller stored.
     */
    @Column(name = "create_time_millis")
    private Long createTimeMillis;
}
