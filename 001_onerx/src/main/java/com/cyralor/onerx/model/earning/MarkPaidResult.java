/*
 * Reports how a mark-paid call went as a Lombok bean that Jackson serializes under the annotated
 * names: vendor and doctor counts, an approved count and a total payout.
 */
package com.cyralor.onerx.model.earning;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.math.BigDecimal;

/** Acknowledgement returned by the mark-paid endpoint(s). */
@Getter @Setter @EqualsAndHashCode @ToString
@Builder @NoArgsConstructor @AllArgsConstructor
public class MarkPaidResult {
    @JsonProperty("yearMonthKey")  private String     yearMonthKey;
    @JsonProperty("vendorsPaid")          private int        vendorsPaid;
    /** Doctors credited this request. */
    @JsonProperty("doctorsPaid")          private int        doctorsPaid;
    /** Doctors who had already been paid. */
    @JsonProperty("doctorsAlreadyPaid")   private int        doctorsAlreadyPaid;
    @JsonProperty("approvedCount")private int        approvedCount;
    /**
     * Unlike the int counters, which default to 0, this stays null when the builder leaves it
     * unset.
     */
    @JsonProperty("payout")       private BigDecimal payout;
}
