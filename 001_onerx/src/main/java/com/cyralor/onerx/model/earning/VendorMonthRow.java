/*
 * Flat summary of one vendor's month for JSON, with doctors and activity reduced to counts and one
 * payout total; every property is given the same JSON name as its field.
 */
package com.cyralor.onerx.model.earning;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VendorMonthRow {
  @JsonProperty("vendorId")
  private String vendorId;
  @JsonProperty("vendorName")
  private String vendorName;
  @JsonProperty("rateDescription")
  private String rateDescription;
  @JsonProperty("rateSet")
  private boolean rateSet;
  @JsonProperty("paid")
  private boolean paid;
  /**
   * A count here, not the list of doctor earnings that VendorMonth carries.
   */
  @JsonProperty("doctors")
  private int doctors;
  @JsonProperty("approvedCount")
  private int approvedCount;
  @JsonProperty("videoCount")
  private int videoCount;
  @JsonProperty("payout")
  private BigDecimal payout;
}
