/*
 * Maps one payout rate of a vendor that applies from a given month. The unique constraint allows
 * at most one row for each vendor and month, so a rate change means a new row for a later month.
 * The rate itself is kept as an opaque spec string.
 */
package com.cyralor.onerx.service.entity.earning;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A vendor's doctor payout rate, in force from a month until the vendor's next row.
 */
@Entity
@Table(name = "vendor_payout_rate", uniqueConstraints = @UniqueConstraint(name = "uk_vendor_payout_rate", columnNames = {"vendor_id", "effective_from_month"}))
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class VendorPayoutRateEntity {

    // An Integer key assigned by the database on insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    // nullable = false only shapes a generated schema; nothing checks it when the field is set.
    @Column(name = "vendor_id", nullable = false)
    private String vendorId;

    /** Month key such as 2025-04. */
    @Column(name = "effective_from_month", nullable = false, length = 7)
    private String effectiveFromMonth;

    // Required, and stored as given; this entity never parses it.
    @Column(name = "rate_spec", nullable = false)
    private String rateSpec;

    @Column(name = "note")
    private String note;

    // These audit fields hold who created or last updated the row, and when; they are null until
    // set.
    @Column(name = "create_by")
    private String createBy;

    @Column(name = "create_time_millis")
    private Long createTimeMillis;

    @Column(name = "update_by")
    private String updateBy;

    @Column(name = "update_time_millis")
    private Long updateTimeMillis;
}
