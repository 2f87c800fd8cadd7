/*
 * Holds one short help sentence per vendor configuration setting, grouped by the section headers
 * in the source, plus a constructor that refuses to run. Every member is a public static final
 * String initialised from a literal, so each one is a compile-time constant that the compiler
 * copies into any class reading it. A reworded sentence therefore only shows up in those classes
 * after they are recompiled too. No code here links a sentence to the setting it describes, so
 * callers must pick the matching constant themselves.
 */
package com.cyralor.onerx.service.constant;

/**
 * Declared final so it cannot be subclassed; with the private constructor, reading the static
 * constants is its only use.
 */
public final class VendorHelperText {

  private VendorHelperText() {

    // Throwing here, rather than leaving the body empty, also stops instantiation through
    // reflection that makes the private constructor accessible.
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

  /**
   * ---------------- Vendor Basic Details ----------------
   */
  public static final String VENDOR_NAME =
      "Unique name used to identify the vendor.";
  /**
   * ---------------- Security & Access ----------------
   */
  public static final String VENDOR_STATUS =
      "Enable or disable this vendor integration.";
  public static final String API_KEY =
      "API key used by the vendor to authenticate requests.";
  public static final String REFERENCE_VENDOR =
      "Copy default configuration from another vendor.";
  public static final String WHITELIST_IP_ADDRESSES =
      "Only these IP addresses can access vendor APIs.";
  /**
   * ---------------- Doctor Assignment ----------------
   */
  public static final String ASYNC_DOCTOR_ASSIGNMENT =
      "Assign doctors asynchronously.";
  public static final String IMMEDIATE_UNBLOCK =
      "Unblock the order immediately after doctor release.";
  public static final String ALLOW_PRESCRIPTION_REASSIGN =
      "Allow reassignment of prescriptions.";
  public static final String DEDICATED_DOCTOR_POOL =
      "Assign prescriptions only to this vendor's doctor pool.";
  /**
   * The pool name in parentheses is part of the literal text, and nothing here ties it to any
   * other constant, so it has to be edited by hand if the pool is renamed.
   */
  public static final String FULL_FLEDGE_CONSULTATION =
      "Route this vendor's orders to the full fledge consultation doctor pool (onerx-ffc).";
  public static final String CONCURRENT_DOCTORS =
      "Maximum doctors allowed to handle orders simultaneously.";
  /**
   * ---------------- Order Hold & Timeout ----------------
   */
  public static final String HOLD_COUNT_THRESHOLD =
      "Max times an order can be placed on hold.";
  public static final String BEFORE_HOLD_CALL_COUNT_THRESHOLD =
      "Call attempts before placing order on hold.";
  /**
   * Neither this sentence nor its neighbours with MILLIS in their names states a unit; the unit
   * appears only in the constant name.
   */
  public static final String MAX_HOLD_TIME_MILLIS =
      "Max wait time before auto cancelling the order.";
  public static final String MAX_BLOCK_TIME_MILLIS =
      "Max time an accepted order remains active.";
  public static final String RX_NOTIFICATION_INTERVAL =
      "Interval for sending doctor notifications.";
  public static final String DELAY_AFTER_HOLD_TIME_MILLIS =
      "Delay before retrying assignment after hold.";
  /**
   * ---------------- Doctor Availability ----------------
   */
  public static final String HOLD_ORDERS_AFTER_DR_WORKING_HOUR =
      "Hold orders received outside working hours.";
  /**
   * These two describe the window that HOLD_ORDERS_AFTER_DR_WORKING_HOUR refers to; all three are
   * independent strings, so rewording one does not update the others.
   */
  public static final String DR_WORKING_HOUR_FROM =
      "Vendor working hours start time.";
  public static final String DR_WORKING_HOUR_TO =
      "Vendor working hours end time.";
  public static final String SHOW_WRAP_UP_TIMER =
      "Show reminder after consultation completion.";
  /**
   * ---------------- Prescription Controls ----------------
   */
  public static final String ALLOW_REJECTION =
      "Allow doctors to reject orders.";
  public static final String ALLOW_ADD_NEW_MEDICINE =
      "Allow doctors to add new medicines.";
  public static final String ALLOW_CANCEL_AFTER_HOLD_LIMIT =
      "Auto cancel order after hold limit.";
  public static final String ALLOW_CANCEL_AFTER_DR_UNAVAILABLE =
      "Cancel order if no doctor is available.";
  /**
   * ---------------- Order Flow Configuration ----------------
   */
  public static final String ORDER_FLOW_ENABLED =
      "Enable webhook-based order flow.";
  public static final String WEBHOOK_SECRET =
      "Secret used to verify webhook requests.";
  /**
   * AUTH_HEADER_NAME and AUTH_HEADER_VALUE form a pair: one sentence for the header's name and one
   * for the value sent under it. The C2C, medicine search and procedure search sections follow the
   * same name/value pattern.
   */
  public static final String AUTH_HEADER_NAME =
      "HTTP header name for webhook authentication.";
  public static final String AUTH_HEADER_VALUE =
      "HTTP header value used for authentication.";
  public static final String ORDER_PLACEMENT_ENDPOINT =
      "Endpoint to receive new orders.";
  public static final String ORDER_UPDATE_ENDPOINT =
      "Endpoint to receive order updates.";
  public static final String ORDER_STATUS_ENDPOINT =
      "Endpoint to check order status.";
  public static final String ORDER_CANCEL_ENDPOINT =
      "Endpoint to cancel an order.";
  public static final String CLOSE_ORDER_ENDPOINT =
      "Endpoint called when an order is completed.";
  public static final String UPDATE_CART_ENDPOINT =
      "Endpoint to receive carts built by a pharmacist from a handwritten prescription.";
  public static final String FILE_UPLOAD =
      "Enable prescription file uploads.";
  public static final String FILE_UPLOAD_ATTRIBUTE_NAME =
      "Parameter name used for file upload.";
  public static final String FILE_UPLOAD_HTTP_METHOD =
      "HTTP method used for file upload.";
  public static final String ALLOW_NEW_MEDICINES_IN_WEBHOOK =
      "Allow adding new medicines via webhook.";
  public static final String NOTIFICATION_EMAIL =
      "Email for webhook error notifications.";
  /**
   * As with the hold times, the seconds unit lives only in the constant name, not in the sentence.
   */
  public static final String TIMEOUT_SECONDS =
      "Max wait time for vendor endpoint response.";
  public static final String MAX_FILE_SIZE =
      "Maximum allowed file upload size.";
  /**
   * ---------------- Prescription Flow ----------------
   */
  public static final String PRESCRIPTION_START_URL =
      "Deprecated prescription start endpoint.";

  public static final String PRESCRIPTION_END_URL =
      "Deprecated prescription completion endpoint.";

  /**
   * ---------------- Click To Call ----------------
   */
  public static final String C2C_PARTNER =
      "Click-to-call provider.";
  public static final String C2C_CALLER_ID =
      "Caller ID shown during doctor-patient calls.";
  public static final String C2C_ENDPOINT =
      "Endpoint used to initiate calls.";
  public static final String C2C_AUTH_HEADER_NAME =
      "Header name for C2C authentication.";
  public static final String C2C_AUTH_HEADER_VALUE =
      "Header value for C2C authentication.";

  /**
   * ---------------- Vendor Properties ----------------
   */
  public static final String PROPERTY_NAME =
      "Unique key for vendor configuration.";
  /**
   * Pairs with PROPERTY_NAME above: one sentence for the key, one for the value stored against it.
   */
  public static final String PROPERTY_VALUE =
      "Value assigned to the vendor property.";

  /**
   * ---------------- Branding ----------------
   */
  public static final String LOGO_UPLOAD =
      "Upload vendor logo.";
  public static final String RX_LOGO_UPLOAD =
      "Upload prescription logo.";

  /**
   * ---------------- Auth Server Credentials ----------------
   */
  public static final String AUTH_SERVER_URL =
      "Authentication server URL.";
  public static final String AUTH_MODULE =
      "Authentication module used for token generation.";
  public static final String CREDENTIAL_ID_KEY =
      "Request parameter name for client ID.";
  /**
   * Each CREDENTIAL_*_KEY sentence describes a request parameter name, and the matching *_VALUE
   * sentence describes the value sent under it. This holds in turn for the client ID, the client
   * secret and the grant type.
   */
  public static final String CREDENTIAL_ID_VALUE =
      "Client ID provided by the vendor.";
  public static final String CREDENTIAL_SECRET_KEY =
      "Request parameter name for client secret.";
  public static final String CREDENTIAL_SECRET_VALUE =
      "Client secret used for authentication.";
  public static final String CREDENTIAL_GRANT_KEY =
      "Grant type request parameter.";
  public static final String CREDENTIAL_GRANT_VALUE =
      "Grant type value.";

  /**
   * ---------------- Medicine Search Para Config ----------------
   */
  public static final String MEDICINE_SEARCH_ENDPOINT_CONFIG =
      "API endpoint used to search medicines.";
  /**
   * Unlike the procedure section, these header constants carry no section prefix, so HEADER_NAME
   * and HEADER_VALUE belong to the medicine search settings.
   */
  public static final String HEADER_NAME =
      "HTTP header name for medicine search API.";
  public static final String HEADER_VALUE =
      "Header value used in medicine search API.";

  /**
   * ---------------- Procedure Search Para Config ----------------
   */
  public static final String PROCEDURE_SEARCH_ENDPOINT_CONFIG =
      "API endpoint used to search medicines.";
  /**
   * The PROCEDURE_ prefix keeps these apart from the unprefixed medicine search header constants
   * above.
   */
  public static final String PROCEDURE_HEADER_NAME =
      "HTTP header name for procedure search API.";
  public static final String PROCEDURE_HEADER_VALUE =
      "Header value used in procedure search API.";
}
