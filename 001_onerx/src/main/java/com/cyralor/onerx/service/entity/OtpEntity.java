/*
 * Holds one user's one-time codes for three separate flows: login, email verification and mobile
 * verification. Each flow has four columns: the code, its validity value, a resend count and a
 * resend time. The flows never share a column, so updating one leaves the others untouched. The
 * mapping declares no unique constraint on user_id, so keeping one row per user is left to the
 * callers that read and write it.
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
 * The current login, email and mobile verification OTPs of one user, with their validity and resend counters.
 */
@Entity
@Table(name = "otp")
@Data
@NoArgsConstructor
public class OtpEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * A plain string column that is not declared unique.
     */
    @Column(name = "user_id")
    private String userId;

    /**
     * Codes are stored as strings, so leading zeros survive, unlike with a numeric column.
     */
    @Column(name = "login_otp")
    private String loginOtp;

    @Column(name = "login_otp_validity_millis")
    private Long loginOtpValidityMillis;

    /**
     * A nullable Integer, so a new row reads null rather than 0. Code that increments it must
     * handle null first.
     */
    @Column(name = "login_otp_resend_count")
    private Integer loginOtpResendCount;

    @Column(name = "login_otp_resend_time_millis")
    private Long loginOtpResendTimeMillis;

    /**
     * The email columns follow the same four-field pattern as the login columns.
     */
    @Column(name = "email_verification_otp")
    private String emailVerificationOtp;

    @Column(name = "email_verification_otp_validity_millis")
    private Long emailVerificationOtpValidityMillis;

    @Column(name = "email_verification_otp_resend_count")
    private Integer emailVerificationOtpResendCount;

    @Column(name = "email_verification_otp_resend_time_millis")
    private Long emailVerificationOtpResendTimeMillis;

    /**
     * The mobile columns follow the same pattern again, with their own counter and times.
     */
    @Column(name = "mobile_verification_otp")
    private String mobileVerificationOtp;

    @Column(name = "mobile_verification_otp_validity_millis")
    private Long mobileVerificationOtpValidityMillis;

    @Column(name = "mobile_verification_otp_resend_count")
    private Integer mobileVerificationOtpResendCount;

    @Column(name = "mobile_verification_otp_resend_time_millis")
    private Long mobileVerificationOtpResendTimeMillis;
}
