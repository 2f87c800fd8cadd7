/*
 * Maps one doctor's print settings: image and template strings, page margins, and Boolean flags
 * choosing which prescription sections get printed. The row owns the doctor_id foreign key through
 * a lazy one-to-one link to DoctorEntity. Every setting is a nullable wrapper, so a row saved
 * without a value reads back as null, not as false or zero.
 */
package com.cyralor.onerx.service.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A doctor's prescription print settings: signature, template, header, footer, margins and print flags.
 */
@Entity
@Table(name = "doctor_prescription_config")
@Data
@NoArgsConstructor
public class DoctorPrescriptionConfigEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * This side owns the join column, so setting doctor is what writes doctor_id. It is excluded
     * from the Lombok toString, equals and hashCode so those methods never touch the lazy proxy.
     * Reading it after the persistence session has closed can throw Hibernate's
     * lazy-initialization error.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "doctor_id")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private DoctorEntity doctor;

    /**
     * The signature, template and image fields are strings capped at 1000 characters each.
     */
    @Column(name = "signature", length = 1000)
    private String signature;

    @Column(name = "prescription_visual_template", length = 1000)
    private String prescriptionVisualTemplate;

    @Column(name = "prx_header_image", length = 1000)
    private String prxHeaderImage;

    @Column(name = "prx_footer_image", length = 1000)
    private String prxFooterImage;

    /**
     * A Boolean wrapper, so an unset row yields null. Unboxing it straight into a boolean throws
     * NullPointerException.
     */
    @Column(name = "use_template")
    private Boolean useTemplate;

    /**
     * Margins are nullable Integers. Their unit is not fixed by this mapping, and nothing here
     * checks their range.
     */
    @Column(name = "margin_top")
    private Integer marginTop;

    @Column(name = "margin_bottom")
    private Integer marginBottom;

    @Column(name = "margin_left")
    private Integer marginLeft;

    @Column(name = "margin_right")
    private Integer marginRight;

    /**
     * The print flags, like useTemplate, are nullable Booleans. Callers need to decide how null is
     * treated before testing them.
     */
    @Column(name = "print_vital")
    private Boolean printVital;

    @Column(name = "print_symptoms")
    private Boolean printSymptoms;

    @Column(name = "print_diagnosis")
    private Boolean printDiagnosis;

    @Column(name = "print_advise")
    private Boolean printAdvise;

    @Column(name = "print_investigation")
    private Boolean printInvestigation;
}
