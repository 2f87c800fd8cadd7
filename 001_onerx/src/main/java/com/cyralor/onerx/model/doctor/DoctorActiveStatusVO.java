/*
 * Plain Lombok value with a builder, not bound to JSON, holding one status audit row.
 */
package com.cyralor.onerx.model.doctor;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of a doctor's availability audit (aud_doctor_status): an action ("A" available, "AW"
 * away) that was inserted or deleted at a time. The performance report turns a doctor's rows into
 * available and break timings.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DoctorActiveStatusVO {
  /**
   * Doctor the row belongs to.
   */
  private String doctorId;

  /**
   * Action code as stored, e.g. "A" or "AW".
   */
  private String action;

  /** "INSERT" when the doctor took the action, "DELETE" when it was removed. */
  private String statusAction;

  /**
   * When the row was recorded, in millis; boxed, so it can be null.
   */
  private Long timeMillis;
}
