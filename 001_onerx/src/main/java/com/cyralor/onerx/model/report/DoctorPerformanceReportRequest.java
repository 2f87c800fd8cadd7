/*
 * Read from JSON with unknown properties ignored; the two window bounds are kept as text and are
 * not parsed here.
 */
package com.cyralor.onerx.model.report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/** Window and vendor of a doctor performance report; dates use "dd-MMM-yyyy, HH:mm". */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class DoctorPerformanceReportRequest {
  private String vendorId;
  private String dateAfter;
  private String dateBefore;
}
