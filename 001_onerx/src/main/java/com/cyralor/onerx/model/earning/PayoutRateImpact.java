/*
 * Holds the summary of a payout rate change as a plain data object. Lombok supplies its builder,
 * accessors and both constructors, and Jackson maps each field by its listed JSON name. Nothing
 * here checks the totals against the month list.
 */
package com.cyralor.onerx.model.earning;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.List;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PayoutRateImpact {

    @JsonProperty("vendorId")
    private String vendorId;

    @JsonProperty("effectiveFromMonth")
    private String effectiveFromMonth;

    @JsonProperty("mode")
    private String mode;

    @JsonProperty("newDescription")
    private String newDescription;

    @JsonProperty("months")
    private List<PayoutRateImpactMonth> months;

    /**
     * Primitive counts read as 0 when the JSON omits them, while the BigDecimal totals stay null.
     */
    @JsonProperty("totalDoctors")
    private int totalDoctors;

    @JsonProperty("totalOldPayout")
    private BigDecimal totalOldPayout;

    @JsonProperty("totalNewPayout")
    private BigDecimal totalNewPayout;

    @JsonProperty("totalDifference")
    private BigDecimal totalDifference;

    @JsonProperty("frozenDoctors")
    private int frozenDoctors;
}
