/*
 * Exposes three JSON endpoints under /v1/notifications that do no work of their own. Each one
 * checks its input at most, hands the call to the injected NotificationComponent and wraps what
 * comes back in an HTTP 200 response. The component is the only shared state and decides whose
 * notifications are involved. The resource keeps nothing between requests, so the endpoints can be
 * called in any order. Exceptions thrown by the component pass out of these methods unchanged.
 */
package com.cyralor.onerx.service.resource.v1;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.common.model.ApiResponseStatus;
import com.cyralor.onerx.common.model.GenericResponseEntity;
import com.cyralor.onerx.model.BooleanResponse;
import com.cyralor.onerx.model.notifications.NotificationDetails;
import com.cyralor.onerx.model.notifications.SearchNotificationRequest;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.service.component.NotificationComponent;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Service;

/** The caller's notifications: the list the notifications page shows, the count of new ones, and clearing them. */
@Path("/v1/notifications")
@Service
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(value = "Notification Service", produces = MediaType.APPLICATION_JSON)
public class NotificationService {

	/**
	 * Injected by bean name rather than by type, so the name here must match the component's
	 * registered bean or every endpoint below loses its delegate.
	 */
	@Resource(name = "notificationComponent")
	private NotificationComponent notificationComponent;

	/**
	 * A POST rather than a GET, so the search criteria travel in the JSON body instead of the
	 * query string.
	 */
	@POST
	@Path("/search")
	@ApiOperation(value = "Search notifications", response = DataTableResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Notifications searched successfully.", response = DataTableResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response search(final SearchNotificationRequest searchNotificationRequest)
			throws UserInputException, ForbiddenAccessException {
		// An absent or empty body can reach this method as null, and rejecting it here keeps the
		// component from ever receiving a null request.
		if (searchNotificationRequest == null) {
			throw new UserInputException("Empty or null search payload");
		}
		// The page comes back already shaped as a DataTableResponse, so it is sent as is rather
		// than wrapped in GenericResponseEntity like the other two endpoints.
		final DataTableResponse<List<NotificationDetails>> notifications =
				notificationComponent.search(searchNotificationRequest);
		return Response.ok(notifications).build();
	}

	/**
	 * Takes no parameters, so which caller's notifications are counted is settled inside the
	 * component, not by anything in the request.
	 */
	@GET
	@Path("/new-count")
	@ApiOperation(value = "Count of the caller's new notifications", response = GenericResponseEntity.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Count fetched successfully.", response = GenericResponseEntity.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response getNewNotificationCount() throws ForbiddenAccessException {
		final int count = notificationComponent.getNewNotificationCount();
		// The int is boxed into the entity with a null second argument, and a count of zero is
		// still a normal 200 answer.
		return Response.ok(new GenericResponseEntity<>(count, null)).build();
	}

	/**
	 * prescriptionId is an optional query parameter; when it is omitted JAX-RS injects null, which
	 * the operation description documents as clearing all of the caller's notifications.
	 */
	@PUT
	@Path("/clear")
	@ApiOperation(value = "Clear the caller's notifications of a prescription, or all of them without one",
			response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Notifications cleared.", response = BooleanResponse.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response clearNotification(@QueryParam("prescriptionId") final String prescriptionId)
			throws ForbiddenAccessException {
		notificationComponent.clearNotification(prescriptionId);
		// Always answers true once the component returns, because a failure can only surface as a
		// thrown exception, never as a false flag.
		return Response.ok(new BooleanResponse(true, null)).build();
	}
}
