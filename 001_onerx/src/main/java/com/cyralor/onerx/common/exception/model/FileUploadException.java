/*
 * Checked failure to store a file; GenericExceptionMapper's fallback answers it with 500.
 */
package com.cyralor.onerx.common.exception.model;

/**
 * A file could not be stored: answered with 500.
 */
public class FileUploadException extends Exception {

    public FileUploadException(final String message) {
        super(message);
    }
}
