/*
 * Status view of one report request, built with the Lombok builder. Null fields such as
 * processedOn or errorMessage are omitted from the JSON.
 */
package com.cyralor.onerx.model.reporting;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A queued report request as shown to the caller; times are epoch millis. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReportRequestDetails {
  private String id;
  private String reportCode;
  private String vendorId;
  /** Human-readable summary of the filters. */
  private String subDetails;
  private String status;
  private String requestedBy;
  private Long requestedOn;
  private Long processedOn;
  /**
   * rowCount and fileSizeBytes are boxed, so they can be absent and are then omitted from the
   * JSON.
   */
  private Long rowCount;
  private Long fileSizeBytes;
  private String fileName;
  private String errorMessage;
  private Long expiresOn;
  /** Whether a download link can be issued now. */
  private boolean downloadable;
}
