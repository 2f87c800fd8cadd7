/*
 * Read from JSON with unknown properties ignored. Every field is nullable, including the window
 * bounds, which are boxed Longs.
 */
package com.cyralor.onerx.model.report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/** Window and filter type of the prescription status count report; times are epoch millis. */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrescriptionStatusReportRequest {
  /**
   * Boxed, so a missing bound stays null instead of becoming epoch 0.
   */
  private Long startTimeMillis;
  private Long endTimeMillis;
  /** One of the configured report day types. */
  private String filterType;

  /**
   * Creator and assigned doctor to narrow the report to; the server sets them to the caller for
   * the roles that may only see their own prescriptions.
   */
  private String createdBy;
  private String assignedTo;
}
