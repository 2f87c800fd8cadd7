/*
 * Names each vendor-specific one-time list and builds the key suffix under which that list is
 * cached for each vendor.
 */
package com.cyralor.onerx.service.constant;

/**
 * Vendor-specific one-time lists. The cache key of a vendor's list is the vendor id followed by
 * getCacheKey(), e.g. "acme" + "@_@order.hold.reason".
 */
public enum VendorOnetimeEnum {

  ORDER_HOLD_REASON("order.hold.reason"),
  ORDER_REJECT_REASON("order.reject.reason"),
  MEDICINE_REJECT_REASON("medicine.reject.reason"),
  REJECT_LANGUAGES_LIST("order.reject.languages"),
  ORDER_REJECT_PATIENT("order.reject.patient"),
  ORDER_REJECT_PATIENT_SAFETY_CONCERN("order.reject.patient.safety.concerns"),
  ORDER_HOLD_PATIENT_DID_NOT_ANSWER("order.hold.patient.did.not.answer"),
  ORDER_HOLD_PATIENT_UNREACHABLE("order.hold.patient.unreachable"),
  ORDER_HOLD_INVALID_CONTACT_NUMBER("order.hold.invalid.contact.number"),
  ORDER_HOLD_CALL_NETWORK_ISSUE("order.hold.call.network.issue"),
  ORDER_HOLD_PATIENT_UNAVAILABLE("order.hold.patient.unavailable");

  /**
   * This field holds the dotted list name, while name() still returns the constant name, e.g.
   * order.reject.languages versus REJECT_LANGUAGES_LIST.
   */
  private final String name;

  VendorOnetimeEnum(final String name) {
    this.name = name;
  }

  /** The list name, the same as the matching OnetimeEnum default list. */
  public String getName() {
    return name;
  }

  /** The splitter and the list name, to be appended to a vendor id. */
  public String getCacheKey() {
    // Returns only the suffix; the caller prepends the vendor id, and the splitter keeps the
    // vendor id and the list name apart.
    return OnerxConstants.UNIQUE_SPLITTER + name;
  }
}
