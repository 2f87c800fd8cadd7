package com.cyralor.onerx.model.report;

import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Prescription counts by status over the report window. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PrescriptionStatusReportEntity {
  /** Count of prescriptions per status. */
  private Map<String, Long> statusCounts;
  /** All prescriptions in the window. */
  private long totalCount;
}
