/*
 * Carries a 400 refusal and an optional code. The message-only constructor sets 0, which
 * GenericExceptionMapper reads as no code and replaces with 400 in the body.
 */
package com.cyralor.onerx.common.exception.model;

/**
 * The request's input is wrong: answered with 400. The code, when set, stands in the error body in place
 * of the HTTP status, so that a client can tell one refusal from another.
 */
public class UserInputException extends Exception {

    private final int code;

    public UserInputException(final String message) {
        this(message, 0);
    }

    public UserInputException(final String message, final int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
