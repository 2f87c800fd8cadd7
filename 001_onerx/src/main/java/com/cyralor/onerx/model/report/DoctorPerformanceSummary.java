/*
 * Primitive longs, so every total defaults to 0 rather than null when never set.
 */
package com.cyralor.onerx.model.report;

import lombok.Data;

/** A doctor's all-time order counts and total login time. */
@Data
public class DoctorPerformanceSummary {
  private long totalAssigned;
  private long totalApproved;
  private long totalRejected;
  private long totalCancelled;
  private long totalLoginMs;
}
