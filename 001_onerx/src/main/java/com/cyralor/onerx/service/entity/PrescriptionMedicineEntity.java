/*
 * Maps one medicine line of a prescription, joined to its PrescriptionEntity by prescription_id,
 * with dosing, quantity, rejection and audit columns. A JPA lifecycle callback rewrites
 * searchSaltComposition from composition before every insert and every flushed update. Any value a
 * caller puts there directly is therefore replaced at the next save.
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
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A medicine line of a prescription.
 */
@Entity
@Table(name = "prescription_medicine_details")
@Data
@NoArgsConstructor
public class PrescriptionMedicineEntity {

    /**
     * Assigned by the identity column on insert, so it is null until the line is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * Owns the foreign key. Set it when adding a line to PrescriptionEntity.medicines, whose
     * orphanRemoval deletes lines dropped from that set.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "prescription_id")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private PrescriptionEntity prescriptionMaster;

    /**
     * A plain Long column, the same type as MedicineEntity's id. There is no association, so
     * nothing checks that the medicine exists.
     */
    @Column(name = "medicine_id")
    private Long medicineId;

    @Column(name = "medicine_name")
    private String medicineName;

    /**
     * The Java field is composition while the column is salt_composition. JPQL uses composition.
     */
    @Column(name = "salt_composition", length = 1500)
    private String composition;

    /** The composition without spaces; set on every save. */
    @Column(name = "search_salt_composition", length = 1500)
    private String searchSaltComposition;

    @Column(name = "category")
    private String category;

    @Column(name = "type")
    private String type;

    @Column(name = "dosage")
    private String dosage;

    @Column(name = "preference")
    private String preference;

    @Column(name = "frequency")
    private String frequency;

    /**
     * days and quantity are independent Integers. Nothing here computes quantity from days or
     * frequency.
     */
    @Column(name = "days")
    private Integer days;

    @Column(name = "quantity")
    private Integer quantity;

    @Column(name = "comments", length = 1000)
    private String comments;

    @Column(name = "url", length = 1000)
    private String url;

    @Column(name = "ordered_medicine_uuid")
    private String orderedMedicineUuid;

    @Column(name = "chronic")
    private Boolean chronic;

    /**
     * A nullable Boolean kept alongside a free-text reason of up to 1000 characters.
     */
    @Column(name = "rejected")
    private Boolean rejected;

    @Column(name = "rejection_reason", length = 1000)
    private String rejectionReason;

    @Column(name = "create_by")
    private String createBy;

    /**
     * Neither creation nor update times are set by the hook below, so callers must fill them.
     */
    @Column(name = "create_time_millis")
    private Long createTimeMillis;

    @Column(name = "update_by")
    private String updateBy;

    @Column(name = "update_time_millis")
    private Long updatedTimeMillis;

    /** Keeps searchSaltComposition in step with the composition, spaces removed. */
    @PrePersist
    @PreUpdate
    void fillSearchSaltComposition() {
        // Only the plain space character is removed. Tabs, other whitespace and letter case are
        // kept. For example, "Paracetamol 500 mg" becomes "Paracetamol500mg", and a null
        // composition gives a null search value.
        searchSaltComposition = composition == null ? null : composition.replace(" ", "");
    }
}
