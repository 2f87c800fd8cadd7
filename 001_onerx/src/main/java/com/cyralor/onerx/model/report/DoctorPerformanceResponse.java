/*
 * No default map is created, so performances stays null until it is set.
 */
package com.cyralor.onerx.model.report;

import java.util.Map;
import lombok.Data;

/** Doctor performance report: each doctor's performance by doctor id. */
@Data
public class DoctorPerformanceResponse {
  private Map<String, DoctorPerformance> performances;
}
