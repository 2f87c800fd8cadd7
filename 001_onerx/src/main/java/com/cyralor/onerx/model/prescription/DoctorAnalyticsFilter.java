/*
 * Binds the filter of the doctor availability query: a vendor id and two date-time bounds kept as
 * text.
 */
package com.cyralor.onerx.model.prescription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Filter of the doctor availability query of the doctor performance report. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DoctorAnalyticsFilter {
  /**
   * All three are plain strings; this class does no parsing or range check, so a badly formatted
   * bound still binds.
   */
  @JsonProperty("vendorId")
  private String vendorId;

  /** Lower bound, as "dd-MMM-yyyy, HH:mm". */
  @JsonProperty("creationDateAfter")
  private String creationDateAfter;

  /** Upper bound, as "dd-MMM-yyyy, HH:mm". */
  @JsonProperty("creationDateBefore")
  private String creationDateBefore;
}
