/*
 * Response holder built through its all-arguments constructor, which takes its fields in order:
 * url, fileName, then validMinutes.
 */
package com.cyralor.onerx.model.reporting;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A short-lived pre-signed link to a completed report file. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReportDownloadResponse {
  private String url;
  private String fileName;
  /** How long the link stays valid from when it was issued. */
  private int validMinutes;
}
