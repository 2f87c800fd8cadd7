/*
 * Mutable record of one month's payout status, mapped to JSON under keys equal to the field names,
 * with Lombok-generated accessors, builder and constructors.
 */
package com.cyralor.onerx.model.earning;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;

@Builder @Data @NoArgsConstructor @AllArgsConstructor
public class MonthStatus {
    @JsonProperty("yearMonthKey") private String yearMonthKey;
    @JsonProperty("paid") private boolean paid;
    @JsonProperty("paidBy") private String paidBy;
    /**
     * Boxed, so it can stay null, while the primitive int and boolean fields default to 0 and
     * false.
     */
    @JsonProperty("paidTimeMillis") private Long paidTimeMillis;
    @JsonProperty("doctors") private int doctors;
    @JsonProperty("vendors") private int vendors;
    @JsonProperty("approvedCount") private int approvedCount;
    @JsonProperty("payout") private BigDecimal payout;
    @JsonProperty("canMarkPaid") private boolean canMarkPaid;
    @JsonProperty("blockedReason") private String blockedReason;
}
