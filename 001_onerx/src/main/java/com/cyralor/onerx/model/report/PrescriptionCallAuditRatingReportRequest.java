/*
 * Read from JSON with unknown properties ignored. The creation-date bounds stay as text in the
 * stated pattern, and vendorId scopes the export.
 */
package com.cyralor.onerx.model.report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/** Filters of the order call audit export; dates use "dd-MMM-yyyy, HH:mm". */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrescriptionCallAuditRatingReportRequest {
  private String vendorId;
  private String creationDateAfter;
  private String creationDateBefore;
}
