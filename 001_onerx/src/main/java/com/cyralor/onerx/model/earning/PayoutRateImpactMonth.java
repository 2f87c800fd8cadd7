/*
 * One row of the impact summary's month list, a Lombok-built data object that Jackson maps by the
 * listed names.
 */
package com.cyralor.onerx.model.earning;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PayoutRateImpactMonth {

    @JsonProperty("yearMonthKey")
    private String yearMonthKey;

    @JsonProperty("doctors")
    private int doctors;

    @JsonProperty("approvedCount")
    private int approvedCount;

    /**
     * Both payout amounts are null unless set, and no per-month difference is stored.
     */
    @JsonProperty("oldPayout")
    private BigDecimal oldPayout;

    @JsonProperty("newPayout")
    private BigDecimal newPayout;
}
