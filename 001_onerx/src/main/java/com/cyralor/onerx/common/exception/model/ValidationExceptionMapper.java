/*
 * Builds one 400 response from all constraint violations of a call, each described as the field
 * name followed by the violation's message.
 */
package com.cyralor.onerx.common.exception.model;

import com.cyralor.onerx.common.model.ApiResponseStatus;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;
import java.util.stream.Collectors;

/**
 * Answers a request body or parameter that fails its bean-validation constraints with 400, naming each
 * field that failed and why.
 */
@Provider
public class ValidationExceptionMapper implements ExceptionMapper<ConstraintViolationException> {

    @Override
    public Response toResponse(final ConstraintViolationException exception) {
        // Sorted, so the text does not depend on the set's iteration order, e.g. "age must be
        // positive; email must not be blank". An empty set gives an empty message.
        final String message = exception.getConstraintViolations().stream()
                .map(ValidationExceptionMapper::describe).sorted().collect(Collectors.joining("; "));
        final Response.Status status = Response.Status.BAD_REQUEST;
        return Response.status(status).entity(new ApiResponseStatus(status.getStatusCode(), message,
                status.getReasonPhrase())).type(MediaType.APPLICATION_JSON).build();
    }

    private static String describe(final ConstraintViolation<?> violation) {
        final String path = violation.getPropertyPath().toString();
        // Keeps the last path segment: "create.arg0.email" gives "email". A path without dots
        // stays whole.
        final String field = path.substring(path.lastIndexOf('.') + 1);
        return field + " " + violation.getMessage();
    }
}
