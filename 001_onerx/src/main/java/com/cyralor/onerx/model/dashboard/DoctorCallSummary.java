package com.cyralor.onerx.model.dashboard;

import java.util.LinkedHashMap;
import java.util.Map;
import lombok.Data;

/** A doctor's call and productivity summary, one entry per period. */
@Data
public class DoctorCallSummary {
  /** When the summary was computed, epoch millis. */
  private long computedAt;

  /**
   * Periods by key ("today", "yesterday", ...). Starts empty, never null, and keeps the order the
   * periods are added in, so the JSON lists them in that order.
   */
  private Map<String, DoctorCallSummaryPeriod> periods = new LinkedHashMap<>();
}
