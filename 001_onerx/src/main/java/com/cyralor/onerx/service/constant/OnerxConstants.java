/*
 * Defines the string and number values used across the service: REST path segments, header and
 * cookie names, cache names, status and role codes, hold reasons, per-vendor setting keys and
 * export column lists. Almost every member is a compile-time constant with no behaviour. The
 * exceptions are the collections built in static initialisers and three concurrent maps of
 * counters, which are mutable state shared by every caller in the JVM.
 */
package com.cyralor.onerx.service.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Only static members are declared and there is no explicit constructor, so Java supplies a public
 * no-argument one; nothing here depends on an instance.
 */
public class OnerxConstants {

    /**
     * The service paths below each start with /v1 and carry no prefix, so this value is a separate
     * segment: "/api/1rx" followed by "/v1/users" gives "/api/1rx/v1/users".
     */
    public static final String API_BASE_PATH = "/api/1rx";
    public static final String USER_SERVICE_BASE_PATH = "/v1/users";
    public static final String VENDOR_SERVICE_BASE_PATH = "/v1/vendors";
    public static final String PATIENT_SERVICE_BASE_PATH = "/v1/patients";
    public static final String APPOINTMENT_SERVICE_BASE_PATH = "/v1/appointments";
    public static final String DOCTOR_SERVICE_BASE_PATH = "/v1/doctors";
    public static final String PRESCRIPTION_SERVICE_BASE_PATH = "/v1/prescriptions";
    public static final String AUTHENTICATION_BASE_PATH = "/v1/auth";
    public static final String ORDER_SERVICE_BASE_PATH = "/v1/orders";
    public static final String REPORT_SERVICE_BASE_PATH = "/v1/reports";
    public static final String NOTIFICATION_SERVICE_BASE_PATH = "/v1/notifications";
    public static final String ANALYTICS_SERVICE_BASE_PATH = "/v1/analytics";
    public static final String DOCTOR_ANALYTICS_SERVICE_BASE_PATH = "/v1/doctor-analytics";
    public static final String ORDER_ANALYTICS_SERVICE_BASE_PATH = "/v1/order-analytics";
    public static final String AMAZON_CUSTOM_SERVICE_BASE_PATH = "/v1/amazon/orders";
    public static final String DOCTOR_FRAUD_SERVICE_BASE_PATH = "/v1/doctor-fraud";
    public static final String ADVISE_SERVICE_BASE_PATH = "/v1/advises";
    public static final String DIAGNOSIS_SERVICE_BASE_PATH = "/v1/diagnosis";
    public static final String SYSMPTOMS_SERVICE_BASE_PATH = "/v1/symptoms";
    public static final String TEST_SERVICE_BASE_PATH = "/v1/tests";
    public static final String MEDICINE_SERVICE_BASE_PATH = "/v1/medicines";
    /**
     * This path repeats the literal "/v1/doctors" instead of building on DOCTOR_SERVICE_BASE_PATH,
     * so changing that constant leaves this one unchanged.
     */
    public static final String PRESCRIPTION_CONFIG_SERVICE_BASE_PATH = "/v1/doctors/prescription-configuration";
    public static final String ONETIME_SERVICE_BASE_PATH = "/v1/onetimes";
    public static final String WEBHOOK_SERVICE_BASE_PATH = "/v1/webhooks";
    public static final String DIAGNOSIS_REPORT_SERVICE_BASE_PATH = "/v1/diagnosis-reports";
    public static final String SCHEDULER_SERVICE_BASE_PATH = "/v1/scheduler";
    public static final String INTEGRATION_SERVICE_BASE_PATH = "/v1/integration";
    public static final String CHEMIST_SERVICE_BASE_PATH = "/v1/chemists";
    public static final String CHEMIST_SPECIALIZATION_SERVICE_BASE_PATH = "/v1/chemist-specializations";
    public static final String CHEMIST_CONSULTATION_TYPE_SERVICE_BASE_PATH = "/v1/chemist-consultation-types";
    public static final String CHEMIST_CUSTOMER_SERVICE_BASE_PATH = "/v1/chemist-customer";
    public static final String FITNESS_SERVICE_BASE_PATH = "/v1/fitness";
    public static final String CHEMIST_GROUP_SERVICE_BASE_PATH = "/v1/chemist-group";
    public static final String DOCTOR_EARNING_SERVICE_BASE_PATH = "/v1/doctor-earning";
    /**
     * This path repeats "/v1/doctor-earning" as a literal, so the two values only stay nested
     * while both are edited together.
     */
    public static final String DOCTOR_EARNING_SELF_SERVICE_BASE_PATH = "/v1/doctor-earning/me";
    /**
     * The "/api/1rx" prefix is written out again here instead of being built from API_BASE_PATH,
     * so renaming the base path means editing both lines.
     */
    public static final String SWAGGER_JSON_URL = "/api/1rx/swagger.json";
    /**
     * The paging defaults are strings, not ints, so they must be parsed before any arithmetic;
     * together they describe the first page: offset 0 with 10 rows.
     */
    public static final String DEFAULT_OFFSET = "0";
    public static final String DEFAULT_LIMIT = "10";
    public static final int SHOW_CHANGE_PASSWORD_NOTIFICATION_DAYS = 7;
    public static final String SPACE = " ";
    public static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
    /**
     * The prefix includes its trailing space and is 7 characters long, so for a header "Bearer
     * abc", substring(7) leaves "abc".
     */
    public static final String BEARER_PREFIX = "Bearer ";
    public static final String BASIC_AUTHORIZATION_PREFIX = "Basic ";
    public static final String SIGNATURE_HEADER = "x-1rx-signature";
    public static final String ORDER_SIGNATURE_HEADER = "x-1rx-order-signature";
    public static final String API_KEY_HEADER = "x-1rx-apikey";
    /**
     * In the well-known Basic scheme, decoded credentials take the form user:password; splitting
     * that on the colon below gives the two parts this count expects.
     */
    public static final int LOGIN_CREDENTIAL_SIZE = 2;
    public static final String SPILT_DELIMETER_COLON  = ":";
    public static final String UTF8_FORMAT = "UTF-8";
    public static final String USER_ID = "userId";
    public static final String ID_TOKEN = "idToken";
    public static final String REFRESH_TOKEN = "refreshToken";
    public static final String COOKIE_PATH = "/";
    public static final int COOKIE_INVALIDATE_TIME = 0;
    /**
     * The leading semicolon lets this attribute be appended directly after an existing cookie
     * value, for example "a=b" becomes "a=b;SameSite=Strict".
     */
    public static final String SAME_SITE_COOKIE = ";SameSite=Strict";
    /**
     * "&#176;" is the HTML numeric reference for the degree sign, so this shows as a degree sign
     * followed by C only where it is rendered as HTML.
     */
    public static final String DEGREE = "&#176;C";
    public static final String C = "C";
    public static final String UNDERSCORE = "_";
    public static final String UNIQUE_SPLITTER = "@_@";
    public static final String COMMA_SPLITTER = ",";
    public static final String SHOW_LEFT_MENU = "showLeftMenu";
    public static final String ERROR_MESSAGE = "errorMessage";
    /**
     * Cache names are plain strings, so two callers reach the same cache only if both use the same
     * constant; a typo in a literal would name a different cache.
     */
    public static final String WEBHOOK_CACHE = "WEBHOOK_CACHE";
    public static final String ONETIME_CACHE = "ONETIME_CACHE";
    public static final String VENDOR_ID_CACHE = "VENDOR_ID_CACHE";
    public static final String VENDOR_PROPERTIES_CACHE = "VENDOR_PROPERTIES_CACHE";
    public static final String VENDOR_APIKEY_CACHE = "VENDOR_APIKEY_CACHE";
    public static final String VENDOR_ONETIME_CACHE = "VENDOR_ONETIME_CACHE";
    public static final String ROLE_CACHE = "ROLE_CACHE";
    public static final String CALL_CONFIG_CACHE = "CALL_CONFIG_CACHE";
    public static final String EARNING_HOURS_CACHE = "EARNING_HOURS_CACHE";
    public static final String BLACKLIST_CACHE = "BLACKLIST_CACHE";
    public static final String CHEMIST_NAME_CACHE = "CHEMIST_NAME_CACHE";

    /**
     * These statuses are in title case and are compared as exact strings, so "approved" would not
     * match APPROVED.
     */
    public static final String APPROVED = "Approved";
    public static final String CANCELED = "Canceled";
    public static final String DRAFT = "Draft";
    public static final String REJECTED = "Rejected";
    public static final String HOLD = "Hold";

    public static final String CUSTOMER_RX_REJECTED = "CUSTOMER_RX_REJECTED";
    public static final String CUSTOMER_RX_APPROVED = "CUSTOMER_RX_APPROVED";
    public static final String RX_UNDER_REVIEW = "RX_UNDER_REVIEW";

    public static final String BASIC_TEMPLATE = "BASIC";
    public static final String PRO_TEMPLATE = "PRO";
    public static final String PDF = "pdf";

    public static final String PDF_EXTENTION = ".pdf";
    public static final String HTML_EXTENTION = ".html";

    public static final String SHORT_RX_FILE_TEMPLATE = "prescription/prescription-short";

    public static final Integer DEFAULT_AGE = 25; // year
    public static final String SUCCESS = "Success";
    public static final String FAILURE = "Failure";

    /**
     * Role codes are numeric strings from "1" to "11". They are distinct as strings, so "10" never
     * equals "1", and they should be compared with equals rather than parsed.
     */
    public static final String ADMIN = "1";
    public static final String CLIENT = "2";
    public static final String DOCTOR = "3";
    public static final String ASSISTANT = "4";
    public static final String AUDITOR = "5";
    public static final String MONITOR = "6";
    public static final String CHEMIST_ADMIN = "7";
    public static final String COMPLIANCE = "8";
    public static final String PHARMA_ASSISTANT = "9";
    public static final String CHEMIST_ROOT = "10";
    public static final String PHARMACIST = "11";

    public static final String HOLD_THRESHOLD_REACHED = "Prescription hold threshold reached.";

    public static final String NEW_NOTIFICATION_STATUS = "NEW";
    public static final String CLEARED_NOTIFICATION_STATUS = "CLEARED";
    /**
     * "CANCELLED" differs from CANCELED ("Canceled") in both spelling and case, so the two never
     * compare equal.
     */
    public static final String CANCELLED = "CANCELLED";
    public static final String MSG91_AUDIO_URL_PREFIX = "https://control.msg91.com/api/v5/voice/call-logs/recording/";

    public static final String MSG91 = "MSG91";
    public static final String KNOWLARITY = "KNOWLARITY";
    public static final String VOITEKK = "VOITEKK";
    public static final String DEFAULT_VOITEKK_GATEWAY = "defaultGateway";
    /**
     * The daily-report code "D" has the same value as the order status DELIVERED, so a value alone
     * cannot tell which of the two it means.
     */
    public static final String ANALYTICS_REPORTS_DAILY = "D";
    public static final String ANALYTICS_REPORTS_HOURLY = "H";
    /**
     * Availability values mix full words ("LOGIN", "LOGOUT") with short codes ("A", "NA", "AW"),
     * so each must be compared against its constant and not against a guessed spelling.
     */
    public static final String AVAILABILITY_STATUS_LOGIN = "LOGIN";
    public static final String AVAILABILITY_STATUS_AVAILABLE = "A";
    public static final String AVAILABILITY_STATUS_LOGOUT = "LOGOUT";
    public static final String AVAILABILITY_STATUS_NOT_AVAILABLE = "NA";
    public static final String AVAILABILITY_STATUS_AWAY = "AW";
    public static final String AWAY_REASON_NOT_ACCEPTING_ORDERS = "Inactive due to not accepting notified orders";
    /**
     * 30 * 1000 is 30,000 milliseconds, which is 30 seconds.
     */
    public static final long MAX_ORDER_NOTIFICATION_TIMEOUT_MILLIS = 30*1000;
    public static final String POST_ORDER = "POST_ORDER";
    public static final String PRE_ORDER = "PRE_ORDER";
    public static final String POST_ORDER_VC = "POST_ORDER_VC";
    public static final String PRE_ORDER_VC = "PRE_ORDER_VC";
    public static final String DIAGNOSTIC_SUB_TYPE = "DIAGNOSTIC";
    /**
     * The set holds the four order types; DIAGNOSTIC_SUB_TYPE is not among them. Collectors.toSet
     * promises neither an iteration order nor mutability, so code should use only membership
     * checks.
     */
    public static final Set<String> ORDER_TYPE_LIST = Arrays.stream( new String[]{POST_ORDER,PRE_ORDER, POST_ORDER_VC, PRE_ORDER_VC}).collect(Collectors.toSet());
    public static final String JSON_CONTENT_TYPE = "application/json";
    public static final String FORM_URL_CONTENT_TYPE = "application/x-www-form-urlencoded";
    public static final String POST = "POST";
    public static final String GET = "GET";
    public static final String DELETE = "DELETE";
    public static final String CONETENT_TYPE_HEADER = "content-type";
    public static final String AUDIO_FILE_UPLOAD_LAMBDA = "audio-upload-to-s3";

    public static final String VENDOR_TEST_DOCTOR_ID = UNIQUE_SPLITTER + "test.doctor.id";
    public static final String VENDOR_RX_DISCLAIMER = UNIQUE_SPLITTER + "vendor.rx.disclaimer";
    public static final String MIN_ACTIVE_DOCTOR = UNIQUE_SPLITTER + "min.active.doctor";
    public static final String EXPORT_ALLOWED_FOR_VENDOR = UNIQUE_SPLITTER + "prescription.export.allowed";
    public static final String AUDIT_EXPORT_ALLOWED_FOR_VENDOR = UNIQUE_SPLITTER + "prescription.audit.export.allowed";
    public static final String VIEW_PII_FOR_CANCELLED_ORDER_IN_SEARCH = UNIQUE_SPLITTER + "view.pii.cancelled.search.allowed";
    public static final String MAX_PRESCRIPTION_EXPORT_DAYS = UNIQUE_SPLITTER + "max.prescription.export.days";
    public static final String MAX_ORDER_SEARCH_DAYS = UNIQUE_SPLITTER + "max.order.search.days";
    public static final String MAX_ORDER_EXPORT_DAYS = UNIQUE_SPLITTER + "max.order.export.days";
    public static final String MAX_ORDER_AUDIT_EXPORT_DAYS = UNIQUE_SPLITTER + "max.order.audit.export.days";
    public static final String AUDIO_RECORDING_WEBHOOK_ENABLED = UNIQUE_SPLITTER + "audio.recording.webhook.enabled";
    public static final String VIDEO_RECORDING_WEBHOOK_ENABLED = UNIQUE_SPLITTER + "video.recording.webhook.enabled";
    public static final String ENABLE_DIAGNOSTICS_REPORT_FEATURE = UNIQUE_SPLITTER + "enable.diagnostics.report.feature";
    public static final String DOCTOR_IDLE_TIMEOUT = UNIQUE_SPLITTER + "doctor.idle.timeout";
    public static final String ADMIN_WHATSAPP_CONTACTS = UNIQUE_SPLITTER + "admin.whatsapp.contacts";
    public static final String AUDIT_CAMERA_CAPTURE_ENABLED = UNIQUE_SPLITTER + "audit.camera.capture.enabled";
    public static final String AUDIT_LOGIN_VALIDATION_BYPASS = UNIQUE_SPLITTER + "audit.camera.login.validation.bypass";
    public static final String FRAUD_MATCH_THRESHOLD_PERCENT = UNIQUE_SPLITTER + "fraud.match.threshold.percent";
    public static final String FRAUD_AUDITOR_CONTACTS = UNIQUE_SPLITTER + "fraud.auditor.contacts";
    /**
     * This is the numeric value that pairs by name with the FRAUD_MATCH_THRESHOLD_PERCENT key. It
     * has no marker prefix because it is a number, not a key.
     */
    public static final int DEFAULT_FRAUD_MATCH_THRESHOLD_PERCENT = 70;
    public static final String SEND_WHATSAPP_TO_ADMIN = UNIQUE_SPLITTER + "send.whatsapp.to.admin";
    /**
     * This default has the same value, 30, as MIN_DAYS_FOR_CHRONIC_MEDICINE on the next line, but
     * the two are separate constants, so changing one does not change the other.
     */
    public static final int DEFAULT_MAX_DAYS_RX_WRITING_ALLOWED = 30;
    public static final int MIN_DAYS_FOR_CHRONIC_MEDICINE = 30;

    //order status
    public static final String DELIVERED = "D";

    /**
     * Arrays.stream keeps the array order and Collectors.toList keeps encounter order, so the list
     * runs from "vendorId" to "auditedDate" exactly as written.
     */
    public static final List<String> orderCallAuditExportFields = Arrays.stream(new String[] {
            "vendorId", "prescriptionId", "orderId", "orderDate", "orderStatus",
            "doctorId", "doctorName", "medicines", "orderApplicable", "orderValidForAudit",
            "orderInvalidType", "callQuality", "decisionAndAction", "facialSnapshotAudit", "matchPercentage",
            "evidenceReason", "totalPoints", "remarks", "improvement", "complianceTotalApplicable",
            "complianceTotalDone", "complianceScorePct", "auditedById", "auditedBy", "auditedDate"}).collect(Collectors.toList());


    /**
     * The thirteen column names keep the order written here, starting with "doctorId" and ending
     * with "assignedOrderByAvailableHrs".
     */
    public static final List<String> exportFields = Arrays.stream(new String[] {
        "doctorId", "doctorName", "assignedOrders", "approvedOrders", "rejectedOrders", "totalLoginTime", "breakTime",
        "totalAvailableTime", "productiveTime", "callTime", "idleTime", "assignedOrderByLoginHrs", "assignedOrderByAvailableHrs"
    }).collect(Collectors.toList());

    /**
     * This list shares the "vendorId", "orderId" and "prescriptionId" names with the audit list
     * above, but uses "status" where that list has "orderStatus".
     */
    public static final List<String> zeroCallOrderExportFields = Arrays.stream(new String[] {
            "vendorId", "orderId", "prescriptionId", "status", "orderTimeMillis", "callDuration"}).collect(Collectors.toList());

    public static final String DEFAULT_HOLD_REASON = "Call not answered";
    public static final String DOCTOR_OUT_OF_NEWTWORK_HOLD_REASON = "Doctor is out of network";
    public static final String CALL_ME_LATER_HOLD_REASON = "Patient requested to call later";
    public static final String INVALID_INCORRECT_CONTACT_NUMBER = "Invalid / Incorrect Contact Number";
    /**
     * The list is an unmodifiable view, so add or set throws UnsupportedOperationException. Its
     * largest value, 180 minutes, is 10,800,000 ms, which is half of the window on the next line.
     */
    public static final List<Integer> CALL_ME_LATER_DELAY_MINUTES = Collections.unmodifiableList(
            Arrays.asList(10, 20, 30, 60, 120, 180));
    /**
     * 6 * 60 * 60 * 1000 is 21,600,000 ms, which is six hours; the L suffix makes the last
     * multiplication use long arithmetic.
     */
    public static final long CALL_ME_LATER_SCHEDULE_WINDOW_MILLIS = 6 * 60 * 60 * 1000L;
    /**
     * This int pairs by name with the CALL_ME_LATER_LIMIT setting key declared further down.
     */
    public static final int DEFAULT_CALL_ME_LATER_LIMIT = 2;
    public static final String CHEMIST_VENDOR_PREFIX = "chemist-";
    public static final String ONERX_FFC = "onerx-ffc";

    /**
     * All three counter maps start empty and are filled elsewhere. ConcurrentHashMap lets threads
     * add keys without external locking, and AtomicInteger lets each counter change atomically,
     * but a separate get-then-put on the map is not atomic.
     */
    public static final Map<String, AtomicInteger> KNOWLARITY_CALL_ROTATOR = new ConcurrentHashMap<>();
    public static final Map<String, AtomicInteger> MSG91_CALL_ROTATOR = new ConcurrentHashMap<>();
    public static final Map<String, AtomicInteger> VOITEKK_CALL_ROTATOR = new ConcurrentHashMap<>();

    public static final String DESC = "DESC";
    public static final String ASC = "ASC";

    /**
     * These two reasons are full sentences, so any code that compares them must match the text
     * exactly, including capitalisation.
     */
    public static final String HOLD_DUE_TO_UNAVAILBILITY = "Hold due to doctor unavailability";
    public static final String HOLD_DUE_TO_UNABLE_TO_CLOSE = "Hold as assigned doctor not closed the order";

    /**
     * These are four join and leave event names for the two participants in a call.
     */
    public static final String PATIENT_JOINED = "PATIENT_JOINED";
    public static final String PATIENT_LEFT = "PATIENT_LEFT";
    public static final String DOCTOR_JOINED = "DOCTOR_JOINED";
    public static final String DOCTOR_LEFT = "DOCTOR_LEFT";

    public static final String DAILY_CO_DOMAIN = "https://video-rooms.example/";

    public static final String MFA_ENABLED = UNIQUE_SPLITTER + "mfa.enabled";
    public static final String ALLOW_RX_VALIDATION = UNIQUE_SPLITTER + "allow.rx.valdation";
    public static final String MARKETING_BANNER_IMAGE_FILE_NAME = UNIQUE_SPLITTER + "marketing.banner.image.filename";
    public static final String SEND_DAILY_VIDEO_URL_IN_CREATE_ORDER_RESPONSE = UNIQUE_SPLITTER + "send.daily.video.url.in.create.order.response";
    public static final String ALLOW_SPLIT_RX = UNIQUE_SPLITTER + "allow.split.prescription";
    public static final String PRINT_RX_TEMPLATE_NAME = UNIQUE_SPLITTER + "print.rx.template.name";
    public static final String PATIENT_NAME_NOT_AVAILABLE = "Not-Available";
    /**
     * The text holds only <li> items with no enclosing list element, so it has to be placed inside
     * a list to render as one.
     */
    public static final String DEFAULT_DISCLAIMER = "<li>The Prescription is issued as a result of the RMP's medical assessment based on the inputs of the patients/authorized representative/care-giver of the patient during the tele-consultation. It is valid from the date of issue until the specific period/dosage of each medicine as advised.</li><li>The patient is advised to visit in-person for thorough examination at the earliest. Please visit a RMP/Hospital for further management if your conditions do not improve.</li><li>Not valid for medico-legal purpose</li>";
    public static final String WHATSAPP_FOR_ORDER_CANCELLATION_DUE_TO_CALL_NOT_ANSWERED = UNIQUE_SPLITTER + "whatsapp.for.order.cancellation.due.to.call.not.answered";
    public static final String WHATSAPP_INTEGRATED_NUMBER = UNIQUE_SPLITTER + "whatsapp.integrated.number";
    public static final String WHATSAPP_NAMESPACE_ID = UNIQUE_SPLITTER + "whatsapp.namespace.id";
    public static final String ALLOW_RX_ORDER_SCHEDULING = UNIQUE_SPLITTER + "allow.rx.order.scheduling";
    public static final String ALLOW_ORDER_SCHEDULING_OUTSIDE_DR_WORKING_HOUR = UNIQUE_SPLITTER + "allow.order.scheduling.outside.dr.working.hour";
    public static final String ALLOW_MEDICINE_QUANTITY_UPDATE = UNIQUE_SPLITTER + "allow.medicine.quantity.update";
    public static final String SHOW_CONSULTATION_CHECKLIST = UNIQUE_SPLITTER + "show.consultation.checklist";
    public static final String ALLOW_CALL_ME_LATER = UNIQUE_SPLITTER + "allow.call.me.later";
    public static final String SEND_CALL_ATTEMPT_DETAILS = UNIQUE_SPLITTER + "send.call.attempt.details";
    public static final String CALL_ME_LATER_LIMIT = UNIQUE_SPLITTER + "call.me.later.limit";
    public static final String ALLOW_DEFAULTS_IN_MEDICINE_TABLE = UNIQUE_SPLITTER + "allow.defaults.in.medicine.table";
    public static final String USE_MEDICINE_DOSAGE_SERVICE = UNIQUE_SPLITTER + "use.medicine.dosage.service";
    public static final String ORDER_APPROVE_REJECT_BLOCK_MIN = UNIQUE_SPLITTER + "order.approval.rejection.block.minutes";
    public static final String MAX_DAYS_RX_WRITING_ALLOWED = UNIQUE_SPLITTER + "max.days.rx.writing.allowed";
    public static final String HAS_DEDICATED_PHARMACIST_POOL = UNIQUE_SPLITTER + "has.dedicated.pharmacist.pool";
    public static final String RX_VALIDITY_MONTHS = UNIQUE_SPLITTER + "rx.validity.months";
    /**
     * This path sits apart from the other service paths but follows the same "/v1/..." form.
     */
    public static final String CART_REQUEST_SERVICE_BASE_PATH = "/v1/cart-requests";

}
