/*
 * Checked service failure with an optional cause; GenericExceptionMapper answers it with 500 and
 * logs its stack trace.
 */
package com.cyralor.onerx.common.exception.model;

/**
 * Something failed inside the service or in a service it calls: answered with 500.
 */
public class SystemException extends Exception {

    public SystemException(final String message) {
        super(message);
    }

    public SystemException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
