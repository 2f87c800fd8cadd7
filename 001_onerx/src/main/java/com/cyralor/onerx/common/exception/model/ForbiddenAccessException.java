/*
 * Checked refusal answered with 403; ResolverFilter instead treats it as an invalid token.
 */
package com.cyralor.onerx.common.exception.model;

/**
 * The caller may not do this: answered with 403.
 */
public class ForbiddenAccessException extends Exception {

    public ForbiddenAccessException(final String message) {
        super(message);
    }
}
