/*
 * Gives each of a fixed set of lookup categories two strings: a name used to find the constant
 * from text, and a code. fromName maps a name back to its constant, ignoring case, while getCode
 * exposes the second string.
 */
package com.cyralor.onerx.service.constant;

public enum OnetimeEnum {

    FREQUENCIES("frequencies", "medicine.frequency.timing"),
    DOSAGES("dosages", "medicine.dosages.timing"),
    PREFERENCES("preferences", "medicine.preference.timing"),
    CONDITIONS("medical-conditions", "patient.medical.existing.condition"),
    ALLERGIES("allergies", "patient.medical.allergy"),
    RX_EXPORT_PAGE_SIZE("rx-export-page-size", "rx.export.page.size"),
    ZERO_CALL_RX_EXPORT_PAGE_SIZE("zero-call-rx-export-page-size", "zero-call-rx-export-page-size"),
    DEFAULT_ORDER_REJECT_REASON("order.reject.reason", "order.reject.reason"),
    DEFAULT_ORDER_HOLD_REASON("order.hold.reason", "order.hold.reason"),
    DEFAULT_MEDICINE_REJECT_REASON("medicine.reject.reason", "medicine.reject.reason"),
    DEFAULT_ORDER_REJECT_LANGUAGES_REASON("order.reject.languages", "order.reject.languages"),
    RX_VALIDATION_FAIL_REASON("validation-fail-reasons", "prescription.validation.fail.reasons"),
    DEFAULT_ORDER_REJECT_PATIENT("order.reject.patient", "order.reject.patient"),
    ORDER_REJECT_PATIENT_SAFETY_CONCERN("order.reject.patient.safety.concerns", "order.reject.patient.safety.concerns"),
    ORDER_HOLD_PATIENT_DID_NOT_ANSWER("order.hold.patient.did.not.answer", "order.hold.patient.did.not.answer"),
    ORDER_HOLD_PATIENT_UNREACHABLE("order.hold.patient.unreachable", "order.hold.patient.unreachable"),
    ORDER_HOLD_INVALID_CONTACT_NUMBER("order.hold.invalid.contact.number", "order.hold.invalid.contact.number"),
    ORDER_HOLD_CALL_NETWORK_ISSUE("order.hold.call.network.issue", "order.hold.call.network.issue"),
    ORDER_HOLD_PATIENT_UNAVAILABLE("order.hold.patient.unavailable", "order.hold.patient.unavailable"),
    MFA_RELAXED_ROLES("mfa.relaxed.roles", "mfa.relaxed.roles"),
    DISCLAIMER("disclaimer", "rx.disclaimer.text"),
    VOITEKK_GATEWAY("voitekk.gateway", "voitekk.gateway"),
    VOITEKK_GATEWAY_CALLER_ID_FORMAT("voitekk.gateway.caller.id.format", "voitekk.gateway.caller.id.format"),
    MFA_WHITELIST_USERS("mfa.whitelist.users", "mfa.whitelist.users"),
    ALLOW_OFFLINE_RX_ACCEPTANCE("allow.rx.accept.without.active", "allow.rx.accept.without.active");

    /**
     * This field is separate from Enum.name(): FREQUENCIES.name() returns "FREQUENCIES", but
     * getName() returns "frequencies".
     */
    private final String name;
    private final String code;

    OnetimeEnum(final String name, final String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }
    public String getCode() {
        return code;
    }

    /**
     * This is a linear scan in declaration order that returns null for a null argument or when
     * nothing matches. Only names are searched, so fromName("Allergies") gives ALLERGIES, while
     * fromName("patient.medical.allergy") gives null.
     */
    public static OnetimeEnum fromName(final String name) {
        if(name == null) return null;
        for (OnetimeEnum value : OnetimeEnum.values()) {
            // The names differ even when case is ignored, so at most one constant can match.
            if (value.getName().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }

}
