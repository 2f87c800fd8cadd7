/*
 * One day entry of the breakdown, built through its Lombok builder. The counts are primitive ints,
 * so they default to 0 when not set. payout is a BigDecimal that can stay null, and hours holds
 * the day's per-hour DoctorEarningHour entries.
 */
package com.cyralor.onerx.model.earning;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One day of a doctor's earning breakdown: the day's totals, its payout and its hours. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DoctorEarningDay {
  /** The day as {@code yyyy-MM-dd}. */
  @JsonProperty("earningDate")
  private String earningDate;

  @JsonProperty("approvedCount")
  private int approvedCount;

  @JsonProperty("videoCount")
  private int videoCount;

  /** Null, not zero, when the vendor has no rate for the month. */
  @JsonProperty("payout")
  private BigDecimal payout;

  @JsonProperty("hours")
  private List<DoctorEarningHour> hours;
}
