/*
 * Validates the scheduler's callbacks and hands each one to a single component:
 * PrescriptionComponent offers, cancels and starts prescriptions, AssignmentComponent releases and
 * re-offers them, and DoctorComponent changes a doctor's status. Calls whose documented responses
 * include 404 first confirm the prescription exists through requirePrescription, and only then
 * delegate, so a missing id never reaches a component. Bad input is raised as UserInputException
 * before any component is touched, and the documented responses list that as 400. A successful
 * call replies 200 with a BooleanResponse, except release-and-reassign, which returns the doctor
 * ids it gets back.
 */
package com.cyralor.onerx.service.resource.v1;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.common.model.ApiResponseStatus;
import com.cyralor.onerx.common.model.ListResponseEntity;
import com.cyralor.onerx.model.BooleanResponse;
import com.cyralor.onerx.model.prescription.AssignRxRequest;
import com.cyralor.onerx.service.component.AssignmentComponent;
import com.cyralor.onerx.service.component.DoctorComponent;
import com.cyralor.onerx.service.component.PrescriptionComponent;
import com.cyralor.onerx.service.repository.PrescriptionRepository;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The scheduler's calls into this service (open path /v1/scheduler-engine/): offering a prescription to the doctors
 * it picked, releasing and re-offering one, cancelling one no doctor took, starting the scheduled prescriptions of a
 * time window, and marking doctors away or unavailable.
 */
@Path("/v1/scheduler-engine")
@Service
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(value = "Scheduler Engine Service", produces = MediaType.APPLICATION_JSON)
public class SchedulerEngineService {

	/**
	 * Each dependency is injected by bean name, so these strings must match the names the
	 * components are registered under.
	 */
	@Resource(name = "prescriptionComponent")
	private PrescriptionComponent prescriptionComponent;

	@Resource(name = "doctorComponent")
	private DoctorComponent doctorComponent;

	@Resource(name = "assignmentComponent")
	private AssignmentComponent assignmentComponent;

	/**
	 * Used only for the existence check in requirePrescription, never to load or change a
	 * prescription.
	 */
	@Resource(name = PrescriptionRepository.BEAN_NAME)
	private PrescriptionRepository prescriptionRepository;

	/**
	 * The reply is a fixed true once the component call returns; it carries nothing from the
	 * component, so true means the offer was handed on.
	 */
	@POST
	@Path("/prescriptions/assign")
	@ApiOperation(value = "Offer a prescription to the doctors the scheduler picked", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Prescription offered.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid payload.", response = ApiResponseStatus.class),
			@ApiResponse(code = 404, message = "Prescription not found.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response assignRxToDoctors(final AssignRxRequest assignRxRequest) throws UserInputException {
		// The null check must come first: with a null body the short-circuit stops before
		// getPrescriptionId is called. isBlank also rejects an empty or whitespace-only id, so
		// requirePrescription never sees one.
		if (assignRxRequest == null || StringUtils.isBlank(assignRxRequest.getPrescriptionId())) {
			throw new UserInputException("prescriptionId is required");
		}
		// The lookup runs before delegation, so an unknown id throws ResourceNotFoundException and
		// the component is never called.
		requirePrescription(assignRxRequest.getPrescriptionId());
		prescriptionComponent.assignRxToDoctors(assignRxRequest);
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	/**
	 * Unlike the other prescription calls, this one does no existence lookup, and its documented
	 * responses have no 404; the path id goes to AssignmentComponent with vendorId as given.
	 */
	@POST
	@Path("/prescriptions/{prescriptionId}/release-and-reassign")
	@ApiOperation(value = "Release a prescription and get the doctors it is offered to next", response = ListResponseEntity.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Doctors the prescription is offered to.", response = ListResponseEntity.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response releaseAndreassignRx(@PathParam("prescriptionId") final String prescriptionId,
			@QueryParam("vendorId") final String vendorId) throws UserInputException, SystemException {
		// vendorId comes from the query string, so it is null when the parameter is omitted;
		// isBlank covers that case along with empty and whitespace values.
		if (StringUtils.isBlank(vendorId)) {
			throw new UserInputException("vendorId is required");
		}
		// The returned set is copied into an ArrayList for the list response, so the order of ids
		// is whatever order the set iterates in. An empty set gives an empty list.
		final Set<String> doctorIds = assignmentComponent.releaseAndreassignRx(prescriptionId, vendorId);
		return Response.ok(new ListResponseEntity<>(new ArrayList<>(doctorIds))).build();
	}

	@POST
	@Path("/prescriptions/{prescriptionId}/cancel-doctor-unavailable")
	@ApiOperation(value = "Cancel a prescription no doctor was available for", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Prescription handled.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 404, message = "Prescription not found.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response cancelPrescriptionBecauseOfDoctorUnavailbility(
			@PathParam("prescriptionId") final String prescriptionId)
			throws UserInputException, SystemException, ForbiddenAccessException {
		// Checked first so an unknown id answers with ResourceNotFoundException instead of being
		// passed on for cancellation.
		requirePrescription(prescriptionId);
		prescriptionComponent.cancelPrescriptionBecauseOfDoctorUnavailbility(prescriptionId);
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	/**
	 * Both bounds are epoch milliseconds, and an empty window is allowed. For example, start 1000
	 * and end 1000 passes, while start 2000 and end 1000 is rejected.
	 */
	@POST
	@Path("/prescriptions/execute-scheduled")
	@ApiOperation(value = "Start the scheduled prescriptions due in a time window (epoch millis)", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Scheduled prescriptions started.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response executeScheduledPrescriptions(@QueryParam("startTimeMillis") final Long startTimeMillis,
			@QueryParam("endTimeMillis") final Long endTimeMillis) throws UserInputException {
		// The bounds are boxed Longs because an omitted query parameter arrives as null. The null
		// checks must stay ahead of the comparison, because the short-circuiting || is what keeps
		// a null from being unboxed, which would throw NullPointerException.
		if (startTimeMillis == null || endTimeMillis == null || startTimeMillis > endTimeMillis) {
			throw new UserInputException("startTimeMillis and endTimeMillis are required, start not after end");
		}
		prescriptionComponent.executeScheduledPrescriptions(startTimeMillis, endTimeMillis);
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	/**
	 * No parameter is checked here, so vendorId and prescriptionId may be null when omitted. The
	 * reply passes on the component's answer, so false means the doctor was not marked away.
	 */
	@POST
	@Path("/doctors/{doctorId}/mark-away")
	@ApiOperation(value = "Mark a doctor away for not accepting a notified prescription", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Whether the doctor was marked away.", response = BooleanResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response markAwayForMissedNotification(@PathParam("doctorId") final String doctorId,
			@QueryParam("vendorId") final String vendorId, @QueryParam("prescriptionId") final String prescriptionId) {
		final boolean markedAway = doctorComponent.markAwayForMissedNotification(doctorId, vendorId, prescriptionId);
		return Response.ok(new BooleanResponse(markedAway, null)).build();
	}

	/**
	 * Always replies true once the component returns; unlike mark-away, there is no result from
	 * the component to pass on.
	 */
	@POST
	@Path("/doctors/{doctorId}/mark-unavailable")
	@ApiOperation(value = "Mark a doctor unavailable and take them out of the pool", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Doctor marked unavailable.", response = BooleanResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response markDoctorUnavilable(@PathParam("doctorId") final String doctorId) {
		doctorComponent.markDoctorUnavilable(doctorId);
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	/**
	 * The component methods run asynchronously, so their own not-found errors never reach the caller: the
	 * prescription is looked up here first to answer 404.
	 */
	private void requirePrescription(final String prescriptionId) throws ResourceNotFoundException {
		// The message carries the id exactly as it was received, so a caller can see which
		// prescription was missing.
		if (!prescriptionRepository.existsById(prescriptionId)) {
			throw new ResourceNotFoundException("Prescription " + prescriptionId + " not found.");
		}
	}
}
