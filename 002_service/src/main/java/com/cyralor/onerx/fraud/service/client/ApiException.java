package com.cyralor.onerx.fraud.service.client;

/**
 * A failed API call, as ApiCallback.onFailure receives it. No caller reads more than the exception itself yet.
 */
public class ApiException extends Exception {
}
