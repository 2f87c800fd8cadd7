/*
 * Report body with null values omitted from JSON, so averages left unset do not appear at all.
 */
package com.cyralor.onerx.model.report;

import com.cyralor.onerx.model.doctor.DoctorDetails;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

/** A doctor's all-time quality report: working period, order totals and averages. */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DoctorQualityResponse {
  private String doctorId;
  private DoctorDetails doctorDetails;

  /** "dd-MMM-yyyy" dates. */
  private String firstWorkingDay;
  private String lastWorkingDay;
  private Long totalWorkingDays;

  /**
   * Order totals are boxed Longs, so unset counts are omitted from the JSON instead of showing 0.
   */
  private Long totalOrdersHandled;
  private Long totalOrdersApproved;
  private Long totalOrdersRejected;
  private Long totalOrdersCancelled;

  /** Prescriptions whose calls were rated, and their average points (unset when none was rated). */
  private Long ordersAudited;
  /**
   * A Double, unlike the order counts, so an average such as 7.5 points keeps its fraction.
   */
  private Double avgAuditScore;

  /** Unset below one full day, or hour, of login time. */
  private Double avgOrdersHandledPerDay;
  private Double avgOrdersHandledPerHour;
}
