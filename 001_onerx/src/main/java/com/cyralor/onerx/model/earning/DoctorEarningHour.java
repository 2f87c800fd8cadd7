/*
 * Per-hour counts nested in DoctorEarningDay.hours. All three fields are primitive ints, so an
 * hour built without counts reports 0 rather than leaving them out.
 */
package com.cyralor.onerx.model.earning;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One hour of a doctor's day-wise earning breakdown. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DoctorEarningHour {
  /** Local hour of the day, 0 to 23. */
  @JsonProperty("hourOfDay")
  private int hourOfDay;

  @JsonProperty("approvedCount")
  private int approvedCount;

  @JsonProperty("videoCount")
  private int videoCount;
}
