/*
 * Maps any Throwable from a resource to a JSON ApiResponseStatus, unless a more specific mapper
 * such as ValidationExceptionMapper applies. It picks the status from the exception type and logs
 * only server errors. A UserInputException's code may replace the HTTP status in the body.
 */
package com.cyralor.onerx.common.exception.model;

import com.cyralor.onerx.common.model.ApiResponseStatus;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Turns what a resource throws into an error response with the fitting HTTP status and an
 * {@link ApiResponseStatus} body.
 */
@Provider
public class GenericExceptionMapper implements ExceptionMapper<Throwable> {

    private static final Logger log = LogManager.getLogger(GenericExceptionMapper.class);

    @Override
    public Response toResponse(final Throwable exception) {
        final Response.Status status;
        int code = 0;
        // ResourceNotFoundException must be tested before its parent UserInputException, or it
        // would get 400.
        if (exception instanceof ResourceNotFoundException) {
            status = Response.Status.NOT_FOUND;
        } else if (exception instanceof UserInputException) {
            status = Response.Status.BAD_REQUEST;
            code = ((UserInputException) exception).getCode();
        } else if (exception instanceof ForbiddenAccessException) {
            status = Response.Status.FORBIDDEN;
        } else if (exception instanceof WebApplicationException) {
            final Response response = ((WebApplicationException) exception).getResponse();
            // Keeps the status of the exception's own response; a code with no Response.Status
            // constant becomes 500.
            status = Response.Status.fromStatusCode(response.getStatus()) == null ? Response.Status.INTERNAL_SERVER_ERROR
                    : Response.Status.fromStatusCode(response.getStatus());
        } else {
            status = Response.Status.INTERNAL_SERVER_ERROR;
        }
        if (status == Response.Status.INTERNAL_SERVER_ERROR) {
            log.error("Request failed", exception);
        }
        // The body's code is the exception's nonzero code, else the HTTP status. A null message
        // stays null.
        final ApiResponseStatus body = new ApiResponseStatus(code != 0 ? code : status.getStatusCode(),
                exception.getMessage(), status.getReasonPhrase());
        return Response.status(status).entity(body).type(MediaType.APPLICATION_JSON).build();
    }
}
