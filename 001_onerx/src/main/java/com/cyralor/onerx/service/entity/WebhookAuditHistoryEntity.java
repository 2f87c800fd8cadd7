/*
 * Maps a single webhook call to a vendor, with its event, HTTP method, status, JSON body and
 * trigger time, linked to the prescription or order only by id strings.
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
 * One webhook call made to a vendor, with its payload and outcome.
 */
@Entity
@Table(name = "webhook_audit_history")
@Data
@NoArgsConstructor
public class WebhookAuditHistoryEntity {

    /**
     * Assigned by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "vendor_id")
    private String vendorId;

    @Column(name = "prescription_id")
    private String prescriptionId;

    /**
     * Both ids are plain strings, so either one can be null.
     */
    @Column(name = "pharmacy_order_id")
    private String pharmacyOrderId;

    @Column(name = "event_name")
    private String eventName;

    @Column(name = "http_method")
    private String httpMethod;

    /**
     * A free string with no enum mapping.
     */
    @Column(name = "status")
    private String status;

    /** The JSON body sent. */
    @Column(name = "payload", columnDefinition = "text")
    private String payload;

    /**
     * A Long, null until set.
     */
    @Column(name = "triggered_time_millis")
    private Long triggeredTimeMillis;
}
