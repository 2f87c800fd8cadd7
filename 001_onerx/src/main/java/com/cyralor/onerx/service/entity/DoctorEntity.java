/*
 * JPA mapping of the doctors table for one doctor of a vendor: identity, contact, registration,
 * working hours, leave window, bank details, account flags, SIP agent credentials and audit
 * stamps. The prescription config is the inverse side of a one-to-one owned by the doctor field of
 * DoctorPrescriptionConfigEntity. It is loaded eagerly and cascaded with ALL, so saving or
 * deleting a doctor also saves or deletes its config. The link is left out of toString, equals and
 * hashCode so that the two entities do not recurse into each other.
 */
package com.cyralor.onerx.service.entity;

import java.time.LocalDateTime;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A doctor of a vendor, with the profile, leave and SIP agent details stored for that doctor.
 */
@Entity
@DynamicInsert // a status left unset takes the column default: active
@Table(name = "doctors")
@Data
@NoArgsConstructor
public class DoctorEntity {

    /**
     * A string id set by the application; there is no generated value, so it must be set before
     * saving.
     */
    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "remote_doctor_id")
    private String remoteDoctorId;

    @Column(name = "onboard_doctor_id")
    private String onboardDoctorId;

    @Column(name = "vendor_id")
    private String vendorId;

    @Column(name = "first_name")
    private String firstName;

    @Column(name = "middle_name")
    private String middleName;

    @Column(name = "last_name")
    private String lastName;

    @Column(name = "email")
    private String email;

    @Column(name = "phone")
    private String phone;

    @Column(name = "speciality")
    private String speciality;

    @Column(name = "gender")
    private String gender;

    @Column(name = "education")
    private String education;

    @Column(name = "dob_millis")
    private Long dobMillis;

    @Column(name = "registration_no")
    private String registrationNumber;

    @Column(name = "hpr_id")
    private String hprId;

    @Column(name = "hpr_verified")
    private Boolean hprVerified;

    @Column(name = "clinic_name")
    private String clinicName;

    @Column(name = "clinic_address")
    private String clinicAddress;

    @Column(name = "address")
    private String address;

    @Column(name = "employment_type")
    private String employmentType;

    /**
     * Joining and last working day are epoch milliseconds, while the leave window below uses
     * LocalDateTime instead.
     */
    @Column(name = "joining_date_ms")
    private Long joiningDateMillis;

    @Column(name = "last_working_day_ms")
    private Long lastWorkingDayMillis;

    @Column(name = "available_from_time")
    private String availableFromTime;

    @Column(name = "available_to_time")
    private String availableToTime;

    /**
     * LocalDateTime carries no zone, so the leave bounds are read in whatever zone the writer
     * used.
     */
    @Column(name = "leave_from")
    private LocalDateTime onLeaveFrom;

    @Column(name = "leave_to")
    private LocalDateTime onLeaveTo;

    @Column(name = "profile_pic")
    private String profilePic;

    @Column(name = "kyc_photo_url")
    private String kycPhotoUrl;

    /** Encrypted, encoded bank details. */
    @Column(name = "bank_details", columnDefinition = "text")
    private String bankDetails;

    /**
     * DynamicInsert affects only inserts, so an update that carries a null status writes null to
     * the column.
     */
    @Column(name = "status")
    private Boolean status;

    @Column(name = "block_order")
    private Boolean blockOrder;

    @Column(name = "sip_enabled")
    private Boolean sipEnabled;

    @Column(name = "agent_id")
    private String agentId;

    @Column(name = "agent_username")
    private String agentUsername;

    @Column(name = "agent_password")
    private String agentPassword;

    @Column(name = "create_by")
    private String createBy;

    @Column(name = "create_time_millis")
    private Long createdTimeMillis;

    @Column(name = "update_by")
    private String updateBy;

    @Column(name = "update_time_millis")
    private Long updatedTimeMillis;

    /**
     * Every query that loads doctors also loads this config, which adds work when many doctors are
     * listed.
     */
    @OneToOne(mappedBy = "doctor", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private DoctorPrescriptionConfigEntity prescriptionConfig;
}
