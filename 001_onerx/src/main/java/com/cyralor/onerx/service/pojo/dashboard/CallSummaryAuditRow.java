package com.cyralor.onerx.service.pojo.dashboard;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The compliance audit of one call, read for the doctor call summary. */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CallSummaryAuditRow {

  /** The audited call's id. */
  private String auditId;
  /** Null when the call was not scored. */
  private BigDecimal complianceScorePct;
  /** The raw compliance text, parsed for missed items. */
  private String compliance;
}
