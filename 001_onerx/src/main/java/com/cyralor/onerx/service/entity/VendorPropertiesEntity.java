/*
 * Maps one named and coded setting of a vendor as a row, with its value held as text.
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
 * One named setting of a vendor.
 */
@Entity
@Table(name = "vendor_properties")
@Data
@NoArgsConstructor
public class VendorPropertiesEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * A plain string id, so a vendor can have many property rows.
     */
    @Column(name = "vendor_id")
    private String vendorId;

    @Column(name = "property_name")
    private String propertyName;

    @Column(name = "property_code")
    private String propertyCode;

    /**
     * A text column, so a value is not bounded by a varchar size.
     */
    @Column(name = "property_value", columnDefinition = "text")
    private String propertyValue;
}
