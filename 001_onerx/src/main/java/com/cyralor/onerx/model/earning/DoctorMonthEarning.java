/*
 * Carries one doctor's counts, payout and hour entries as a mutable Lombok bean whose equality
 * covers every field, the hour list included.
 */
package com.cyralor.onerx.model.earning;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.math.BigDecimal;
import java.util.List;

/** Admin-facing earning object for one doctor. */
@Getter @Setter @EqualsAndHashCode @ToString
@Builder @NoArgsConstructor @AllArgsConstructor
public class DoctorMonthEarning {
    private String                 doctorId;
    private DoctorIdentity         identity;
    private int                    approvedCount;
    private int                    videoCount;
    /**
     * Lombok equality uses BigDecimal.equals, so a payout of 5.0 differs from 5.00.
     */
    private BigDecimal             payout;

    private List<EarningHour>      hours;
}
