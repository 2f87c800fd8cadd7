/*
 * Serves the /v1/reports REST endpoints by turning JSON requests into calls on the report,
 * analytics, webhook and report-request components. Most handlers first pin the request to the
 * caller's vendor id inherited from UserContext, then delegate and wrap the result in a Response.
 * Spreadsheet exports take the Apache POI Workbook a component returns, write it into an in-memory
 * byte array and send it as an .xlsx attachment. The call audit export checks a per-vendor
 * permission flag and clamps its date range with validateCallAuditExportRequest before building.
 * The report-request endpoints create a stored request, dispatch it, and later list or download
 * requests scoped by vendor and a root flag.
 */
package com.cyralor.onerx.service.resource.v1;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.common.model.GenericResponseEntity;
import com.cyralor.onerx.model.notifications.WebhookHistoryDetails;
import com.cyralor.onerx.model.notifications.WebhookHistoryRequest;
import com.cyralor.onerx.model.report.DoctorPerformanceReportRequest;
import com.cyralor.onerx.model.report.DoctorPerformanceResponse;
import com.cyralor.onerx.model.report.DoctorQualityRequests;
import com.cyralor.onerx.model.report.DoctorQualityResponse;
import com.cyralor.onerx.model.report.PrescriptionCallAuditRatingReportRequest;
import com.cyralor.onerx.model.report.PrescriptionStatusReportEntity;
import com.cyralor.onerx.model.report.PrescriptionStatusReportRequest;
import com.cyralor.onerx.model.report.SFTPHistoryDetails;
import com.cyralor.onerx.model.report.SFTPHistoryRequest;
import com.cyralor.onerx.model.report.TranscriptionAuditReportRequest;
import com.cyralor.onerx.model.report.ZeroCallOrderRequest;
import com.cyralor.onerx.model.reporting.ReportDownloadResponse;
import com.cyralor.onerx.model.reporting.ReportRequestDetails;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.service.component.CommonUtilityComponent;
import com.cyralor.onerx.service.component.OnerxCacheManager;
import com.cyralor.onerx.service.component.UserContext;
import com.cyralor.onerx.service.component.WebhookComponent;
import com.cyralor.onerx.service.component.analytics.DoctorAnalyticsComponent;
import com.cyralor.onerx.service.component.report.ReportComponent;
import com.cyralor.onerx.service.component.report.ReportRequestComponent;
import com.cyralor.onerx.service.constant.ReportCode;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Endpoint Class for Report Service
 */
@Path("/v1/reports")
@Service
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(value = "Report Service", produces = MediaType.APPLICATION_JSON)
public class ReportService extends UserContext {

	private static final Logger log = LogManager.getLogger(ReportService.class);

	/**
	 * Collaborators are injected by bean name, so renaming a bean in the container configuration
	 * without updating the matching name here breaks wiring at startup.
	 */
	@Resource(name = "reportComponent")
	private ReportComponent reportComponent;

	@Resource(name = "doctorAnalyticsComponent")
	private DoctorAnalyticsComponent doctorAnalyticsComponent;

	@Resource(name = "webhookComponent")
	private WebhookComponent webhookComponent;

	@Resource(name = "1rxCacheManager")
	private OnerxCacheManager onerxCacheManager;

	@Resource(name = "commonUtilityComponent")
	private CommonUtilityComponent commonUtilityComponent;

	@Resource(name = "reportRequestComponent")
	private ReportRequestComponent reportRequestComponent;

	/**
	 * Upper bound in days for the Call Audit Gaps date range, used only by
	 * requestCallAuditGapsReport; it falls back to 92 when the property is not configured.
	 */
	@Value("${reporting.max.range.days:92}")
	private int reportingMaxRangeDays;

	@POST
	@Path("/prescription-status-count-report")
	@ApiOperation(value = "Get Prescription Status count Report", response = GenericResponseEntity.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Draft Prescription created successfully.", response = GenericResponseEntity.class),
			@ApiResponse(code = 400, message = "Invalid Patient inputs.", response = GenericResponseEntity.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = GenericResponseEntity.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = GenericResponseEntity.class), })
	public Response prescriptionDailyStatusCountReport(final PrescriptionStatusReportRequest request)
			throws UserInputException, SystemException, ForbiddenAccessException {
		// The request goes to the component as received, with no vendor id override, and the
		// resulting entity is wrapped in GenericResponseEntity with null as the second argument.
		PrescriptionStatusReportEntity prescriptionStatusReportEntity = reportComponent
				.prescriptionDailyStatusCountReport(request);
		return Response.ok(new GenericResponseEntity(prescriptionStatusReportEntity, null)).build();
	}

	@POST
	@Path("/search-webhooks")
	@ApiOperation(value = "Fetch Webhook History Details", notes = "Fetch Webhook History Details.", response = Response.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Successful fetched"),
			@ApiResponse(code = 400, message = "Bad request, e.g., invalid inputs"),
			@ApiResponse(code = 500, message = "Internal server error") })
	public Response getWebhookHistory(final WebhookHistoryRequest filter)
			throws UserInputException, com.cyralor.onerx.common.exception.model.SystemException {
		// The paged DataTableResponse is returned as the body directly, without the
		// GenericResponseEntity wrapper used by the status count report.
		DataTableResponse<List<WebhookHistoryDetails>> data = webhookComponent.getWebhookHistory(filter);
		return Response.ok(data).build();
	}

	@POST
	@Path("/search-sftp")
	@ApiOperation(value = "Fetch SFTP History Details", notes = "Fetch SFTP History Details.", response = Response.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Successful fetched"),
			@ApiResponse(code = 400, message = "Bad request, e.g., invalid inputs"),
			@ApiResponse(code = 500, message = "Internal server error") })
	public Response getSftpHistory(final SFTPHistoryRequest filter)
			throws UserInputException, com.cyralor.onerx.common.exception.model.SystemException{
		
		// Same shape as the webhook search: the filter goes to the component as received and the
		// paged result becomes the body.
		DataTableResponse<List<SFTPHistoryDetails>> data = reportComponent.getSftpHistory(filter);
		return Response.ok(data).build();
	}

	@POST
	@Path("/doctor-performance")
	@ApiOperation(value = "Fetch Doctor Performance Report", notes = "Fetch Doctor Performance Report", response = Response.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Successful fetched"),
			@ApiResponse(code = 400, message = "Bad request, e.g., invalid inputs"),
			@ApiResponse(code = 500, message = "Internal server error") })
	public Response getDoctorPerformanceReport(final DoctorPerformanceReportRequest request)throws com.cyralor.onerx.common.exception.model.SystemException  {
		// A caller with a non-blank vendor id other than "ROOT" always has the body's vendorId
		// overwritten with their own, so the client cannot pick another vendor. A "ROOT" or blank
		// caller keeps whatever vendorId the client sent. The blank check also covers null, since
		// "ROOT".equals(null) is false.
		if (!"ROOT".equals(getVendorId())&& StringUtils.isNotBlank(getVendorId())){
			request.setVendorId(getVendorId());
		}
		DoctorPerformanceResponse response = doctorAnalyticsComponent.getAllDoctorPerformanceDetails(request);
		return Response.ok(response).build();
	}

	@POST
	@Path("/doctor-performance/export")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
	@ApiOperation(value = "Export Doctor Performance", response = Response.class)
	@ApiResponses(value = {
			@ApiResponse(code = 202, message = "Doctor Performance fetched successfully.", response = Response.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = Response.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = Response.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = Response.class), })
	public Response exportDoctorPerformance(final DoctorPerformanceReportRequest request) throws UserInputException,
			com.cyralor.onerx.common.exception.model.SystemException, ForbiddenAccessException, javax.transaction.SystemException,
			IOException {
		if (!"ROOT".equals(getVendorId())&& StringUtils.isNotBlank(getVendorId())){
			request.setVendorId(getVendorId());
		}
		// The vendor override above must run before this call so the workbook only holds rows for
		// the caller's vendor.
		Workbook workbook = doctorAnalyticsComponent.exportDoctorPerformance(request);

		// Write to output stream
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole spreadsheet is serialised into memory before the response is built, so file
		// size is bounded by heap rather than streamed.
		workbook.write(out);

		// Return Excel as HTTP Response
		byte[] excelData = out.toByteArray();
		// The attachment disposition makes clients save the bytes under the fixed file name
		// instead of rendering them.
		return Response.ok(excelData)
				.header("Content-Disposition", "attachment; filename=\"doctor_performance_report.xlsx\"").build();
	}
	@POST
	@Path("/prescriptions/call-audit-rating/export")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
	@ApiOperation(value = "Export Prescription Call Audit Rating", response = Response.class)
	@ApiResponses(value = {
			@ApiResponse(code = 202, message = " Prescription Call Audit Rating fetched successfully.", response = Response.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = Response.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = Response.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = Response.class), })
	public Response exportPrescriptionCallAuditRating(final PrescriptionCallAuditRatingReportRequest request)
			throws UserInputException, com.cyralor.onerx.common.exception.model.SystemException, ForbiddenAccessException,
			javax.transaction.SystemException, IOException {
		// The vendor override runs before the permission lookup, so a vendor user is checked
		// against their own vendor's property and cannot borrow another vendor's setting.
		if (!"ROOT".equals(getVendorId()) && StringUtils.isNotBlank(getVendorId())) {
			request.setVendorId(getVendorId());
		}
		log.info("Call Audit export requested by : {} with parameters: {}", getUserId(), request);
		// When the vendor has no value for this property the default of true allows the export.
		// Only an explicit false blocks it.
		boolean isExportAllowed = commonUtilityComponent.getVendorBooleanPropertyOrDefault(request.getVendorId(),
				"@_@prescription.audit.export.allowed", true);
		if (!isExportAllowed) {
			log.info("Call Audit Export Not Allowed for: {}, VendorId:{}", getUserId(), request.getVendorId());
			// Rejection happens before any date validation or data query, so a blocked vendor's
			// request is never mutated or built.
			throw new ForbiddenAccessException("Call Audit Export not Allowed. Please contact Admin.");
		}
		// This mutates the request in place, so the component below always receives both creation
		// dates set and a span no longer than the vendor's limit.
		validateCallAuditExportRequest(request);
		// The elapsed time covers both building the workbook and writing it to the buffer.
		long startTime = System.currentTimeMillis();
		Workbook workbook = reportComponent.exportPrescriptionCallAuditRating(request);

		// Write to output stream
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		workbook.write(out);
		log.info("Time taken for Call AuditExport: {} ms", (System.currentTimeMillis() - startTime));
		// Return Excel as HTTP Response
		byte[] excelData = out.toByteArray();
		return Response.ok(excelData)
				.header("Content-Disposition", "attachment; filename=\"order_call_rating_Audit.xlsx\"").build();
	}
	/**
	 * Normalises the creation date window on the request to the "dd-MMM-yyyy, HH:mm" format and
	 * caps its length at the vendor's max.order.audit.export.days value, defaulting to 7. A
	 * missing bound is derived from the other one or from the current time. The end bound is kept
	 * and the start is moved when the range is too long.
	 */
	void validateCallAuditExportRequest(final PrescriptionCallAuditRatingReportRequest request) throws UserInputException{
		
		int maxDaysAllowed = commonUtilityComponent.getVendorIntegerPropertyOrDefault(
				request.getVendorId(), "@_@max.order.audit.export.days", 7);
		// With neither date given, the window becomes the last maxDaysAllowed days ending now.
		// Both fields are then set, so the next check always takes its first branch.
		if (StringUtils.isBlank(request.getCreationDateAfter())
				&& StringUtils.isBlank(request.getCreationDateBefore())) {
			request.setCreationDateBefore(DateTimeUtility.formattedStringFromDate(new Date(), "dd-MMM-yyyy, HH:mm"));
			Date startDate = DateTimeUtility.addDaysToDate(new Date(), -1 * maxDaysAllowed);
			request.setCreationDateAfter(DateTimeUtility.formattedStringFromDate(startDate, "dd-MMM-yyyy, HH:mm"));
		}
		if(StringUtils.isNotBlank(request.getCreationDateAfter())
				&& StringUtils.isNotBlank(request.getCreationDateBefore())) {
			Date dateAfter = DateTimeUtility.dateFromDateString(request.getCreationDateAfter(), "dd-MMM-yyyy, HH:mm");
			Date dateBefore = DateTimeUtility.dateFromDateString(request.getCreationDateBefore(), "dd-MMM-yyyy, HH:mm");
			// A start later than the end is rejected outright rather than swapped.
			if(dateAfter.after(dateBefore))
				throw new UserInputException("End Date can not be less than Start Date");
			// When the span exceeds the limit the end is kept and the start is pulled forward.
			// With a limit of 7, 01-Jan 10:00 to 20-Jan 10:00 becomes 13-Jan 10:00 to 20-Jan
			// 10:00.
			if(Math.abs(DateTimeUtility.getDaysDifferenceFromMS(dateBefore.getTime(), dateAfter.getTime()))>maxDaysAllowed) {
				Date newDateAfter = DateTimeUtility.addDaysToDate(dateBefore, -1 * maxDaysAllowed);
				request.setCreationDateAfter(DateTimeUtility.formattedStringFromDate(newDateAfter, "dd-MMM-yyyy, HH:mm"));
			}
		}else if(StringUtils.isBlank(request.getCreationDateAfter())) {
			// Only the end was supplied, so the start is set to maxDaysAllowed days before it.
			Date dateBefore = DateTimeUtility.dateFromDateString(request.getCreationDateBefore(), "dd-MMM-yyyy, HH:mm");
			Date newDateAfter = DateTimeUtility.addDaysToDate(dateBefore, -1 * maxDaysAllowed);
			request.setCreationDateAfter(DateTimeUtility.formattedStringFromDate(newDateAfter, "dd-MMM-yyyy, HH:mm"));
			
		}else {
			// Only the start was supplied, so the end is set to maxDaysAllowed days after it. This
			// can place the end after the current time.
			Date dateAfter = DateTimeUtility.dateFromDateString(request.getCreationDateAfter(), "dd-MMM-yyyy, HH:mm");
			Date newDateBefore = DateTimeUtility.addDaysToDate(dateAfter, maxDaysAllowed);
			request.setCreationDateBefore(DateTimeUtility.formattedStringFromDate(newDateBefore, "dd-MMM-yyyy, HH:mm"));
		}
	}

	@POST
	@Path("/orders/zero-call")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
	@ApiOperation(value = "Export Zero Call Orders", response = Response.class)
	@ApiResponses(value = {
			@ApiResponse(code = 202, message = " Zero Call Orders fetched successfully.", response = Response.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = Response.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = Response.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = Response.class), })
	public Response exportZeroCallOrders(final ZeroCallOrderRequest request)
			throws UserInputException, com.cyralor.onerx.common.exception.model.SystemException,
			ForbiddenAccessException, IOException {
		if (!"ROOT".equals(getVendorId()) && StringUtils.isNotBlank(getVendorId())) {
			request.setVendorId(getVendorId());
		}
		// Unlike the call audit export, there is no permission flag or date clamping here, so any
		// range rules are left to the component.
		Workbook workbook = reportComponent.exportZeroCallOrders(request);

		// Write to output stream
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		workbook.write(out);

		// Return Excel as HTTP Response
		byte[] excelData = out.toByteArray();
		return Response.ok(excelData)
				.header("Content-Disposition", "attachment; filename=\"zero_call_orders_report.xlsx\"").build();
	}

	@GET
	@Path("/doctors/{doctorId}")
	@ApiOperation(value = "Fetch Doctor All time Report", notes = "Fetch Doctor All time Report", response = Response.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Successful fetched"),
			@ApiResponse(code = 400, message = "Bad request, e.g., invalid inputs"),
			@ApiResponse(code = 500, message = "Internal server error") })
	public Response getDoctorAllTimeReport(@PathParam("doctorId") final String doctorId) throws SystemException, UserInputException, ForbiddenAccessException {
		// The request is built fresh from the path, so the only inputs are the caller's vendor id
		// under the usual "ROOT" rule and the path doctor id.
		DoctorQualityRequests request= new DoctorQualityRequests();
		if (!"ROOT".equals(getVendorId())&& StringUtils.isNotBlank(getVendorId())){
			request.setVendorId(getVendorId());
		}
		request.setDoctorId(doctorId);
		DoctorQualityResponse response = reportComponent.getDoctorAllTimeReport(request);
		return Response.ok(response).build();
	}

	@POST
	@Path("/summary/doctors")
	@ApiOperation(value = "Fetch Doctors All time Report", notes = "Fetch Doctors All time Report", response = Response.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Successful fetched"),
			@ApiResponse(code = 400, message = "Bad request, e.g., invalid inputs"),
			@ApiResponse(code = 500, message = "Internal server error") })
	public Response getAllDoctorSummaryReport(final DoctorQualityRequests request) {
		if (!"ROOT".equals(getVendorId()) && StringUtils.isNotBlank(getVendorId())) {
			request.setVendorId(getVendorId());
		}
		// When the caller context carries a doctor id, it replaces any doctorId in the body, so a
		// doctor caller only receives their own summary row set.
		if (StringUtils.isNotBlank(getDoctorId())) {
			request.setDoctorId(getDoctorId());
		}
		DataTableResponse<List<DoctorQualityResponse>> response = reportComponent
				.getAllDoctorSummaryReport(request);
		return Response.ok(response).build();
	}

	// Report request endpoints: submit, list and download. Builds run in the
	// report Lambda; the API only submits and serves downloads.

	@POST
	@Path("/call-audit-gaps/requests")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Queue a Call Audit Gaps report; the report Lambda builds it from S3", response = ReportRequestDetails.class)
	public Response requestCallAuditGapsReport(final TranscriptionAuditReportRequest request)
			throws UserInputException, SystemException, ForbiddenAccessException {
		// The vendor override comes first so that the permission flag, the range normalisation and
		// the stored request all use the caller's vendor.
		if (!"ROOT".equals(getVendorId()) && StringUtils.isNotBlank(getVendorId())) {
			request.setVendorId(getVendorId());
		}
		// This uses the same vendor property and default of true as the call audit export, so one
		// switch enables or blocks both endpoints.
		boolean isExportAllowed = commonUtilityComponent.getVendorBooleanPropertyOrDefault(request.getVendorId(),
				"@_@prescription.audit.export.allowed", true);
		if (!isExportAllowed) {
			throw new ForbiddenAccessException("Call Audit Gaps export not allowed. Please contact Admin.");
		}
		// The component adjusts the audit dates on the request against reportingMaxRangeDays. Both
		// the summary text and the stored request below read the adjusted values, so this must run
		// before them.
		reportComponent.normaliseTranscriptionAuditDateRange(request, reportingMaxRangeDays);
		// Human-readable label for the stored request. A blank doctor or vendor shows as "all",
		// for example "<after> to <before> | doctor: all | client: all".
		String subDetails = request.getAuditDateAfter() + " to " + request.getAuditDateBefore()
				+ " | doctor: " + StringUtils.defaultIfBlank(request.getDoctorId(), "all")
				+ " | client: " + StringUtils.defaultIfBlank(request.getVendorId(), "all");
		// The request record is created before dispatch, because dispatch needs the new record's
		// id.
		ReportRequestDetails created = reportRequestComponent.create(ReportCode.CALL_AUDIT_DOCTOR_GAPS,
				request.getVendorId(), getUserId(), request, subDetails);
		// The response is 202 Accepted with whatever dispatch returns. The report itself is built
		// elsewhere, and the client later polls the list endpoint and downloads the result.
		return Response.accepted(reportRequestComponent.dispatch(created.getId(), request)).build();
	}

	@GET
	@Path("/requests")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "List report requests visible to the caller", response = List.class)
	public Response listReportRequests(@QueryParam("code") final String code) throws UserInputException {
		// A blank or missing code defaults to CALL_AUDIT_DOCTOR_GAPS. Any other value must match
		// an enum constant name exactly, since valueOf is case-sensitive.
		ReportCode reportCode;
		try {
			reportCode = ReportCode.valueOf(StringUtils.defaultIfBlank(code, ReportCode.CALL_AUDIT_DOCTOR_GAPS.name()));
		} catch (IllegalArgumentException e) {
			// valueOf throws IllegalArgumentException for an unknown name, which is turned into a
			// client input error instead of a server error.
			throw new UserInputException("Unknown report code " + code);
		}
		// The component decides visibility from the caller's vendor id and the root flag it
		// computes for that id, so no vendor override from a request body applies here.
		return Response.ok(reportRequestComponent.list(reportCode, getVendorId(),
				reportRequestComponent.isRoot(getVendorId()))).build();
	}

	@GET
	@Path("/requests/{id}/download")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Short-lived pre-signed download URL for a completed report", response = ReportDownloadResponse.class)
	public Response downloadReportRequest(@PathParam("id") final String id)
			throws ResourceNotFoundException, ForbiddenAccessException, UserInputException {
		// Ownership of the request id is checked by the component using the caller's vendor id and
		// root flag. Its result is returned as JSON, and its declared exceptions cover missing or
		// foreign requests.
		return Response.ok(reportRequestComponent.download(id, getVendorId(),
				reportRequestComponent.isRoot(getVendorId()))).build();
	}

}
