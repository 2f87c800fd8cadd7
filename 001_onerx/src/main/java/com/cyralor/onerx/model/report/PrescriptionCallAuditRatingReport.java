/*
 * Flat row of the audit export that mixes order facts, audit answers, scores and auditor details,
 * plus one map of per-parameter points. Its dates are stored already formatted as text.
 */
package com.cyralor.onerx.model.report;

import java.math.BigDecimal;
import java.util.Map;
import lombok.Data;

/**
 * One row of the order call audit export. The export reads each column through the getter named
 * like it, so the property names match the export field list.
 */
@Data
public class PrescriptionCallAuditRatingReport {
  private String vendorId;
  private String prescriptionId;
  private String orderId;
  /** "dd-MMM-yyyy HH:mm:ss". */
  private String orderDate;
  private String orderStatus;
  /**
   * Doctor id and name are separate columns, as are the auditor id and name further down.
   */
  private String doctorId;
  private String doctorName;
  private String medicines;
  private Boolean orderApplicable;
  /** Null when unknown. */
  private Boolean orderValidForAudit;
  private String orderInvalidType;
  private String callQuality;
  private String decisionAndAction;
  private String facialSnapshotAudit;
  /**
   * Percentages, points and scores use BigDecimal, so their decimal digits are carried exactly
   * into the export.
   */
  private BigDecimal matchPercentage;
  private String evidenceReason;
  private BigDecimal totalPoints;
  private String remarks;
  private String improvement;
  private Integer complianceTotalApplicable;
  private Integer complianceTotalDone;
  private BigDecimal complianceScorePct;
  private String auditedById;
  private String auditedBy;
  /** "dd-MMM-yyyy HH:mm:ss". */
  private String auditedDate;

  /**
   * Points per audit parameter, keyed by parameter name; a column of that name takes its value
   * from here first.
   */
  private Map<String, BigDecimal> parameterColumns;
}
