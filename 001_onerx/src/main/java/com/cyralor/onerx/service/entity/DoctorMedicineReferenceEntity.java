/*
 * Maps doctor_medicine_reference: a doctor's string id tied to a medicine reference id, plus
 * copies of that medicine's name and composition. Only a no-args constructor and setters exist
 * here, so callers fill rows field by field.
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
 * A medicine in one doctor's quick reference list, pointing at its master medicine row.
 */
@Entity
@Table(name = "doctor_medicine_reference")
@Data
@NoArgsConstructor
public class DoctorMedicineReferenceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    @Column(name = "doctor_id")
    private String doctorId;

    /**
     * A plain integer column with no mapped association, so JPA never loads or checks the medicine
     * row it names.
     */
    @Column(name = "medicine_reference_id")
    private Integer medicineReferenceId;

    @Column(name = "medicine_name")
    private String medicineName;

    /**
     * Holds up to 1500 characters, the same limit as the composition columns of MedicineEntity and
     * PrescriptionMedicineEntity.
     */
    @Column(name = "composition", length = 1500)
    private String composition;

    /**
     * No lifecycle hook sets this value, so it stays null unless a caller sets it before saving.
     */
    @Column(name = "create_time_millis")
    private Long createTimeMillis;
}
