/*
 * Holds one vendor's share of a doctor's earnings as a Lombok data class with a builder, mapped to
 * JSON by Jackson under the listed keys.
 */
package com.cyralor.onerx.model.earning;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Per-vendor earning line for a doctor. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DoctorEarningVendorLine {
  @JsonProperty("vendorId")
  private String vendorId;

  @JsonProperty("doctorId")
  private String doctorId;

  @JsonProperty("vendorName")
  private String vendorName;

  @JsonProperty("rateDescription")
  private String rateDescription;

  /**
   * Primitive boolean, so Lombok generates isPaid and an unset builder value is false.
   */
  @JsonProperty("paid")
  private boolean paid;

  @JsonProperty("approvedCount")
  private int approvedCount;

  @JsonProperty("videoCount")
  private int videoCount;

  /**
   * Unlike the primitive counts, this stays null when the builder leaves it unset.
   */
  @JsonProperty("payout")
  private BigDecimal payout;
}
