/*
 * JPA mapping of the doctor_active_status table, one row per doctor keyed by doctor id. Each row
 * holds the current action and the latest activity, acceptance and break times.
 */
package com.cyralor.onerx.service.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The live availability of a logged-in doctor; the row exists only while the doctor is active or away.
 */
@Entity
@Table(name = "doctor_active_status")
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DoctorActiveStatusEntity {

    /**
     * The doctor id is the primary key, so a doctor never has more than one status row.
     */
    @Id
    @Column(name = "doctor_id")
    private String doctorId;

    @Column(name = "vendor_id")
    private String vendorId;

    /** "A" active or "AW" away. */
    @Column(name = "action")
    private String action;

    @Column(name = "last_activity_time_millis")
    private Long lastActivityTimeMillis;

    @Column(name = "last_rx_accepted_time_millis")
    private Long lastRxAcceptedTimeMillis;

    /**
     * The break start and end, like the other millis columns here, are stored as epoch
     * milliseconds.
     */
    @Column(name = "break_start_time_millis")
    private Long breakStartTimeMillis;

    @Column(name = "break_end_time_millis")
    private Long breakEndTimeMillis;

    @Column(name = "break_reason")
    private String breakReason;
}
