/*
 * Exposes a single GET endpoint under /v1/doctor-call-summary. It hands the whole job to
 * DoctorCallSummaryComponent and returns that result as a 200 JSON body. The class keeps no state
 * besides the injected component.
 */
package com.cyralor.onerx.service.resource.v1;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.model.ApiResponseStatus;
import com.cyralor.onerx.model.dashboard.DoctorCallSummary;
import com.cyralor.onerx.service.component.dashboard.DoctorCallSummaryComponent;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Service;

/**
 * The calling doctor's own call summary for their dashboard.
 */
@Path("/v1/doctor-call-summary")
@Service
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(value = "Doctor Call Summary Service", produces = MediaType.APPLICATION_JSON)
public class DoctorCallSummaryService {

    /**
     * Injected by bean name, so the component must be registered under
     * DoctorCallSummaryComponent.BEAN_NAME.
     */
    @Resource(name = DoctorCallSummaryComponent.BEAN_NAME)
    private DoctorCallSummaryComponent doctorCallSummaryComponent;

    /**
     * Takes no parameters, so nothing from the query or body decides at this layer whose summary
     * comes back.
     */
    @GET
    @Path("/me")
    @ApiOperation(value = "My call summary", response = DoctorCallSummary.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Call summary fetched successfully.", response = DoctorCallSummary.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
            @ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class)})
    public Response getMyCallSummary() throws ForbiddenAccessException {
        // A ForbiddenAccessException from the component is not caught here and leaves the method
        // as is.
        final DoctorCallSummary summary = doctorCallSummaryComponent.getMyCallSummary();
        return Response.ok(summary).build();
    }
}
