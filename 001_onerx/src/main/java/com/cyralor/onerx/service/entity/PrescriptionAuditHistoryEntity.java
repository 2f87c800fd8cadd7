/*
 * Keeps a point-in-time copy of a prescription's doctor, status, assignment flag and assignment,
 * approval and update times. Every reference is a plain column, so later changes to the
 * prescription leave earlier rows unchanged.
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
 * A snapshot of a prescription taken when its assignment or status changed.
 */
@Entity
@Table(name = "prescription_master_audit_history")
@Data
@NoArgsConstructor
public class PrescriptionAuditHistoryEntity {

    /**
     * Assigned by the identity column, so rows inserted later get larger ids as the history grows.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * A plain string id with no association, so nothing cascades into this table.
     */
    @Column(name = "prescription_id")
    private String prescriptionId;

    @Column(name = "doctor_id")
    private String doctorId;

    @Column(name = "status")
    private String status;

    @Column(name = "assigned")
    private Boolean assigned;

    @Column(name = "assignment_time_millis")
    private Long assignmentTimeMillis;

    /**
     * Shares the approval_time_millis column name and field name with PrescriptionEntity, which
     * makes copying values field to field line up.
     */
    @Column(name = "approval_time_millis")
    private Long approvedTimeMillis;

    /**
     * The column is update_time_millis, matching the column PrescriptionEntity uses for the same
     * value.
     */
    @Column(name = "update_time_millis")
    private Long updatedTimeMillis;
}
