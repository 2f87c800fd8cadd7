/*
 * Maps a vendor's patient: identity, contact details, gender, date of birth, an age in years and
 * months, and an address. The key is a caller-supplied string id. Lombok adds a builder and
 * constructors.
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
 * A patient of a vendor.
 */
@Entity
@Table(name = "patients")
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PatientEntity {

    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "vendor_id")
    private String vendorId;

    /**
     * A plain string column; this mapping does not tie it to any other entity.
     */
    @Column(name = "group_id")
    private String groupId;

    /**
     * The patient's id in a remote system, stored here as given.
     */
    @Column(name = "remote_patient_id")
    private String remotePatientId;

    @Column(name = "first_name")
    private String firstName;

    @Column(name = "last_name")
    private String lastName;

    @Column(name = "email")
    private String email;

    @Column(name = "phone")
    private String phone;

    @Column(name = "alternate_phone")
    private String alternatePhone;

    @Column(name = "gender")
    private String gender;

    /**
     * Nothing here derives ageYear or ageMonth from dobMillis or the other way round, so the three
     * values can disagree unless callers keep them in step.
     */
    @Column(name = "dob_millis")
    private Long dobMillis;

    @Column(name = "age_year")
    private Integer ageYear;

    @Column(name = "age_month")
    private Integer ageMonth;

    /**
     * Capped at 1000 characters.
     */
    @Column(name = "address", length = 1000)
    private String address;

    @Column(name = "create_by")
    private String createBy;

    @Column(name = "create_time_millis")
    private Long createTimeMillis;
}
