/*
 * JPA entity for one row of doctor_monthly_payout_history, holding a snapshot of a doctor's payout
 * for a vendor and month together with who paid it, who undid it and when. Lombok generates the
 * accessors, equals/hashCode, constructors and builder.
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
import lombok.ToString;

/**
 * History record of a doctor's monthly payout, including who paid it and who
 * undid it.
 */
@Entity
@Table(name = "doctor_monthly_payout_history")
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class DoctorMonthlyPayoutHistoryEntity {

    /**
     * The database identity column assigns the key, so it stays null until the row is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    @Column(name = "vendor_id", nullable = false)
    private String vendorId;

    @Column(name = "doctor_id", nullable = false)
    private String doctorId;

    /**
     * The column holds at most seven characters.
     */
    @Column(name = "year_month_key", nullable = false, length = 7)
    private String yearMonthKey;

    @Column(name = "approved_count", nullable = false)
    private Integer approvedCount;

    @Column(name = "video_count", nullable = false)
    private Integer videoCount;

    @Column(name = "rate_spec", nullable = false)
    private String rateSpec;

    /**
     * Precision 12 with scale 2 allows ten integer digits and two decimals, e.g. 1234567890.12.
     */
    @Column(name = "payout", nullable = false, precision = 12, scale = 2)
    private BigDecimal payout;

    /**
     * Only the id and this column are nullable.
     */
    @Column(name = "hour_detail", columnDefinition = "text")
    private String hourDetail;

    @Column(name = "paid_by", nullable = false)
    private String paidBy;

    @Column(name = "paid_time_millis", nullable = false)
    private Long paidTimeMillis;

    /**
     * Both undone columns are non-nullable, so a row cannot be saved until they are filled.
     */
    @Column(name = "undone_by", nullable = false)
    private String undoneBy;

    @Column(name = "undone_time_millis", nullable = false)
    private Long undoneTimeMillis;
}
