/*
 * Mutable Lombok bean for one period's figures. Every count starts at 0, and the lists and
 * auditScore start as null until set.
 */
package com.cyralor.onerx.model.dashboard;

import java.util.List;
import lombok.Data;

/** Call and order counts of one doctor over one period of IST days. */
@Data
public class DoctorCallSummaryPeriod {
  /**
   * Display text of the period.
   */
  private String label;
  /** Start of the first day, epoch millis. */
  private long fromMillis;
  /** End of the last day, or now when the period ends today, epoch millis. */
  private long toMillis;

  private int calls;
  private int connected;
  private int failed;
  /** Most frequent failure reasons, most frequent first. */
  private List<LabelCount> failedReasons;
  /**
   * Summed connected time in seconds, held as a long so large totals don't overflow an int.
   */
  private long talkTimeSeconds;
  /**
   * Mean talk time in whole seconds.
   */
  private long averageTalkTimeSeconds;
  /** Connected calls shorter than a minute. */
  private int shortCalls;

  /** Prescriptions first called in the period, and their outcomes. */
  private int ordersCalled;
  /**
   * Outcome counts of the orders counted in ordersCalled.
   */
  private int approved;
  private int rejected;
  private int onHold;
  private int callbacks;

  /**
   * Number of audits done; it is compared with auditMinimum to decide whether auditScore is shown.
   */
  private int audited;
  /** Audits needed before a score is shown. */
  private int auditMinimum;
  /** Mean compliance score, null below the audit minimum. */
  private Double auditScore;
  /** Most often missed compliance items, most frequent first. */
  private List<LabelCount> mostMissed;
}
