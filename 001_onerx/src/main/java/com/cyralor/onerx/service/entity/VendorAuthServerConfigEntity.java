/*
 * Maps the OAuth server URL of a vendor, in a one-to-one link that this table owns through its
 * vendor_id column.
 */
package com.cyralor.onerx.service.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A vendor's OAuth server, used to get the authorization header for its webhooks.
 */
@Entity
@Table(name = "vendor_auth_server_config")
@Data
@NoArgsConstructor
public class VendorAuthServerConfigEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * The owning side of the link: this column holds vendor_id, so the foreign key is written from
     * this field. VendorEntity maps it back with mappedBy. The field is lazy, and it is left out
     * of toString, equals and hashCode so that those methods never load the vendor.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "vendor_id")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private VendorEntity vendor;

    /**
     * Holds up to 1000 characters in a generated schema.
     */
    @Column(name = "auth_url", length = 1000)
    private String authUrl;
}
