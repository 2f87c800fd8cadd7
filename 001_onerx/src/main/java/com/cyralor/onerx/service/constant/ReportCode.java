/*
 * Holds a single report code, whose name is persisted with each request.
 */
package com.cyralor.onerx.service.constant;

/** Reports that can be requested for background generation; the name() is stored on the request. */
public enum ReportCode {

  CALL_AUDIT_DOCTOR_GAPS
}
