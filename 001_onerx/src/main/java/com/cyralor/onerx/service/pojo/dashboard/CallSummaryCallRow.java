/*
 * One flat row per call, built with the Lombok builder. Status, disconnect side and failure reason
 * are raw strings with no enum checks, and an absent value stays null.
 */
package com.cyralor.onerx.service.pojo.dashboard;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One call audit row read for the doctor call summary. */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CallSummaryCallRow {

  private String id;
  private String prescriptionId;
  private String doctorId;
  private Long initTimeMillis;
  /** Null when the call has no recorded duration, which differs from 0 seconds. */
  private Integer durationSeconds;
  private String status;
  private String disconnectedBy;
  private String failureReason;
}
