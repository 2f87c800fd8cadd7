/*
 * Exposes the JSON endpoints under /v1/appointments for creating a family appointment, searching
 * appointments and cancelling a group appointment. Each endpoint hands the real work to the
 * injected AppointmentComponent and wraps the result in a 200 response. Caller scope comes from
 * the inherited UserContext: vendor and doctor ids go to create, the doctor id to search and the
 * vendor id to cancel. Create also prepares a per-member skeleton before calling the component, so
 * that the component and the response share one detail object.
 */
package com.cyralor.onerx.service.resource.v1;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.common.model.ApiResponseStatus;
import com.cyralor.onerx.model.appointment.AppointmentSearchResponseEntity;
import com.cyralor.onerx.model.appointment.family.FamilyAppointmentDetail;
import com.cyralor.onerx.model.appointment.family.FamilyAppointmentRequest;
import com.cyralor.onerx.model.appointment.family.FamilyAppointmentResponse;
import com.cyralor.onerx.model.appointment.family.MemberAppointmentDetail;
import com.cyralor.onerx.model.appointment.family.MemberAppointmentDetailRequest;
import com.cyralor.onerx.model.appointment.family.MemberAppointmentResponse;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.model.search.SearchAppointmentRequest;
import com.cyralor.onerx.service.component.AppointmentComponent;
import com.cyralor.onerx.service.component.UserContext;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Service;

@Path("/v1/appointments")
@Service
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(value = "Appointment Service", produces = MediaType.APPLICATION_JSON)
public class AppointmentService extends UserContext {

    /**
     * The single collaborator that all three endpoints delegate to; this class does no persistence
     * or validation of its own.
     */
    @Resource(name = "appointmentComponent")
    private AppointmentComponent appointmentComponent;

    @POST
    @Path("/family")
    @ApiOperation(value = "Create a family appointment", response = FamilyAppointmentResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Appointment created successfully.", response = FamilyAppointmentResponse.class),
            @ApiResponse(code = 400, message = "Invalid Appointment inputs.", response = FamilyAppointmentResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = FamilyAppointmentResponse.class),
            @ApiResponse(code = 500, message = "Internal server error.", response = FamilyAppointmentResponse.class)})
    public Response createFamilyAppointment(final FamilyAppointmentRequest appointmentRequest)
            throws UserInputException, SystemException, ForbiddenAccessException {
        // The skeleton must exist before the component call because it is passed in as an
        // argument. The response then wraps this same object reference, so any fields the
        // component sets on it are returned to the caller.
        final FamilyAppointmentDetail familyAppointment = this.createGroupMemberAppointmentResponse(appointmentRequest);
        // Declared UserInputException, SystemException and ForbiddenAccessException come from this
        // call or the context lookups and propagate unchanged; no response object is built if it
        // throws.
        this.appointmentComponent.createFamilyAppointment(appointmentRequest, familyAppointment, this.getVendorId(), this.getDoctorId());
        // The second constructor argument is always null here; only the detail carries data.
        final FamilyAppointmentResponse response = new FamilyAppointmentResponse(familyAppointment, null);
        return Response.ok(response).build();
    }

    @POST
    @Path("/search")
    @ApiOperation(value = "Search appointment", response = DataTableResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Appointment search successfully.", response = DataTableResponse.class),
            @ApiResponse(code = 400, message = "Invalid Appointment inputs.", response = DataTableResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = DataTableResponse.class),
            @ApiResponse(code = 500, message = "Internal server error.", response = DataTableResponse.class)})
    public Response searchAppointment(final SearchAppointmentRequest appointmentRequest)
            throws UserInputException, SystemException, ForbiddenAccessException {
        // Returns the component's paged DataTableResponse as is, scoped by the calling doctor's
        // id; the vendor id is not passed for search.
        final DataTableResponse<List<AppointmentSearchResponseEntity>> dataTableResponse = this.appointmentComponent.searchAppointment(appointmentRequest, this.getDoctorId());
        return Response.ok(dataTableResponse).build();
    }

    @DELETE
    @Path("/family/{refAppointmentId}")
    @ApiOperation(value = "Cancel appointment", response = ApiResponseStatus.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Appointment cancelled successfully.", response = ApiResponseStatus.class),
            @ApiResponse(code = 400, message = "Invalid Appointment inputs.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
            @ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class)})
    public Response cancelGroupAppointment(@PathParam("refAppointmentId") final String refAppointmentId)
            throws UserInputException, SystemException, ForbiddenAccessException {
        // Cancels by the path's reference id within the caller's vendor. On success the message is
        // fixed text; it does not echo the id or say how many records changed.
        this.appointmentComponent.cancelGroupAppointment(refAppointmentId, this.getVendorId());
        final ApiResponseStatus status = new ApiResponseStatus();
        status.setMessage("Appointment canceled successfully");
        return Response.ok(status).build();
    }

    /**
     * Builds one MemberAppointmentResponse per requested member, in request order, each holding
     * only that member's patient id. For a request with members A and B, the result has two
     * entries with patient ids A then B. An empty member list gives an empty detail. This relies
     * on a new detail already holding a modifiable member list, because add is called on it
     * directly.
     */
    private FamilyAppointmentDetail createGroupMemberAppointmentResponse(final FamilyAppointmentRequest appointmentRequest) {
        final FamilyAppointmentDetail familyResponse = new FamilyAppointmentDetail();
        // A null member list fails here with a NullPointerException from the for-each, before the
        // component is reached.
        for (final MemberAppointmentDetailRequest memberRequest : appointmentRequest.getMembers()) {
            final MemberAppointmentResponse response = new MemberAppointmentResponse();
            response.setData(new MemberAppointmentDetail());
            response.getData().setPatientId(memberRequest.getPatientId());
            familyResponse.getMembers().add(response);
        }
        return familyResponse;
    }
}
