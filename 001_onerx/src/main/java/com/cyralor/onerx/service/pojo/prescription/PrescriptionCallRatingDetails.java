/*
 * One export row that flattens a call rating together with its prescription, order, doctor and
 * compliance data, so it can be written out without further lookups. It is built with the Lombok
 * builder; the boxed Booleans, Integers and BigDecimals stay null where a value is missing.
 */
package com.cyralor.onerx.service.pojo.prescription;

import java.math.BigDecimal;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One auditor's call rating of a prescription with the order, doctor, medicine and transcription
 * compliance data the order call audit export shows next to it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PrescriptionCallRatingDetails {

  private String vendorId;
  private String prescriptionId;
  /** The vendor's pharmacy order id. */
  private String orderId;
  private String orderStatus;
  private Long prescriptionCreateTimeMillis;
  private String doctorId;
  private String doctorName;
  /** Medicine names of the prescription, comma-joined. */
  private String medicines;
  /**
   * Boxed, so a missing answer stays null rather than turning into false.
   */
  private Boolean orderApplicable;
  private Boolean invalidForAudit;
  private String orderInvalidType;
  private String callQuality;
  private String decisionAndAction;
  private String facialSnapshotAudit;
  private BigDecimal matchPercentage;
  private String evidenceReason;
  /** Points per rating parameter; empty, never null, when the rating has none. */
  private Map<String, BigDecimal> parameters;
  /**
   * Held as its own value; nothing in this class adds up the parameters into it.
   */
  private BigDecimal totalPoints;
  private String remarks;
  private String improvement;
  /** Compliance of the prescription's latest transcription. */
  private Integer complianceTotalApplicable;
  private Integer complianceTotalDone;
  private BigDecimal complianceScorePct;
  /** User id and name of the auditor. */
  private String auditedById;
  private String auditedBy;
  /** When the rating was made. */
  private Long createTimeMillis;
}
