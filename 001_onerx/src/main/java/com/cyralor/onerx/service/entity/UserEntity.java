/*
 * Maps a sign-in account with its vendor link, contact details, encrypted password and its recent
 * passwords, role, MFA state and time columns. Because of DynamicInsert, Hibernate leaves null
 * columns out of the INSERT, so the database defaults fill them in.
 */
package com.cyralor.onerx.service.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A sign-in user: staff, vendor user or the login of a doctor (assignedDoctor).
 */
@Entity
@DynamicInsert // a status left unset takes the column default: active
@Table(name = "users")
@Data
@NoArgsConstructor
public class UserEntity {

    /**
     * Not generated, so the caller must assign the id before saving.
     */
    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "vendor_id")
    private String vendorId;

    @Column(name = "vendor_uid")
    private String vendorUid;

    @Column(name = "name")
    private String name;

    @Column(name = "email")
    private String email;

    @Column(name = "mobile")
    private String mobile;

    /** AES-encrypted password. */
    @Column(name = "password", length = 1000)
    private String password;

    /** Comma-joined recent encrypted passwords. */
    @Column(name = "recent_passwords", columnDefinition = "text")
    private String recentPasswords;

    @Column(name = "role_name")
    private String roleName;

    /**
     * Must stay a wrapper: a null status is left out of the insert, and that is what lets the
     * column default apply.
     */
    @Column(name = "status")
    private Boolean status;

    @Column(name = "profile_pic")
    private String profilePic;

    /**
     * A plain string with no mapped relation to a doctor row.
     */
    @Column(name = "assigned_doctor")
    private String assignedDoctor;

    /**
     * Together with mfaVerified, holds the MFA setup for this user.
     */
    @Column(name = "mfa_secret")
    private String mfaSecret;

    @Column(name = "mfa_verified")
    private Boolean mfaVerified;

    /**
     * Unlike the Boolean fields, these primitives are never null, so they are always written on
     * insert and start as false.
     */
    @Column(name = "email_verified")
    private boolean emailVerified;

    @Column(name = "mobile_verified")
    private boolean mobileVerified;

    /**
     * Long wrappers, so each of these time columns stays null until it is set.
     */
    @Column(name = "created_time_millis")
    private Long createdTimeMillis;

    @Column(name = "last_login_time_millis")
    private Long lastLoginTimeMillis;

    @Column(name = "last_password_change_time_millis")
    private Long lastPasswordChangeTimeMillis;
}
