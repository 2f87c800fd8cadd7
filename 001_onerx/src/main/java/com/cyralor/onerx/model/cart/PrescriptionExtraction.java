/*
 * Immutable either-or result. The private constructor forces callers through succeeded or failed,
 * which fix the success flag and null out the other side's fields.
 */
package com.cyralor.onerx.model.cart;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Outcome of reading a prescription's files with the medicine service: either the extracted data
 * (as JSON text) or an error code and message, never both. Made only through
 * {@link #succeeded(String)} and {@link #failed(String, String)}.
 */
@Getter
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class PrescriptionExtraction {

    /**
     * True only for instances made by succeeded; check it before reading data.
     */
    private final boolean success;

    /** The extracted data as JSON text; null on failure. */
    private final String data;

    /** Null on success; may also be null on failure when the service gave no code. */
    private final String errorCode;

    /**
     * Null on success; otherwise whatever failed was given.
     */
    private final String errorMessage;

    /**
     * Wraps the extracted JSON text with success true and both error fields null.
     */
    public static PrescriptionExtraction succeeded(final String data) {
        return new PrescriptionExtraction(true, data, null, null);
    }

    /**
     * Either argument may be null; for example, failed(null, "timeout") has no code but still has
     * a message.
     */
    public static PrescriptionExtraction failed(final String errorCode, final String errorMessage) {
        return new PrescriptionExtraction(false, null, errorCode, errorMessage);
    }
}
