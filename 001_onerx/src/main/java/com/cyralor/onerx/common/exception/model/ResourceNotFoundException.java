/*
 * Answered with 404, not 400, because GenericExceptionMapper tests it before its parent; its code
 * is always 0.
 */
package com.cyralor.onerx.common.exception.model;

/**
 * What the request names does not exist: answered with 404. It is a kind of wrong input, so a method
 * that declares UserInputException may throw it.
 */
public class ResourceNotFoundException extends UserInputException {

    public ResourceNotFoundException(final String message) {
        super(message);
    }
}
