/*
 * Exposes doctor administration over HTTP as a JAX-RS resource rooted at /v1/doctors that reads
 * and writes JSON. This covers creating and updating doctors, managing their staff, searching,
 * autosuggest, availability, session state, order-flow blocking and SIP settings. Each handler
 * reads the caller's identity through accessors inherited from UserContext (role id, vendor id,
 * doctor id) and uses it to scope or overwrite fields of the incoming request. It then delegates
 * to DoctorComponent or OrderNotificationTimeoutComponent and wraps the result in a response
 * entity sent with status 200. Failures surface as the declared checked exceptions, and where they
 * become HTTP statuses is decided outside this class.
 */
package com.cyralor.onerx.service.resource.v1;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.common.model.ApiResponseStatus;
import com.cyralor.onerx.common.model.ListResponseEntity;
import com.cyralor.onerx.model.BooleanResponse;
import com.cyralor.onerx.model.autosuggest.AutoSuggest;
import com.cyralor.onerx.model.autosuggest.AutoSuggestResponse;
import com.cyralor.onerx.model.doctor.AvailabilityRequest;
import com.cyralor.onerx.model.doctor.CreateDoctorRequest;
import com.cyralor.onerx.model.doctor.CreateDoctorResponse;
import com.cyralor.onerx.model.doctor.DoctorActivityAuditResponseEntity;
import com.cyralor.onerx.model.doctor.DoctorDetails;
import com.cyralor.onerx.model.doctor.DoctorSearchResponseEntity;
import com.cyralor.onerx.model.doctor.DoctorSessionState;
import com.cyralor.onerx.model.doctor.DoctorSessionStateResponse;
import com.cyralor.onerx.model.doctor.SearchActivityRequest;
import com.cyralor.onerx.model.doctor.SearchAvailabilityRequest;
import com.cyralor.onerx.model.doctor.SearchAvailabilityResponse;
import com.cyralor.onerx.model.doctor.UpdateDoctorRequest;
import com.cyralor.onerx.model.doctor.staff.CreateStaffRequest;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.model.search.DataTableSearchRequest;
import com.cyralor.onerx.model.search.SearchDoctorRequest;
import com.cyralor.onerx.model.user.UserDetails;
import com.cyralor.onerx.model.user.UserResponse;
import com.cyralor.onerx.service.component.DoctorComponent;
import com.cyralor.onerx.service.component.OrderNotificationTimeoutComponent;
import com.cyralor.onerx.service.component.UserContext;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

@Path("/v1/doctors")
@Service
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(value = "Doctor Service", produces = MediaType.APPLICATION_JSON)
public class DoctorService extends UserContext {

  /**
   * Injected by bean name rather than type; this is where nearly every handler sends its work,
   * passing the caller's vendor id where lookups must be scoped.
   */
  @Resource(name = "doctorComponent") private DoctorComponent doctorComponent;

  /**
   * Used only by the session-state and expired-notification handlers, both of which run it solely
   * when the caller's role id is "3".
   */
  @Resource(name = "orderNotificationTimeoutComponent")
  private OrderNotificationTimeoutComponent orderNotificationTimeoutComponent;

  /**
   * Passes the request body to the component unchanged; no vendor or role from the caller context
   * is added here, so whatever the body carries is what the component sees.
   */
  @POST
  @ApiOperation(value = "Create a Doctor", response = CreateDoctorResponse.class)
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Doctor created successfully.", response = CreateDoctorResponse.class),
      @ApiResponse(code = 400, message = "Invalid Doctor inputs.", response = ApiResponseStatus.class),
      @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
      @ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class)})
  public Response createDoctor(final CreateDoctorRequest createDoctorRequest)
      throws UserInputException, SystemException, ForbiddenAccessException {
    final DoctorDetails doctor = this.doctorComponent.createNewDoctor(createDoctorRequest);
    // The second constructor argument is left null here, as in every other response wrapper built
    // in this class.
    final CreateDoctorResponse response = new CreateDoctorResponse(doctor, null);
    return Response.ok(response).build();
  }

  /**
   * Lookup is scoped by the caller's vendor id as well as the path id, so the same doctorId can
   * give different results for callers of different vendors.
   */
  @GET
  @Path("/{doctorId}")
  @ApiOperation(value = "Get Doctor Details", response = CreateDoctorResponse.class)
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Doctor fetched successfully.", response = CreateDoctorResponse.class),
      @ApiResponse(code = 400, message = "Invalid Doctor inputs.", response = ApiResponseStatus.class),
      @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
      @ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class)})
  public Response getDoctorDetails(@PathParam("doctorId") final String doctorId)
      throws UserInputException, SystemException, ForbiddenAccessException {
    final DoctorDetails doctor = this.doctorComponent.getDoctorDetails(doctorId, getVendorId());
    final CreateDoctorResponse response = new CreateDoctorResponse(doctor, null);
    return Response.ok(response).build();
  }

  @POST
  @Path("/search")
  @ApiOperation(value = "Search Doctors", response = DataTableResponse.class)
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Doctor fetched successfully.", response = DataTableResponse.class),
      @ApiResponse(code = 400, message = "Invalid Doctor inputs.", response = ApiResponseStatus.class),
      @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
      @ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class)})
  public Response searchDoctors(final SearchDoctorRequest searchDoctorRequest) throws UserInputException,
      SystemException, ForbiddenAccessException {
    // A missing body is rejected before anything else, because the vendor id may be written into
    // this object below and a null request would fail there.
    if (searchDoctorRequest == null) {
      throw new UserInputException("Empty or null search payload");
    }
    // For role ids "ONE_RX_CLIENT" and "2" the request's vendor id is overwritten with the
    // caller's own, so a client-supplied vendor is ignored. For any other role the vendorId in the
    // body goes through as sent. For example, a caller with role "2" and vendor V2 posting
    // vendorId V1 searches V2.
    final String roleId = getRoleId();
    if ("ONE_RX_CLIENT".equals(roleId) || "2".equals(roleId)) {
      searchDoctorRequest.setVendorId(getVendorId());
    }
    DataTableResponse<List<DoctorSearchResponseEntity>> doctors =
        this.doctorComponent.search(searchDoctorRequest);
    return Response.ok(doctors).build();
  }

  /**
   * The doctor id comes from the path and the changes from the body; the caller's vendor id is not
   * passed to the component in this handler.
   */
  @PUT
  @Path("/{doctorId}")
  @ApiOperation(value = "Update Doctor Details", response = CreateDoctorResponse.class)
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Doctor updated successfully.", response = CreateDoctorResponse.class),
      @ApiResponse(code = 400, message = "Invalid Doctor inputs.", response = ApiResponseStatus.class),
      @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
      @ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class)})
  public Response updateDoctorDetails(@PathParam("doctorId") final String doctorId, final UpdateDoctorRequest updateRequest)
      throws UserInputException, SystemException, ForbiddenAccessException {

    try {
      final DoctorDetails doctor = this.doctorComponent.updateDoctorDetails(doctorId, updateRequest);
      final CreateDoctorResponse response = new CreateDoctorResponse(doctor, null);
      return Response.ok(response).build();
    } catch (final DataIntegrityViolationException e) {
      throw new SystemException("Email already in use.");
    }
  }

  /**
   * The path variable is named myRxDoctorId but is bound to the doctorId parameter; the new staff
   * member is created under the caller's vendor id.
   */
  @POST
  @Path("/{myRxDoctorId}/staffs")
  @ApiOperation(value = "Add Staff for Doctor", response = UserResponse.class)
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Staff created successfully.", response = UserResponse.class),
      @ApiResponse(code = 400, message = "Invalid Doctor inputs.", response = ApiResponseStatus.class),
      @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
      @ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class)})
  public Response createDoctorStaff(@PathParam("myRxDoctorId") final String doctorId, final CreateStaffRequest createRequest)
      throws UserInputException, SystemException, ForbiddenAccessException {

    // The component returns UserDetails, not DoctorDetails, so the result is wrapped in
    // UserResponse instead of CreateDoctorResponse.
    final UserDetails user = this.doctorComponent.createNewDoctorStaff(doctorId, createRequest, getVendorId());
    final UserResponse response = new UserResponse(user, null);
    return Response.ok(response).build();
  }

  /**
   * Returns the staff list wrapped in ListResponseEntity so the JSON body is an object containing
   * the list rather than a bare array.
   */
  @GET
  @Path("/{myRxDoctorId}/staffs")
  @ApiOperation(value = "Get all staff for Doctor", response = UserDetails.class)
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Fetched staffs successfully.", response = UserDetails.class, responseContainer = "List"),
      @ApiResponse(code = 400, message = "Invalid Doctor inputs.", response = ApiResponseStatus.class),
      @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
      @ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class)})
  public Response getAllDoctorStaff(@PathParam("myRxDoctorId") final String doctorId)
      throws UserInputException, SystemException, ForbiddenAccessException {

    final List<UserDetails> user = this.doctorComponent.getAllDoctorStaff(doctorId, getVendorId());
    final ListResponseEntity<UserDetails> response = new ListResponseEntity<UserDetails>(user);
    return Response.ok(response).build();
  }

  /**
   * Both path ids and the caller's vendor id go to the component. The reply carries no deleted
   * entity, only a fixed message, and status 200 is sent whenever the component call returns
   * without throwing.
   */
  @DELETE
  @Path("/{myRxDoctorId}/staffs/{myRxStaffId}")
  @ApiOperation(value = "Delete staff for Doctor", response = CreateDoctorResponse.class)
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Staff deleted successfully.", response = ApiResponseStatus.class),
      @ApiResponse(code = 400, message = "Invalid Doctor inputs.", response = ApiResponseStatus.class),
      @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
      @ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class)})
  public Response deleteDoctorStaff(@PathParam("myRxDoctorId") final String doctorId, @PathParam(
      "myRxStaffId") final String staffId) throws UserInputException, SystemException, ForbiddenAccessException {
    this.doctorComponent.deleteDoctorStaff(doctorId, staffId, getVendorId());
    final ApiResponseStatus response = new ApiResponseStatus();
    response.setMessage("Staff deleted successfully");
    return Response.ok(response).build();
  }

  /**
   * The length query parameter defaults to 10 when absent; vendorId is optional and only matters
   * for one kind of caller, as shown below.
   */
  @GET
  @Path("/auto-suggest")
  @ApiOperation(value = "Doctor autosuggest", response = AutoSuggestResponse.class)
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Search successfully.", response = AutoSuggestResponse.class),
      @ApiResponse(code = 400, message = "Invalid payload.", response = AutoSuggestResponse.class),
      @ApiResponse(code = 403, message = "AccessForbidden", response = AutoSuggestResponse.class),
      @ApiResponse(code = 500, message = "Internal server error.", response = AutoSuggestResponse.class)})
  public Response autosuggest(@QueryParam("searchText") final String searchText,
      @QueryParam("vendorId") final String vendorId, @QueryParam("length") @DefaultValue(value = "10") final int count)
      throws UserInputException, SystemException {

    // Blank covers null, empty and whitespace-only text, so "   " is rejected the same way as a
    // missing parameter.
    if (StringUtils.isBlank(searchText)) {
      throw new UserInputException("Empty autosuggest search request payload");
    }
    // Builds a fresh search request instead of reading a body, because this endpoint is a GET
    // driven by query parameters.
    final DataTableSearchRequest dataTableSearchRequest = new DataTableSearchRequest();
    dataTableSearchRequest.setSearchText(searchText);
    dataTableSearchRequest.setLimit(count);
    // Only the limit is set from the query, so the offset checked here is whatever
    // DataTableSearchRequest starts with; the inherited check runs before any vendor scoping is
    // applied.
    validateLimitOffset(dataTableSearchRequest.getLimit(), dataTableSearchRequest.getOffset());
    // The caller's vendor is the default scope. It is replaced only when that vendor id is exactly
    // "ROOT" and a non-blank vendorId was given. For example, caller vendor ROOT with vendorId=V1
    // searches V1, while caller vendor V2 with vendorId=V1 still searches V2.
    dataTableSearchRequest.setVendorId(getVendorId());
    if ("ROOT".equals(getVendorId()) && StringUtils.isNotBlank(vendorId)) {
      dataTableSearchRequest.setVendorId(vendorId);
    }
    final List<AutoSuggest> autoSuggestList = this.doctorComponent.doctorAutoSuggest(dataTableSearchRequest);
    return Response.ok(new AutoSuggestResponse(autoSuggestList, null)).build();
  }

  /**
   * Only callers whose role id is "3" reach the component, and the doctor id always comes from the
   * caller context, never from the body.
   */
  @PUT
  @Path("/update-availablity-status")
  @ApiOperation(value = "Update Doctor Availbility Status", response = BooleanResponse.class)
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Doctor Status Updated Successfully.", response = BooleanResponse.class),
      @ApiResponse(code = 400, message = "Invalid Doctor inputs.", response = BooleanResponse.class),
      @ApiResponse(code = 403, message = "AccessForbidden", response = BooleanResponse.class),
      @ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class)})
  public Response updateAvailability(final AvailabilityRequest availabilityRequest) throws UserInputException,
      SystemException, ForbiddenAccessException {
    // Callers with any other role get the same true response as a real update, yet nothing is
    // changed, so the client cannot tell the two outcomes apart.
    if (!getRoleId().equals("3")) {
      return Response.ok().entity(new BooleanResponse(true, null)).build();
    }
    this.doctorComponent.updateAvailability(getDoctorId(), availabilityRequest, getVendorId());
    return Response.ok().entity(new BooleanResponse(true, null)).build();
  }

  /**
   * Callers with role id "3" receive their stored state merged with pending offers, while everyone
   * else receives an empty state built with default values.
   */
  @GET
  @Path("/session-state")
  @ApiOperation(value = "Doctor Session State", response = DoctorSessionStateResponse.class)
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Session state fetched successfully.", response = DoctorSessionStateResponse.class),
      @ApiResponse(code = 403, message = "AccessForbidden", response = BooleanResponse.class)})
  public Response getSessionState() throws ForbiddenAccessException {
    if (!getRoleId().equals("3")) {
      return Response.ok().entity(new DoctorSessionStateResponse(DoctorSessionState.builder().build(), null)).build();
    }
    // The doctor id is read once so that the stored state and the pending offers are fetched for
    // the same doctor.
    final String doctorId = getDoctorId();
    final DoctorSessionState state = this.doctorComponent.getSessionState(doctorId);
    // This must run after getSessionState, because the pending offers are written onto the state
    // object it returns; the offers come from the timeout component, not DoctorComponent.
    state.setPendingOffers(this.orderNotificationTimeoutComponent.getPendingOffers(doctorId));
    return Response.ok().entity(new DoctorSessionStateResponse(state, null)).build();
  }

  /**
   * Only callers with role id "3" reach the timeout component; others get a true response and
   * nothing is recorded.
   */
  @PUT
  @Path("/order-notification-timeout")
  @ApiOperation(value = "Report An Expired Order Notification", response = BooleanResponse.class)
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Doctor Status Updated Successfully.", response = BooleanResponse.class),
      @ApiResponse(code = 403, message = "AccessForbidden", response = BooleanResponse.class),
      @ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class)})
  public Response orderNotificationTimeout(final AvailabilityRequest availabilityRequest) throws ForbiddenAccessException {
    if (!getRoleId().equals("3")) {
      return Response.ok().entity(new BooleanResponse(true, null)).build();
    }
    // Only the prescription id is taken from the body, and a missing body becomes a null
    // prescription id instead of an exception, so the component must accept null there.
    this.orderNotificationTimeoutComponent.handleExpiredNotification(getDoctorId(),
        availabilityRequest == null ? null : availabilityRequest.getPrescriptionId());
    return Response.ok().entity(new BooleanResponse(true, null)).build();
  }

  /**
   * The vendor id in the body is always replaced with the caller's. For role id "3" the doctor id
   * is also forced to the caller's own, so such callers search only their own activity whatever
   * doctorId they send.
   */
  @POST
  @Path("/search-doctor-activity")
  @ApiOperation(value = "Search Doctor Activity", response = DataTableResponse.class)
  @ApiResponses(value = {@ApiResponse(code = 200, message = "Doctor activity searched successfully.",
      response = DataTableResponse.class),
      @ApiResponse(code = 400, message = "Invalid doctor inputs.",
          response = DataTableResponse.class),
      @ApiResponse(code = 403, message = "AccessForbidden",
          response = DataTableResponse.class),
      @ApiResponse(code = 500, message = "Internal server error.",
          response = DataTableResponse.class)})
  public Response searchDoctorActivity(final SearchActivityRequest searchActivityRequest)
      throws UserInputException, SystemException, ForbiddenAccessException {
    // This write happens before any use of the request, so a null body fails at this line.
    searchActivityRequest.setVendorId(getVendorId());
    if (getRoleId().equals("3")) {
      searchActivityRequest.setDoctorId(getDoctorId());
    }
    final DataTableResponse<List<DoctorActivityAuditResponseEntity>> audit =
        this.doctorComponent.searchDoctorActivityHistory(searchActivityRequest);
    return Response.ok().entity(audit).build();
  }

  /**
   * Block and unblock share one component method and differ only in the boolean, here true; only
   * the path id and the flag are passed, with no caller vendor or role.
   */
  @POST
  @Path("/{myRxDoctorId}/block-order-flow")
  @ApiOperation(value = "Block Order flow.", response = BooleanResponse.class)
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Block order flow.", response = BooleanResponse.class),
      @ApiResponse(code = 400, message = "Invalid user inputs.", response = BooleanResponse.class),
      @ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class)})
  public Response blockOrderFlow(@PathParam("myRxDoctorId") final String myRxDoctorId)
      throws SystemException, UserInputException, ForbiddenAccessException {
    this.doctorComponent.updateOrderFlow(myRxDoctorId, true);
    return Response.ok(new BooleanResponse(true, null)).build();
  }

  @POST
  @Path("/{myRxDoctorId}/unblock-order-flow")
  @ApiOperation(value = "UnBlock Order flow.", response = BooleanResponse.class)
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Block order flow.", response = BooleanResponse.class),
      @ApiResponse(code = 400, message = "Invalid user inputs.", response = BooleanResponse.class),
      @ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class)})
  public Response unblockOrderFlow(@PathParam("myRxDoctorId") final String myRxDoctorId)
      throws SystemException, UserInputException, ForbiddenAccessException {
    // Same call as blockOrderFlow with false, so the flag is reversed for the same doctor.
    this.doctorComponent.updateOrderFlow(myRxDoctorId, false);
    return Response.ok(new BooleanResponse(true, null)).build();
  }

  /**
   * Enable and disable share updateSipEnabled and differ only in the boolean flag; the doctor is
   * identified solely by the path id.
   */
  @POST
  @Path("/{myRxDoctorId}/enable-sip")
  @ApiOperation(value = "Enable SIP calling for a doctor.", response = BooleanResponse.class)
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "SIP calling enabled.", response = BooleanResponse.class),
      @ApiResponse(code = 400, message = "Invalid user inputs.", response = BooleanResponse.class),
      @ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class)})
  public Response enableSip(@PathParam("myRxDoctorId") final String myRxDoctorId)
      throws SystemException, UserInputException, ForbiddenAccessException {
    this.doctorComponent.updateSipEnabled(myRxDoctorId, true);
    return Response.ok(new BooleanResponse(true, null)).build();
  }

  @POST
  @Path("/{myRxDoctorId}/disable-sip")
  @ApiOperation(value = "Disable SIP calling for a doctor.", response = BooleanResponse.class)
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "SIP calling disabled.", response = BooleanResponse.class),
      @ApiResponse(code = 400, message = "Invalid user inputs.", response = BooleanResponse.class),
      @ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class)})
  public Response disableSip(@PathParam("myRxDoctorId") final String myRxDoctorId)
      throws SystemException, UserInputException, ForbiddenAccessException {
    // Same component call as enableSip with the flag set to false.
    this.doctorComponent.updateSipEnabled(myRxDoctorId, false);
    return Response.ok(new BooleanResponse(true, null)).build();
  }

  /**
   * Only the path id reaches the component; the response is always true once the call returns
   * without throwing.
   */
  @POST
  @Path("/{myRxDoctorId}/sip-agent")
  @ApiOperation(
      value = "Register a SIP (VoiTekk) agent for a doctor with no agent credentials.",
      response = BooleanResponse.class)
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "SIP agent registered.", response = BooleanResponse.class),
      @ApiResponse(code = 400, message = "Invalid user inputs.", response = BooleanResponse.class),
      @ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class)})
  public Response generateSipAgent(@PathParam("myRxDoctorId") final String myRxDoctorId)
      throws SystemException, UserInputException, ForbiddenAccessException {
    this.doctorComponent.generateSipAgent(myRxDoctorId);
    return Response.ok(new BooleanResponse(true, null)).build();
  }

  /**
   * Scoping follows the activity search: the vendor id is always overwritten with the caller's,
   * and for role id "3" the doctor id is too. The result is a paged DataTableResponse even though
   * the documented response type is SearchAvailabilityResponse.
   */
  @POST
  @Path("/search-doctor-availability")
  @ApiOperation(value = "Search Doctor Availability", response = SearchAvailabilityResponse.class)
  @ApiResponses(value = {@ApiResponse(code = 200, message = "Doctor activity searched successfully.",
      response = SearchAvailabilityResponse.class),
      @ApiResponse(code = 400, message = "Invalid doctor inputs.",
          response = ApiResponseStatus.class),
      @ApiResponse(code = 403, message = "AccessForbidden",
          response = ApiResponseStatus.class),
      @ApiResponse(code = 500, message = "Internal server error.",
          response = ApiResponseStatus.class)})
  public Response searchDoctorAvailability(final SearchAvailabilityRequest searchAvailabilityRequest)
      throws UserInputException, SystemException, ForbiddenAccessException {
    // As in searchDoctorActivity, the body is written to before any other use, so a null body
    // fails here.
    searchAvailabilityRequest.setVendorId(getVendorId());
    if (getRoleId().equals("3")) {
      searchAvailabilityRequest.setDoctorId(getDoctorId());
    }
    final DataTableResponse<List<SearchAvailabilityResponse>> result =
        this.doctorComponent.searchDoctorAvailability(searchAvailabilityRequest);
    return Response.ok().entity(result).build();
  }

}
