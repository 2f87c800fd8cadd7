/*
 * Extends the shared paging request with order, doctor, patient, status and timing filters. The
 * client sends the creation-date strings, while their epoch forms are @JsonIgnore and so can only
 * be set on the server. Through callSuper, equals, hashCode and toString cover the paging fields
 * too.
 */
package com.cyralor.onerx.model.search;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Order search and export; blank or null filters are ignored. Creation dates use the
 * "dd-MMM-yyyy, HH:mm" pattern; the SLA and draft thresholds are in seconds.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderSearchRequest extends DataTableSearchRequest {
  private String pharmacyOrderId;
  /**
   * Several order ids at once, alongside the single pharmacyOrderId filter.
   */
  private List<String> pharmacyOrderIds;
  /** Ids of rows in the orders table. */
  private List<Long> indexOrderIds;
  private String pharmacyId;
  private String doctorId;
  private String doctorName;
  private String patientId;
  private String patientName;
  private String status;
  private String creationDateAfter;
  private String creationDateBefore;

  /** creationDateAfter and creationDateBefore as epoch millis, filled in by the search. */
  @JsonIgnore private Long afterTimeMillis;
  @JsonIgnore private Long beforeTimeMillis;

  /**
   * These thresholds are in seconds, so 300 means five minutes. They are boxed, so null leaves the
   * filter off.
   */
  private Long doctorAssignedSLA;
  private Long doctorApprovedRejectTime;
  private Long orderCompleteTime;
  private Long inDraftSince;

  /** True keeps only call-audited orders, false only unaudited ones, null both. */
  private Boolean callAudited;

  /** Columns of the export sheet, in order; null or empty exports every field of the row. */
  private List<String> exportFields;

  /** False unless set, so it can always be unboxed; the export endpoint sets it to true. */
  private Boolean isExport = Boolean.FALSE;
}
