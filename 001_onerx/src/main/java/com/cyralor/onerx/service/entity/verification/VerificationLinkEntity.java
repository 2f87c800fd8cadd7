/*
 * Stores one emailed link token per row, tying a user id and a purpose to a token string, with
 * expiry, consumption and creation times in epoch millis. Lombok generates the accessors, equals
 * and hashCode over all fields, and the no-argument constructor that JPA needs.
 */
package com.cyralor.onerx.service.entity.verification;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import com.cyralor.onerx.service.constant.VerificationLinkPurpose;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A single-use emailed link token, for a password reset or a new user activation.
 */
@Entity
@Table(name = "verification_links")
@Data
@NoArgsConstructor
public class VerificationLinkEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "user_id")
    private String userId;

    /**
     * The purpose is stored by its constant name, so renaming a VerificationLinkPurpose constant
     * means it no longer matches the rows already stored.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "purpose")
    private VerificationLinkPurpose purpose;

    @Column(name = "token")
    private String token;

    @Column(name = "expiry_time_millis")
    private Long expiryTimeMillis;

    @Column(name = "consumed_time_millis")
    private Long consumedTimeMillis;

    @Column(name = "create_time_millis")
    private Long createTimeMillis;
}
