/*
 * JPA entity for the chemists table, keyed by a string id that prescriptions store as their
 * pharmacy id.
 */
package com.cyralor.onerx.service.chemist.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A chemist (pharmacy) working through its own vendor id.
 */
@Entity
@Table(name = "chemists")
@Data
@NoArgsConstructor
public class ChemistEntity {

    @Id
    @Column(name = "id")
    private String id;

    /**
     * Vendor the chemist operates under; findByVendorId, the notification name and webhook routing
     * all go through it.
     */
    @Column(name = "vendor_id")
    private String vendorId;

    @Column(name = "owner_phone")
    private String ownerPhone;

    @Column(name = "pharmacy_call_enabled")
    private boolean pharmacyCallEnabled;

    @Column(name = "do_not_call_patient")
    private boolean doNotCallPatient;
}
