/*
 * Maps one preventive care measure of a vendor, with the gender and age range it applies to and
 * its category and name.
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
 * A vendor's preventive care measure for a gender and age range.
 */
@Entity(name = "vendor_preventive_care")
@Table(name = "vendor_preventive_care")
@Data
@NoArgsConstructor
public class VendorPreventiveCareEntity {

    /**
     * Assigned by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * The entity name "vendor_preventive_care" set above is the name that JPQL queries must use
     * for this entity, in place of the class name.
     */
    @Column(name = "vendor_id")
    private String vendorId;

    @Column(name = "gender")
    private String gender;

    /**
     * Integer wrappers, so either bound may be null. Nothing here checks that minAge does not
     * exceed maxAge.
     */
    @Column(name = "min_age")
    private Integer minAge;

    @Column(name = "max_age")
    private Integer maxAge;

    @Column(name = "category")
    private String category;

    @Column(name = "name")
    private String name;
}
