/*
 * Lombok data holder for one prescription row, with generated accessors, equals/hashCode, both
 * constructors and a builder.
 */
package com.cyralor.onerx.service.pojo.dashboard;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CallSummaryPrescriptionRow {

  private String id;
  private String doctorId;
  private String status;
  /**
   * Primitive, so it defaults to 0 when unset, while the boxed millis below can stay null.
   */
  private int callLaterCount;
  private Long orderTimeMillis;
}
