/*
 * Per-doctor report row with no Jackson property annotations, so its JSON keys are the Java
 * property names and null measures are left out.
 */
package com.cyralor.onerx.model.report;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

/**
 * One doctor's performance over a report window: order counts, and each working time both in
 * millis and as a readable duration. Properties are named as in the export column list.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DoctorPerformance {
  private String doctorId;
  private String doctorName;

  private Long assignedOrders;
  private Long approvedOrders;
  private Long rejectedOrders;

  /**
   * Readable forms of the millis fields below, kept as text. Each one pairs with the Millis field
   * of the same stem.
   */
  private String totalLoginTime;
  private String breakTime;
  private String totalAvailableTime;
  private String productiveTime;
  private String callTime;
  /** Available time not spent on prescriptions; negative when prescriptions took longer. */
  private String idleTime;

  /** Assigned orders per hour logged in, and per hour available. */
  private Double assignedOrderByLoginHrs;
  /**
   * Kept as a Double so a rate keeps its fraction: 12 assigned orders over 8 logged-in hours is
   * 1.5.
   */
  private Double assignedOrderByAvailableHrs;

  private Long totalLoginTimeMillis;
  private Long breakTimeMillis;
  /** Login time minus break time; null when the doctor has no activity timings. */
  private Long totalAvailableTimeMillis;
  private Long productiveTimeMillis;
  private Long callTimeMillis;
  private Long idleTimeMillis;
}
