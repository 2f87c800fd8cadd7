/*
 * Maps each vendor-level property to its dotted key string and finds a constant again from such a
 * key. Each constant stores its key at construction and returns it from getName; getByName goes
 * the other way by scanning every constant.
 */
package com.cyralor.onerx.service.constant;

public enum VendorPropertiesEnum {

  TEST_DOCTOR_ID("test.doctor.id"),
  MIN_ACTIVE_DOCTOR("min.active.doctor"),
  MAX_PRESCRIPTION_EXPORT_DAYS("max.prescription.export.days"),
  EXPORT_ALLOWED_FOR_VENDOR("prescription.export.allowed"),
  MAX_ORDER_SEARCH_DAYS("max.order.search.days"),
  MAX_ORDER_EXPORT_DAYS("max.order.export.days"),
  MFA_ENABLED("mfa.enabled"),
  ALLOW_RX_VALIDATION("allow.rx.valdation"),
  VIEW_PII_FOR_CANCELLED_ORDER_IN_SEARCH("view.pii.cancelled.search.allowed"),
  DOCTOR_IDLE_TIMEOUT("doctor.idle.timeout"),
  MARKETING_BANNER_IMAGE_FILE_NAME("marketing.banner.image.filename"),
  ALLOW_SPLIT_RX("allow.split.prescription"),
  ADMIN_WHATSAPP_CONTACTS("admin.whatsapp.contacts"),
  WHATSAPP_FOR_ORDER_CANCELLATION_DUE_TO_CALL_NOT_ANSWERED("whatsapp.for.order.cancellation.due.to.call.not.answered"),
  WHATSAPP_INTEGRATED_NUMBER("whatsapp.integrated.number"),
  WHATSAPP_NAMESPACE_ID("whatsapp.namespace.id"),
  ALLOW_RX_ORDER_SCHEDULING("allow.rx.order.scheduling"),
  ALLOW_MEDICINE_QUANTITY_UPDATE("allow.medicine.quantity.update"),
  AUDIT_CAMERA_CAPTURE_ENABLED("audit.camera.capture.enabled"),
  AUDIT_LOGIN_VALIDATION_BYPASS("audit.camera.login.validation.bypass"),
  FRAUD_MATCH_THRESHOLD_PERCENT("fraud.match.threshold.percent"),
  FRAUD_AUDITOR_CONTACTS("fraud.auditor.contacts"),
  MAX_DAYS_RX_WRITING_ALLOWED("max.days.rx.writing.allowed"),
  ENABLE_DIAGNOSTICS_REPORT_FEATURE("enable.diagnostics.report.feature"),
  AUDIO_RECORDING_WEBHOOK_ENABLED("audio.recording.webhook.enabled"),
  VIDEO_RECORDING_WEBHOOK_ENABLED("video.recording.webhook.enabled"),
  PRINT_RX_TEMPLATE_NAME("print.rx.template.name"),
  VENDOR_RX_DISCLAIMER("vendor.rx.disclaimer"),
  SEND_DAILY_VIDEO_URL_IN_CREATE_ORDER_RESPONSE("send.daily.video.url.in.create.order.response"),
  SHOW_CONSULTATION_CHECKLIST("show.consultation.checklist"),
  ALLOW_CALL_ME_LATER("allow.call.me.later"),
  CALL_ME_LATER_LIMIT("call.me.later.limit"),
  SEND_WHATSAPP_TO_ADMIN("send.whatsapp.to.admin"),
  HAS_DEDICATED_PHARMACIST_POOL("has.dedicated.pharmacist.pool"),
  RX_VALIDITY_MONTHS("rx.validity.months"),
  ;

  /**
   * Holds the dotted key, which is separate from Enum.name(): name() still returns the constant
   * identifier, so getName() and name() give different strings.
   */
  private final String name;

  VendorPropertiesEnum(final String name) {

    this.name = name;
  }

  /**
   * Matches the key ignoring case, not the identifier: "MFA.Enabled" returns MFA_ENABLED, while
   * "MFA_ENABLED" returns null. A null or unknown code also returns null, since
   * equalsIgnoreCase(null) is false, so callers must check the result.
   */
  public static VendorPropertiesEnum getByName(final String code) {

    // A linear scan over values(), which builds a new array on each call. The keys are all
    // distinct, so the first match is the only one.
    for (final VendorPropertiesEnum vendorPropertiesEnum : VendorPropertiesEnum.values()) {
      if (vendorPropertiesEnum.name.equalsIgnoreCase(code)) {
        return vendorPropertiesEnum;
      }
    }
    return null;
  }

  public String getName() {

    return name;
  }
}
