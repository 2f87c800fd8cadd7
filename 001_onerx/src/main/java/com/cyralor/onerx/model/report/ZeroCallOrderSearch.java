/*
 * Built through the Lombok builder. The order time and the call duration are kept as raw Long
 * values, not formatted text.
 */
package com.cyralor.onerx.model.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One order that got no call. The export writes its fields as columns in declaration order, so the
 * order here is the column order.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ZeroCallOrderSearch {
  private String vendorId;
  private String orderId;
  private String prescriptionId;
  private String status;
  private Long orderTimeMillis;
  /**
   * Boxed, so a missing duration stays null rather than 0.
   */
  private Long callDuration;
}
