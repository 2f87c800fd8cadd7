/*
 * Stores the text of one consultation call, the compliance result as JSON, and its done and
 * applicable counts and score as separate columns. These fields are plain values with no JPA
 * relations, so all links to other rows are by id only.
 */
package com.cyralor.onerx.service.entity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The transcript of one consultation call and its compliance check.
 */
@Entity
@Table(name = "prescription_transcription")
@Data
@NoArgsConstructor
public class PrescriptionTranscriptionEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * Held as a string id with no mapped relation, so no join, cascade or foreign-key check comes
     * from this entity.
     */
    @Column(name = "prescription_id")
    private String prescriptionId;

    /** Id of the CallAuditEntity transcribed. */
    @Column(name = "audit_id")
    private String auditId;

    /**
     * A text column, so transcript length is not bounded by a varchar size.
     */
    @Column(name = "transcript", columnDefinition = "text")
    private String transcript;

    /** PrescriptionCallRating.ComplianceResult as JSON. */
    @Column(name = "compliance", columnDefinition = "text")
    private String compliance;

    @Column(name = "compliance_total_done")
    private Integer complianceTotalDone;

    @Column(name = "compliance_total_applicable")
    private Integer complianceTotalApplicable;

    /**
     * Precision 5 with scale 2 holds at most 999.99, with two decimal places.
     */
    @Column(name = "compliance_score_pct", precision = 5, scale = 2)
    private BigDecimal complianceScorePct;

    /**
     * A Long rather than a long, so it stays null until it is set.
     */
    @Column(name = "create_time_millis")
    private Long createTimeMillis;
}
