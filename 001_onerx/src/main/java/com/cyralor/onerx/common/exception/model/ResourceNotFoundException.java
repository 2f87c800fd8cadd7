package com.cyralor.onerx.common.exception.model;

/**
 * What the request names does not exist: answered with 404.
 */
public class ResourceNotFoundException extends Exception {

    public ResourceNotFoundException(final String message) {
        super(message);
    }
}
