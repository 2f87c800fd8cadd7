package com.cyralor.onerx.model.earning;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Unknown JSON fields are ignored instead of failing deserialization, so extra properties sent by
 * a client are silently dropped.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class DoctorEarningSearchRequest {
  /** Year-month key of the month to search. */
  @JsonProperty("yearMonthKey")
  private String yearMonthKey;

  @JsonProperty("vendorId")
  private String vendorId;

  /** Search earnings for a specific doctor. */
  @JsonProperty("doctorId")
  private String doctorId;

  @JsonProperty("onboardingId")
  private String onboardingId;

  /** Internal: vendor scope of the caller, not read from JSON. */
  @JsonIgnore private String scopeVendorId;
}
