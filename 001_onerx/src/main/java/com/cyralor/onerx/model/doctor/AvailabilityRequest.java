/*
 * Jackson body used by two requests: an availability change (action, break length and reason) and
 * an order-notification timeout (prescriptionId). Unused strings stay null and are omitted, while
 * breakTimeInMinutes, being an int, is always written.
 */
package com.cyralor.onerx.model.doctor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A doctor's availability change, or the prescription whose order notification expired. */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AvailabilityRequest {
  /** "A" (available), "NA" (not available) or "AW" (away on a break). */
  @JsonProperty("action")
  private String action;

  /** Length of an "AW" break; a missing value reads as 0. */
  @JsonProperty("breakTimeInMinutes")
  private int breakTimeInMinutes;

  /**
   * Free-text reason given for an "AW" break.
   */
  @JsonProperty("breakReason")
  private String breakReason;

  /** The prescription whose order notification expired (order-notification-timeout only). */
  @JsonProperty("prescriptionId")
  private String prescriptionId;
}
