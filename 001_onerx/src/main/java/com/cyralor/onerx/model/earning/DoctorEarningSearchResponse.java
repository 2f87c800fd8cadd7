/*
 * Carries the result of a monthly doctor earning search as a Lombok data class with a builder;
 * Jackson reads and writes each field under the key named in its JsonProperty.
 */
package com.cyralor.onerx.model.earning;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DoctorEarningSearchResponse {
  @JsonProperty("yearMonthKey")
  private String yearMonthKey;

  @JsonProperty("month")
  private MonthStatus month;

  /** Per-vendor breakdown for the month. */
  @JsonProperty("vendorRows")
  private List<VendorMonthRow> vendorRows;

  @JsonProperty("rows")
  private List<DoctorEarningRow> rows;

  /**
   * Primitive int, so a builder that never sets it yields zero rather than null.
   */
  @JsonProperty("totalApproved")
  private int totalApproved;

  @JsonProperty("totalPayout")
  private BigDecimal totalPayout;
}
