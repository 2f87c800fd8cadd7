/*
 * JPA mapping of the call_audit table: who called whom, for which prescription and order, through
 * which calling partner, and how the call ended.
 */
package com.cyralor.onerx.service.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One click-to-call attempt between a doctor and a patient for a prescription.
 */
@Entity
@Table(name = "call_audit")
@Data
@NoArgsConstructor
public class CallAuditEntity {

    /**
     * A string id set by the application, with no generation strategy.
     */
    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "vendor_id")
    private String vendorId;

    @Column(name = "prescription_id")
    private String prescriptionId;

    @Column(name = "pharmacy_order_id")
    private String pharmacyOrderId;

    @Column(name = "doctor_id")
    private String doctorId;

    @Column(name = "call_uuid")
    private String callUuid;

    @Column(name = "caller_id")
    private String callerId;

    @Column(name = "calling_partner")
    private String callingPartner;

    /**
     * Free text; no enum constrains the status values here.
     */
    @Column(name = "status")
    private String status;

    /**
     * length = 1000 sizes the column only when the schema is generated from this mapping.
     */
    @Column(name = "failure_reason", length = 1000)
    private String failureReason;

    @Column(name = "disconnected_by")
    private String disconnectedBy;

    /**
     * Epoch milliseconds for when the attempt was created and last changed, unlike the start and
     * end times below, which are datetime text.
     */
    @Column(name = "init_time_millis")
    private Long initTimeMillis;

    @Column(name = "update_time_millis")
    private Long updateTimeMillis;

    /** As text, e.g. 2025-04-01 10:15:00. */
    @Column(name = "call_start_time", columnDefinition = "datetime")
    private String callStartTime;

    /** As text, e.g. 2025-04-01 10:17:30. */
    @Column(name = "call_end_time", columnDefinition = "datetime")
    private String callEndTime;

    /** In seconds. */
    @Column(name = "duration")
    private Integer duration;
}
