/*
 * Serves GET /v1/doctor-earning/me by passing two optional query parameters straight to
 * DoctorEarningSelfComponent and returning its breakdown as a 200 JSON body. This layer runs no
 * validation or role check of its own, so every declared exception can only come from the
 * component call.
 */
package com.cyralor.onerx.service.resource.v1;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.common.model.ApiResponseStatus;
import com.cyralor.onerx.model.earning.DoctorEarningBreakdown;
import com.cyralor.onerx.service.component.earning.DoctorEarningSelfComponent;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Service;

/**
 * The calling doctor's own earnings of a month (the my-approval-count page), across every login linked to them.
 */
@Path("/v1/doctor-earning/me")
@Service
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(value = "Doctor Earning Self Service", produces = MediaType.APPLICATION_JSON)
public class DoctorEarningSelfService {

    /**
     * Resolved by the component's BEAN_NAME, and the same constant must name the bean where it is
     * declared.
     */
    @Resource(name = DoctorEarningSelfComponent.BEAN_NAME)
    private DoctorEarningSelfComponent doctorEarningSelfComponent;

    @GET
    @ApiOperation(value = "My earnings of a month", response = DoctorEarningBreakdown.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Earnings fetched successfully.", response = DoctorEarningBreakdown.class),
            @ApiResponse(code = 400, message = "Invalid month.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
            @ApiResponse(code = 404, message = "No doctor profile for this login.", response = ApiResponseStatus.class)})
    public Response myMonth(@QueryParam("yearMonthKey") final String yearMonthKey, @QueryParam("vendorId") final String vendorId)
            throws UserInputException, ResourceNotFoundException, ForbiddenAccessException {
        // Either parameter is null when left off the query string and is passed on as null, with
        // no default filled in here.
        final DoctorEarningBreakdown breakdown = doctorEarningSelfComponent.myMonth(yearMonthKey, vendorId);
        // The breakdown is sent as returned; the 400 and 404 listed above reach the client only as
        // exceptions thrown by the component.
        return Response.ok(breakdown).build();
    }
}
