/*
 * REQUESTED and IN_PROGRESS are the only states that are not final.
 */
package com.cyralor.onerx.service.constant;

/** Life cycle of a report request; COMPLETED, FAILED and EXPIRED are final. */
public enum ReportRequestStatus {

  REQUESTED,
  IN_PROGRESS,
  COMPLETED,
  FAILED,
  EXPIRED
}
