/*
 * Pairs each system cancellation or hold code with its readable reason, and maps stored reason
 * text back to the code.
 */
package com.cyralor.onerx.service.constant;

/**
 * Reasons the system itself cancels (or a doctor holds) an order. The reason text is what is stored
 * on the prescription; the constant name is the cancel code sent to the vendor.
 */
public enum OrderCancellationReasonEnum {

  CANCELLED_BY_VENDOR("Cancelled by vendor"),
  CANCELLED_DUE_TO_CALL_LATER_LIMIT("Cancelled as the call me later limit was reached"),
  CANCELLED_DUE_TO_HOLD_THRESHOLD("Cancelled as the hold limit was reached"),
  CANCELLED_DUE_TO_DOCTOR_UNAVILABILITY("Cancelled due to doctor unavailability"),
  CANCELLED_AS_ORDER_NOT_CLOSED_BY_DOCTOR("Cancelled as assigned doctor not closed the order"),
  /**
   * Changing a reason text breaks the lookup for rows already stored with the old text.
   */
  PATIENT_WANTS_TO_CANCEL_THE_ORDER("Patient wants to cancel the order");

  /**
   * Reasons must stay distinct when case is ignored; otherwise getNameFromReason returns the first
   * matching constant in declaration order.
   */
  private final String reason;

  OrderCancellationReasonEnum(final String reason) {
    this.reason = reason;
  }

  public String getReason() {
    return reason;
  }

  /**
   * The constant name whose reason equals the stored text, ignoring case and surrounding spaces.
   * Null for null or free text no constant carries, so such orders get no cancel code.
   */
  public static String getNameFromReason(final String reason) {
    if (reason == null) {
      return null;
    }
    for (final OrderCancellationReasonEnum value : values()) {
      // Only the input is trimmed, so "  cancelled by vendor " yields CANCELLED_BY_VENDOR, while a
      // reason with extra words inside yields null.
      if (value.reason.equalsIgnoreCase(reason.trim())) {
        return value.name();
      }
    }
    return null;
  }
}
