/*
 * Three POST endpoints, keyed by the requestId path segment, each pass one state change to
 * ReportRequestComponent and answer with a true BooleanResponse. Bodies are read as a loose
 * JsonNode rather than a bound class. The two private helpers pull single fields out of that node
 * and turn anything absent into null, so a partial or empty callback still reaches the component.
 * An unknown request id surfaces as ResourceNotFoundException from the component, and no order
 * among the three calls is enforced here.
 */
package com.cyralor.onerx.service.resource.v1;

import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.model.ApiResponseStatus;
import com.cyralor.onerx.model.BooleanResponse;
import com.cyralor.onerx.service.component.report.ReportRequestComponent;
import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Service;

/**
 * Callbacks of the report builder (open path /v1/report-integration/) on a queued report request: started,
 * completed with the file it stored ({bucket, key, fileName, rowCount, sizeBytes}), or failed ({errorMessage}).
 */
@Path("/v1/report-integration")
@Service
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(value = "Report Integration Service", produces = MediaType.APPLICATION_JSON)
public class ReportIntegrationService {

	@Resource(name = "reportRequestComponent")
	private ReportRequestComponent reportRequestComponent;

	/**
	 * Takes no body, since only the id in the path is passed on.
	 */
	@POST
	@Path("/{requestId}/in-progress")
	@ApiOperation(value = "Report build started", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Report request marked in progress.", response = BooleanResponse.class),
			@ApiResponse(code = 404, message = "Report request not found.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response markInProgress(@PathParam("requestId") final String requestId) throws ResourceNotFoundException {
		reportRequestComponent.markInProgress(requestId);
		// True only means the component returned; failures leave as exceptions.
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	@POST
	@Path("/{requestId}/complete")
	@ApiOperation(value = "Report build completed", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Report request completed.", response = BooleanResponse.class),
			@ApiResponse(code = 404, message = "Report request not found.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response completeFromCallback(@PathParam("requestId") final String requestId, final JsonNode body)
			throws ResourceNotFoundException {
		// The argument order must match the component's parameters: bucket, key and fileName as
		// text, then rowCount and sizeBytes as Long. A missing or unusable number therefore
		// arrives as null, not 0.
		reportRequestComponent.completeFromCallback(requestId, text(body, "bucket"), text(body, "key"),
				text(body, "fileName"), number(body, "rowCount"), number(body, "sizeBytes"));
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	@POST
	@Path("/{requestId}/fail")
	@ApiOperation(value = "Report build failed", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Report request marked failed.", response = BooleanResponse.class),
			@ApiResponse(code = 404, message = "Report request not found.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response failFromCallback(@PathParam("requestId") final String requestId, final JsonNode body)
			throws ResourceNotFoundException {
		// Only errorMessage is read and any other fields in the body are ignored; a missing body
		// gives a null message.
		reportRequestComponent.failFromCallback(requestId, text(body, "errorMessage"));
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	/** A field of the callback body as text, or null when the body or the field is missing. */
	private static String text(final JsonNode body, final String field) {
		// hasNonNull treats an explicit JSON null the same as a missing field. asText renders
		// non-text values as text, so a body of {"key": 42} yields "42".
		return body != null && body.hasNonNull(field) ? body.get(field).asText() : null;
	}

	/** A numeric field of the callback body, or null when it is missing or not a number. */
	private static Long number(final JsonNode body, final String field) {
		// canConvertToLong accepts only numbers that fit in a long. So {"rowCount": 1200} gives
		// 1200, while the string "1200" or 1e30 gives null. A fractional 12.7 passes the check and
		// asLong truncates it to 12.
		return body != null && body.hasNonNull(field) && body.get(field).canConvertToLong() ? body.get(field).asLong()
				: null;
	}
}
