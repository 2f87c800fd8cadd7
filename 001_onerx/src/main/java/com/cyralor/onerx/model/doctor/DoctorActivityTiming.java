/*
 * Lombok value pairing an activity name with a total time; it carries no JSON annotations.
 */
package com.cyralor.onerx.model.doctor;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Time a doctor spent in one activity ("AVAILABLE", "BREAK", or working on prescriptions). */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DoctorActivityTiming {
  /**
   * Activity name as a free string, e.g. "BREAK".
   */
  private String activity;

  /** Duration in milliseconds. */
  private long totalTime;
}
