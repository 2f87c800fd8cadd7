/*
 * Maps one notification row for a prescription. It identifies the vendor, prescription, vendor
 * reference and user by plain string ids, with no associations. The notified doctors are stored as
 * two comma-joined strings, one of ids and one of names, so reading them back means splitting on
 * commas. Status and timestamps are plain columns that callers keep current.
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
 * A new-prescription notification sent to the doctors notified for it.
 */
@Entity
@Table(name = "notifications")
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class NotificationEntity {

    /**
     * Assigned by the database identity column on insert.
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
     * The field keeps the spelling vendorPrescriptionRefrenceId, and JPQL must use it exactly.
     */
    @Column(name = "vendor_prescription_refrence_id")
    private String vendorPrescriptionRefrenceId;

    @Column(name = "user_id")
    private String userId;

    /** Comma-joined doctor ids. */
    @Column(name = "notified_user_ids", length = 2000)
    private String notifiedUserIds;

    /** Comma-joined doctor names. */
    @Column(name = "notified_user_names", length = 2000)
    private String notifiedUsers;

    @Column(name = "patient_name")
    private String patientName;

    @Column(name = "message", length = 1000)
    private String message;

    /** NEW or CLEARED. */
    @Column(name = "status")
    private String status;

    @Column(name = "create_time_millis")
    private Long createTimeMillis;

    /**
     * No update hook exists, so changing status without setting this leaves the old time in place.
     */
    @Column(name = "update_time_millis")
    private Long updateTimeMillis;
}
