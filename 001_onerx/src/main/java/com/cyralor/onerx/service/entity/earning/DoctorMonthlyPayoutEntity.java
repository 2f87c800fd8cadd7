/*
 * Maps one row of the doctor_monthly_payout table: a doctor's payout under a vendor for one month
 * key, with counts, rate spec, amount and payer details; Lombok generates the accessors, builder
 * and both constructors.
 */
package com.cyralor.onerx.service.entity.earning;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Data
@Table(name = "doctor_monthly_payout")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DoctorMonthlyPayoutEntity {

    /**
     * The database assigns the id on insert, so it stays null on builder-made instances until they
     * are persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    @Column(name = "vendor_id", nullable = false)
    private String vendorId;

    @Column(name = "doctor_id", nullable = false)
    private String doctorId;

    @Column(name = "year_month_key", nullable = false, length = 7)
    private String yearMonthKey;

    @Column(name = "approved_count", nullable = false)
    private Integer approvedCount;

    @Column(name = "video_count", nullable = false)
    private Integer videoCount;

    @Column(name = "rate_spec", nullable = false)
    private String rateSpec;

    /**
     * Holds up to 12 digits with 2 after the point, so the largest amount is 9999999999.99.
     */
    @Column(name = "payout", nullable = false, precision = 12, scale = 2)
    private BigDecimal payout;

    /**
     * Unlike the other mapped columns, this text column carries no nullable constraint.
     */
    @Column(name = "hour_detail", columnDefinition = "text")
    private String hourDetail;

    @Column(name = "paid_by", nullable = false)
    private String paidBy;

    @Column(name = "paid_time_millis", nullable = false)
    private Long paidTimeMillis;
}
