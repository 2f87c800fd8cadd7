/*
 * Records one changed field of an approved prescription. updateType tells whether it concerns a
 * patient attribute or a medicine line. The old and new values are both kept as strings.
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
 * One field change made to an approved prescription (a patient attribute or a medicine).
 */
@Entity
@Table(name = "prescription_attribute_audit")
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PrescriptionAttributeAuditEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * A plain string, not an association. Cascades on PrescriptionEntity never reach these rows,
     * and loading one never loads the prescription.
     */
    @Column(name = "prescription_id")
    private String prescriptionId;

    /** PATIENT or MEDICINE. */
    @Column(name = "update_type")
    private String updateType;

    @Column(name = "patient_id")
    private String patientId;

    /**
     * Medicine id and name are copied at change time, so later edits to the medicine line do not
     * alter the record.
     */
    @Column(name = "medicine_id")
    private Long medicineId;

    @Column(name = "medicine_name")
    private String medicineName;

    /**
     * Names the changed field as free text. Nothing maps it to a Java property.
     */
    @Column(name = "field_name")
    private String fieldName;

    /**
     * Every value, whatever its original type, is stored as text of up to 1000 characters, so
     * longer values must be shortened before saving.
     */
    @Column(name = "old_value", length = 1000)
    private String oldValue;

    @Column(name = "new_value", length = 1000)
    private String newValue;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_time_millis")
    private Long updatedTimeMillis;
}
