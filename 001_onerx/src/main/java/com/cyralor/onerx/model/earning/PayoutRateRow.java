/*
 * A rate history row returned as JSON: the starting month, the spec and its readable form, an
 * optional note, and who created and last corrected it, with times in milliseconds. The times are
 * boxed Longs, so an unset time stays null instead of 0; that null is how updateBy and
 * updateTimeMillis mark a rate that was never corrected.
 */
package com.cyralor.onerx.model.earning;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One entry of a vendor's payout rate history: the rate that starts a month. */
@Builder @Data @NoArgsConstructor @AllArgsConstructor
public class PayoutRateRow {
    @JsonProperty("effectiveFromMonth") private String effectiveFromMonth;
    /** The stored spec string. */
    @JsonProperty("rateSpec") private String rateSpec;
    /** Human form of the spec. */
    @JsonProperty("description") private String description;
    @JsonProperty("note") private String note;
    @JsonProperty("createBy") private String createBy;
    @JsonProperty("createTimeMillis") private Long createTimeMillis;
    /** Null, with updateTimeMillis, while the rate has never been corrected. */
    @JsonProperty("updateBy") private String updateBy;
    @JsonProperty("updateTimeMillis") private Long updateTimeMillis;
}
