/*
 * Maps a single one-time code sent to a user's email or mobile for a named purpose, with its
 * expiry time, the time it was verified and the time it was created, each held in milliseconds.
 */
package com.cyralor.onerx.service.entity.otp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A one-time code sent to a user identifier (email or mobile) for a purpose such as a password reset.
 */
@Entity
@Table(name = "otp_verification")
@Data
@NoArgsConstructor
public class OtpVerificationEntity {

    /**
     * Assigned by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * The user id and the identifier the code went to are stored as separate columns.
     */
    @Column(name = "user_id")
    private String userId;

    @Column(name = "identifier")
    private String identifier;

    /** Name of the OtpPurpose. */
    @Column(name = "purpose")
    private String purpose;

    @Column(name = "otp")
    private String otp;

    /**
     * These are Long wrappers, so each of them stays null until set.
     */
    @Column(name = "expiry_time_millis")
    private Long expiryTimeMillis;

    @Column(name = "verified_time_millis")
    private Long verifiedTimeMillis;

    @Column(name = "create_time_millis")
    private Long createTimeMillis;
}
