/*
 * Receives call-status callbacks from three calling partners and sends them all through process,
 * each with its partner constant and the id from its path. process rejects a payload without a
 * status. It then fills the prescription id and partner into the CallAudit only where the body
 * left them blank, logs the call and hands that same object to
 * PrescriptionComponent.processCallWebhookMessage. Every accepted callback answers 200 with a
 * BooleanResponse of true. The three endpoints differ only in path and partner constant.
 */
package com.cyralor.onerx.service.resource.v1;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.common.model.ApiResponseStatus;
import com.cyralor.onerx.model.BooleanResponse;
import com.cyralor.onerx.model.call.CallAudit;
import com.cyralor.onerx.service.component.PrescriptionComponent;
import com.cyralor.onerx.service.constant.OnerxConstants;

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

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Call-status callbacks of the calling partners (open path /v1/webhooks/). Each posts the CallAudit of a call it
 * placed for a prescription; the id in the path is the prescription id the call was placed with (MSG91's callback
 * URL, Knowlarity's transaction_id, Voitekk's transactionId).
 */
@Path("/v1/webhooks")
@Service
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(value = "Webhook Service", produces = MediaType.APPLICATION_JSON)
public class WebhookService {

	private static final Logger log = LogManager.getLogger(WebhookService.class);

	/**
	 * Injected by bean name. Every callback goes through this one component, and the class holds
	 * no other state besides the logger.
	 */
	@Resource(name = "prescriptionComponent")
	private PrescriptionComponent prescriptionComponent;

	@POST
	@Path("/msg91/{prescriptionId}")
	@ApiOperation(value = "MSG91 call status callback", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Call status accepted.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid payload.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response msg91CallStatus(@PathParam("prescriptionId") final String prescriptionId, final CallAudit callAudit)
			throws UserInputException, ForbiddenAccessException {
		// The path segment becomes the fallback prescription id; the body's own id, when present,
		// takes precedence in process.
		return process(OnerxConstants.MSG91, prescriptionId, callAudit);
	}

	@POST
	@Path("/knowlarity/{transactionId}")
	@ApiOperation(value = "Knowlarity call status callback", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Call status accepted.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid payload.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response knowlarityCallStatus(@PathParam("transactionId") final String transactionId,
			final CallAudit callAudit) throws UserInputException, ForbiddenAccessException {
		// The transaction id in the path is used as the prescription id, just as in the other two
		// endpoints.
		return process(OnerxConstants.KNOWLARITY, transactionId, callAudit);
	}

	@POST
	@Path("/voitekk/{transactionId}")
	@ApiOperation(value = "Voitekk call status callback", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Call status accepted.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid payload.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response voitekkCallStatus(@PathParam("transactionId") final String transactionId,
			final CallAudit callAudit) throws UserInputException, ForbiddenAccessException {
		return process(OnerxConstants.VOITEKK, transactionId, callAudit);
	}

	/**
	 * Fills what the path tells (prescription, partner) when the body leaves it out and hands the call on; the
	 * component works on it asynchronously, so the partner gets its answer at once.
	 */
	private Response process(final String callingPartner, final String prescriptionId, final CallAudit callAudit)
			throws UserInputException, ForbiddenAccessException {
		// The component reads the status without a null check.
		if (callAudit == null || StringUtils.isBlank(callAudit.getStatus())) {
			// Nothing is filled in, logged or handed on for a missing body or a blank status; a
			// status of only spaces counts as blank.
			throw new UserInputException("Call status payload without a status");
		}
		if (StringUtils.isBlank(callAudit.getPrescriptionId())) {
			// Only a blank body value is replaced. A body carrying prescription id "P7" posted to
			// a path with "P9" keeps "P7", while "" or "  " becomes "P9".
			callAudit.setPrescriptionId(prescriptionId);
		}
		if (StringUtils.isBlank(callAudit.getCallingPartner())) {
			// The partner follows the same rule: a partner name already in the body is kept even
			// when it differs from this endpoint's constant.
			callAudit.setCallingPartner(callingPartner);
		}
		// The log shows the path id and the endpoint's partner, which can differ from the values
		// the audit carries when the body supplied its own.
		log.info("Call status {} from {} for prescription {} (call {})", callAudit.getStatus(), callingPartner,
				prescriptionId, callAudit.getId());
		// The component receives the audit with the filled-in fields. The changes are made on the
		// request's own object, not on a copy.
		prescriptionComponent.processCallWebhookMessage(callAudit);
		// The answer is always true with a null second field; it reflects only that the payload
		// passed the status check.
		return Response.ok(new BooleanResponse(true, null)).build();
	}
}
