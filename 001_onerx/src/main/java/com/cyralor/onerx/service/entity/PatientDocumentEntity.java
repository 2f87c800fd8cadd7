/*
 * Maps one patient document or document link. Patient and prescription are kept as string ids, and
 * the appointment is a lazy many-to-one association. Rows that share a documentGroupId belong
 * together, so one upload group can span several rows.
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
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A document (or document link) of a patient, grouped by documentGroupId.
 */
@Entity
@Table(name = "patient_document")
@Data
@NoArgsConstructor
public class PatientDocumentEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * patientId and prescriptionId are plain strings with no JPA association behind them.
     */
    @Column(name = "patient_id")
    private String patientId;

    @Column(name = "prescription_id")
    private String prescriptionId;

    /**
     * Owns the appointment_id foreign key, so setting this field writes the column. Excluding it
     * from Lombok's toString, equals and hashCode keeps those methods from initializing the lazy
     * proxy.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "appointment_id")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private AppointmentEntity appointment;

    /**
     * Because the type is the Boolean wrapper, Lombok names the accessors getIsUrl and setIsUrl. A
     * null value is distinct from false.
     */
    @Column(name = "is_url")
    private Boolean isUrl;

    @Column(name = "document_type")
    private String documentType;

    @Column(name = "description", length = 1000)
    private String description;

    /**
     * Capped at 1000 characters, the same cap as the description column.
     */
    @Column(name = "file_name", length = 1000)
    private String fileName;

    /**
     * Not unique, and many rows may carry the same value.
     */
    @Column(name = "document_group_id")
    private String documentGroupId;

    @Column(name = "create_time_millis")
    private Long createTimeMillis;
}
