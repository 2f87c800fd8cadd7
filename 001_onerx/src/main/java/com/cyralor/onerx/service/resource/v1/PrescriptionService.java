/*
 * Exposes prescription operations as JSON REST endpoints under /v1/prescriptions: lookups, search
 * and Excel export, approved and draft saves, status changes, PDF and JPEG rendering, call and
 * recording access, and admin cancel and activate. Endpoints hand the work to
 * PrescriptionComponent, passing the caller's vendor, doctor or user ids read through the
 * inherited UserContext. Search and export share validateSearchFilter, which must run before the
 * component search because it rewrites the request in place: it pins it to the caller's vendor,
 * creator or doctor by role, maps chemist vendors to a pharmacy id, and for exports bounds the
 * date window. Search results are then post-processed here before they are returned.
 */
package com.cyralor.onerx.service.resource.v1;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.common.model.ApiResponseStatus;
import com.cyralor.onerx.model.BooleanResponse;
import com.cyralor.onerx.model.DateRangeFilter;
import com.cyralor.onerx.model.OneTime;
import com.cyralor.onerx.model.StringResponse;
import com.cyralor.onerx.model.call.CallAudit;
import com.cyralor.onerx.model.call.CallAuditListResponse;
import com.cyralor.onerx.model.call.VideoListResponse;
import com.cyralor.onerx.model.call.VideoRecordingItem;
import com.cyralor.onerx.model.order.PrescriptionCallRating;
import com.cyralor.onerx.model.order.ReopenOrderRequest;
import com.cyralor.onerx.model.prescription.CancelRxRequest;
import com.cyralor.onerx.model.prescription.CreatePrescriptionRequest;
import com.cyralor.onerx.model.prescription.InitiateCallResponse;
import com.cyralor.onerx.model.prescription.InitiateCallResponseEntity;
import com.cyralor.onerx.model.prescription.PrescriptionAuditDetails;
import com.cyralor.onerx.model.prescription.PrescriptionDetails;
import com.cyralor.onerx.model.prescription.PrescriptionMedicineDetails;
import com.cyralor.onerx.model.prescription.PrescriptionPatientBasicDetails;
import com.cyralor.onerx.model.prescription.PrescriptionSearchResponseEntity;
import com.cyralor.onerx.model.prescription.ReassignPrescriptionRequest;
import com.cyralor.onerx.model.prescription.UpdatePrescriptionStatusRequest;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.model.search.DataTableSearchRequest;
import com.cyralor.onerx.model.search.SearchPrescriptionRequest;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.service.chemist.component.ChemistComponent;
import com.cyralor.onerx.service.chemist.entity.ChemistEntity;
import com.cyralor.onerx.service.component.AssignmentComponent;
import com.cyralor.onerx.service.component.CommonUtilityComponent;
import com.cyralor.onerx.service.component.OnerxCacheManager;
import com.cyralor.onerx.service.component.PrescriptionComponent;
import com.cyralor.onerx.service.component.UserContext;
import com.cyralor.onerx.service.constant.OnetimeEnum;
import com.cyralor.onerx.service.fitness.component.FitnessLookupComponent;
import com.cyralor.onerx.service.pojo.SipCallStatusRequest;
import com.cyralor.onerx.service.util.JpegCombiner;
import com.cyralor.onerx.service.util.ObjectToExcelConverter;
import com.cyralor.onerx.service.util.OneRxUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;

@Path("/v1/prescriptions")
@Service
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
@Api(value = "Prescription Service", produces = MediaType.APPLICATION_JSON)
public class PrescriptionService extends UserContext {

	private static final Logger log = LogManager.getLogger(PrescriptionService.class);

	@Resource(name = "fitnessLookupComponent")
	private FitnessLookupComponent fitnessLookupComponent;

	@Resource(name = "prescriptionComponent")
	private PrescriptionComponent prescriptionComponent;

	@Resource(name = "chemistComponent")
	private ChemistComponent chemistComponent;

	// Injected from the bean named "1rxCacheManager"; supplies vendor details for search and the
	// onetime page size for export.
	@Resource(name = "1rxCacheManager")
	private OnerxCacheManager onerxCacheManager;

	@Resource(name = "assignmentComponent")
	private AssignmentComponent assignmentComponent;

	@Resource(name = "commonUtilityComponent")
	private CommonUtilityComponent commonUtilityComponent;

	// Returns one prescription as loaded by the component; no caller vendor or doctor id is
	// passed, so any access rule lives in the component.
	@GET
	@Path("/{prescriptionId}")
	@ApiOperation(value = "Get Prescription Details", response = PrescriptionDetails.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Prescription fetched successfully.", response = PrescriptionDetails.class),
			@ApiResponse(code = 400, message = "Invalid Patient inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response getPrescriptionDetails(@PathParam("prescriptionId") final String prescriptionId)
			throws UserInputException, SystemException, ForbiddenAccessException {

		PrescriptionDetails prescription = prescriptionComponent.getPrescriptionDetails(prescriptionId);

		return Response.ok(prescription).build();
	}

	// Returns the fuller audit view (prescription with audit and call details) for one
	// prescription, straight from the component.
	@GET
	@Path("/{prescriptionId}/audit-details")
	@ApiOperation(value = "Get Full Prescription Details along with audit and call details", response = PrescriptionDetails.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Prescription fetched successfully.", response = PrescriptionDetails.class),
			@ApiResponse(code = 400, message = "Invalid Patient inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response getPrescriptionAuditDetails(@PathParam("prescriptionId") final String prescriptionId)
			throws UserInputException, SystemException, ForbiddenAccessException {

		PrescriptionAuditDetails order = prescriptionComponent.getPrescriptionAuditDetails(prescriptionId);

		return Response.ok(order).build();
	}

	// Pages a patient's earlier prescriptions, narrowed to the calling doctor's id; the
	// DataTableSearchRequest body carries the paging and sort settings.
	@POST
	@Path("/{patientId}/search")
	@ApiOperation(value = "Get previous Prescription List", response = PrescriptionDetails.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Prescription fetched successfully.", response = PrescriptionDetails.class),
			@ApiResponse(code = 400, message = "Invalid Patient inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response getPreviousPrescriptionList(@PathParam("patientId") final String patientId,
			final DataTableSearchRequest dataTableRequest) throws UserInputException, SystemException,
			ForbiddenAccessException {

		// The doctor id comes from the caller's context rather than the request, so a caller
		// cannot list another doctor's prescriptions through this path.
		DataTableResponse<List<PrescriptionDetails>> prescriptions = prescriptionComponent
				.getPreviousPrescriptionsForPatientAndDoctorId(patientId, getDoctorId(), dataTableRequest);

		return Response.ok(prescriptions).build();
	}

	// Runs a prescription search and then adjusts each row for the caller: preview hiding, contact
	// masking, hold-threshold flag and fitness assessment id.
	@POST
	@Path("/search")
	@ApiOperation(value = "Search Prescriptions", response = DataTableResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Prescription searched successfully.", response = DataTableResponse.class),
			@ApiResponse(code = 400, message = "Invalid Patient inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response search(final SearchPrescriptionRequest searchPrescriptionRequest)
			throws UserInputException, SystemException, ForbiddenAccessException {

		// Must run before the search, since it rewrites the request's vendor, creator, doctor and
		// pharmacy filters and throws on a null body or a vendor mismatch.
		validateSearchFilter(searchPrescriptionRequest);

		DataTableResponse<List<PrescriptionSearchResponseEntity>> prescriptions = prescriptionComponent
				.search(searchPrescriptionRequest);

		// Read for the caller's own vendor, not the searched vendor; defaults to false, so
		// contacts stay masked unless the vendor opts in.
		boolean isViewPIIEnabled = commonUtilityComponent.getVendorBooleanPropertyOrDefault(getVendorId(),
				"@_@view.pii.cancelled.search.allowed", false);

		// Vendor details are loaded only for a concrete vendor id, not blank and not "ROOT"; the
		// id here is the one left by validation, which may be "onerx-ffc" after a chemist rewrite.
		VendorDetails vendorDetails = null;
		if (StringUtils.isNotBlank(searchPrescriptionRequest.getVendorId())
				&& !StringUtils.equals(searchPrescriptionRequest.getVendorId(), "ROOT")) {
			vendorDetails = onerxCacheManager.getVendor(searchPrescriptionRequest.getVendorId());
		}

		// Each row triggers its own fitness lookup, so the work here grows with the page size.
		for (PrescriptionSearchResponseEntity prx : prescriptions.getData()) {

			// Callers with role id "4" get every row flagged to hide the preview.
			if (getRoleId().equals("4")) {
				prx.setHidePreview(true);
			}
			// Contacts stay unmasked only when both the row's status is exactly "Canceled" and the
			// vendor flag is on; for example a "Canceled" row with the flag off, or an "Approved"
			// row with it on, is masked.
			if (!"Canceled".equals(prx.getStatus()) || !isViewPIIEnabled) {
				prx.setMobile(OneRxUtil.maskPhoneNumber(prx.getMobile()));
				prx.setEmail(OneRxUtil.maskEmail(prx.getEmail()));
			}
			// True only when vendor details were loaded and their hold count threshold equals the
			// row's hold count; Objects.equals also treats two nulls as equal, so a vendor with no
			// threshold matches a row with no hold count.
			prx.setMaxThresholdReached(
					vendorDetails != null && Objects.equals(vendorDetails.getHoldCountThreshold(),
							prx.getHoldCount()));

			// Left unset when no fitness assessment exists for the prescription.
			fitnessLookupComponent.findByPrescriptionId(prx.getId())
					.ifPresent(assessment -> prx.setFitnessAssessmentId(assessment.getId()));
		}

		return Response.ok(prescriptions).build();
	}

	// Streams all matching search rows into one Excel sheet, fetching them page by page and
	// masking phone and email on every row, whatever the status.
	@POST
	@Path("/export-search-as-excel")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
	public Response exportAsExcel(final SearchPrescriptionRequest searchPrescriptionRequest)
			throws UserInputException, SystemException, ForbiddenAccessException, IOException {

		// The export flag is set before validation because validateSearchFilter only clamps the
		// date window when it is true.
		searchPrescriptionRequest.setExport(true);
		validateSearchFilter(searchPrescriptionRequest);
		// This runs after validation and fills in the caller's vendor only when none is set, so a
		// root caller's requested vendor and a chemist's "onerx-ffc" rewrite are kept.
		if (StringUtils.isBlank(searchPrescriptionRequest.getVendorId())) {
			searchPrescriptionRequest.setVendorId(getVendorId());
		}

		// The payload is logged after validation, so it shows the rewritten filters actually used.
		log.info("Prescription Export Requested by: {}, VendorId:{}, payload {}", getUserId(), getVendorId(),
				searchPrescriptionRequest);

		// Defaults to true, so export is open unless the vendor property turns it off.
		boolean isExportAllowed = commonUtilityComponent.getVendorBooleanPropertyOrDefault(getVendorId(),
				"@_@prescription.export.allowed", true);

		// Fallback page size used when no RX_EXPORT_PAGE_SIZE onetime is configured.
		int limit = 5000;

		// Only the first onetime value is used; Integer.parseInt throws NumberFormatException on a
		// non-numeric value, and since this runs before the try it is not turned into a
		// SystemException.
		List<OneTime> list = onerxCacheManager.getOnetimes(OnetimeEnum.RX_EXPORT_PAGE_SIZE.getName()).getOnetimes();

		if (CollectionUtils.isNotEmpty(list)) {
			limit = Integer.parseInt(list.get(0).getValue());
		}

		// Checked before any workbook is built, so a forbidden caller causes no search calls.
		if (!isExportAllowed) {

			log.info("Prescription Export Not Allowed for: {}, VendorId:{}", getUserId(), getVendorId());
			throw new ForbiddenAccessException("Prescription Export not Allowed. Please contact Admin.");
		}

		// Any exception inside this block, including search failures, is logged and replaced by a
		// generic SystemException.
		try {
			Workbook workbook = new XSSFWorkbook();
			Sheet sheet = workbook.createSheet("Prescriptions");

			// The same field list drives both the header and every data row, keeping columns
			// aligned.
			List<String> columns = ObjectToExcelConverter.setupFieldsForClass(PrescriptionSearchResponseEntity.class);
			ObjectToExcelConverter.addHeaderColumnsToSheet(sheet, columns);

			// Rows are written from index 1, after the header columns; offset advances by limit
			// each round.
			int offset = 0;
			int currentRow = 1;
			boolean hasMoreData;

			// Paging example with limit 5000: 12000 matches give pages of 5000, 5000 and 2000,
			// stopping after the short page; exactly 10000 matches needs a third call that returns
			// nothing.
			do {
				searchPrescriptionRequest.setLimit(limit);
				searchPrescriptionRequest.setOffset(offset);

				DataTableResponse<List<PrescriptionSearchResponseEntity>> searchData = prescriptionComponent
						.search(searchPrescriptionRequest);

				if (CollectionUtils.isNotEmpty(searchData.getData())) {

					for (PrescriptionSearchResponseEntity data : searchData.getData()) {
						// Export masks unconditionally, unlike search, which can reveal contacts
						// on cancelled rows.
						data.setMobile(OneRxUtil.maskPhoneNumber(data.getMobile()));
						data.setEmail(OneRxUtil.maskEmail(data.getEmail()));
						ObjectToExcelConverter.addDataToRow(sheet, columns, data, currentRow,
								PrescriptionSearchResponseEntity.class);
						currentRow++;
					}
				}

				offset += limit;
				// Continues only when the page came back full; a short or empty page ends the
				// loop.
				hasMoreData = !searchData.getData().isEmpty() && searchData.getData().size() == limit;

			} while (hasMoreData);

			// The whole workbook is built in memory and returned as a byte array, so memory use
			// grows with the number of exported rows.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			workbook.write(out);
			byte[] excelData = out.toByteArray();
			log.info("Prescription Export Requested completed for userId: {}, VendorId:{}", getUserId(), getVendorId());
			return Response.ok(excelData)
					.header("Content-Disposition", "attachment; filename=\"prescription_status_report.xlsx\"").build();

		} catch (Exception e) {
			// Logs the original exception before it is replaced, since the thrown SystemException
			// carries only a fixed message.
			log.error(e);
			throw new SystemException("Error while exporting prescriptions");
		}
	}

	// Normalises a search request in place for the caller: role-based pinning, vendor checks,
	// chemist mapping and, for exports, a bounded date window; callers must use the mutated
	// request afterwards.
	private void validateSearchFilter(final SearchPrescriptionRequest searchPrescriptionRequest)
			throws UserInputException, ForbiddenAccessException {

		// A null body is rejected here, which protects the later getters in both search and
		// export.
		if (searchPrescriptionRequest == null) {
			throw new UserInputException("Invalid payload");
		}
		
		// Role id "4" callers only see prescriptions whose creator is themselves, overriding any
		// createdBy sent in the request.
		if (getRoleId().equals("4")) {
			searchPrescriptionRequest.setCreatedBy(getUserId());
		}

		// Role id "3" callers are pinned to their own doctor id, overriding any doctorId sent in
		// the request.
		if (getRoleId().equals("3")) {
			searchPrescriptionRequest.setDoctorId(getDoctorId());
		}

		String loggedInVendor = getVendorId();
		String requestVendor = searchPrescriptionRequest.getVendorId();

		// Only the "ROOT" vendor may search across vendors; every other caller is forced onto its
		// own vendor below.
		boolean isRoot = "ROOT".equals(loggedInVendor);

		// A non-root caller naming a different vendor is refused; a blank vendor is allowed and
		// filled in next.
		if (!isRoot && StringUtils.isNotBlank(requestVendor) && !StringUtils.equals(requestVendor, loggedInVendor)) {
			throw new UserInputException("Vendor mismatch");
		}

		// Example: logged-in vendor "v1" with a blank request vendor becomes "v1"; the
		// multi-vendor list is dropped so it cannot widen a non-root search.
		if (!isRoot) {
			searchPrescriptionRequest.setVendorId(StringUtils.defaultIfBlank(requestVendor, loggedInVendor));
			searchPrescriptionRequest.setVendorIds(null);
		}

		// Applies to any vendor id starting with "chemist-", including one a root caller chose.
		if (StringUtils.isNotBlank(searchPrescriptionRequest.getVendorId())
				&& searchPrescriptionRequest.getVendorId().startsWith("chemist-")) {

			// When no chemist matches, the vendor id is left unchanged.
			Optional<ChemistEntity> chemists = chemistComponent.findByVendorId(searchPrescriptionRequest.getVendorId());
			if (chemists.isPresent()) {
				// A matched chemist's search is redirected to the "onerx-ffc" vendor, filtered
				// down to that chemist's pharmacy id.
				searchPrescriptionRequest.setVendorId("onerx-ffc");
				searchPrescriptionRequest.setPharmacyId(chemists.get().getId());
			}
		}

		DateRangeFilter dateRange = searchPrescriptionRequest.getDateRangeFilter();

		// isTrue treats a null flag as false, so plain searches skip all date clamping.
		if (BooleanUtils.isTrue(searchPrescriptionRequest.isExport())) {

			// A creation date takes priority: both range bounds are cleared, so the creation date
			// is the only date filter sent on.
			if (StringUtils.isNotBlank(searchPrescriptionRequest.getCreationDate())) {
				if (dateRange != null) {
					dateRange.setGte(null);
					dateRange.setLte(null);
				}
			} else {

				// Read once so every bound set below uses the same instant.
				long now = System.currentTimeMillis();

				// Looked up for the request's vendor after the rewrites above, defaulting to 14
				// days.
				int maxExportDaysAllowed = commonUtilityComponent.getVendorIntegerPropertyOrDefault(
						searchPrescriptionRequest.getVendorId(), "@_@max.prescription.export.days", 14);

				if (dateRange == null) {
					dateRange = new DateRangeFilter();
					dateRange.setLte(now);
					dateRange.setGte(now - (maxExportDaysAllowed * DateTimeUtility.MS_IN_ONE_DAY));
				}

				Long lte = dateRange.getLte();
				Long gte = dateRange.getGte();

				// Clamp the export window to the vendor's allowed number of days
				if (lte != null && gte != null) {
					// The day difference is compared as an absolute value, so bounds given in
					// either order are caught; only gte is moved, keeping lte. Example with 14
					// allowed days: a 30-day span becomes lte minus 14 days up to lte.
					if (Math
							.abs(
									DateTimeUtility
											.getDaysDifferenceFromMS(Long.valueOf(lte), Long.valueOf(gte)).longValue()) > maxExportDaysAllowed) {
						dateRange.setGte(lte - (maxExportDaysAllowed * DateTimeUtility.MS_IN_ONE_DAY));
					}
				} else if (lte == null && gte == null) {
					dateRange.setLte(now);
					dateRange.setGte(now - (7L * DateTimeUtility.MS_IN_ONE_DAY));

				} else if (gte == null) {
					dateRange.setGte(lte - (maxExportDaysAllowed * DateTimeUtility.MS_IN_ONE_DAY));
				} else {
					dateRange.setLte(gte + (maxExportDaysAllowed * DateTimeUtility.MS_IN_ONE_DAY));
				}

			}
		}
	}

	// Returns the latest prescription for the patient, narrowed to the calling doctor.
	@GET
	@Path("/{patientId}/last")
	@ApiOperation(value = "Get Last Prescription Details", response = PrescriptionDetails.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Prescription fetched successfully.", response = PrescriptionDetails.class),
			@ApiResponse(code = 400, message = "Invalid Patient inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response getLastPrescriptionDetails(@PathParam("patientId") final String patientId)
			throws UserInputException, SystemException, ForbiddenAccessException {

		PrescriptionDetails prescription = prescriptionComponent
				.getLastPrescriptionsForPatientAndDoctorId(patientId, getDoctorId());

		return Response.ok(prescription).build();
	}

	// Saves an approved prescription, sends it on through the component, then releases the doctor
	// assigned to it.
	@POST
	@Path("/save-and-sync")
	@ApiOperation(value = "Save and Send Prescription Details to vendor", response = PrescriptionDetails.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Prescription saved successfully.", response = PrescriptionDetails.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "Access Forbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response saveAndSendPrescriptionDetails(final CreatePrescriptionRequest prescriptionRequest)
			throws UserInputException, SystemException, ForbiddenAccessException {

		// Status is forced to "Approved" before validation, so whatever status the client sent is
		// ignored.
		prescriptionRequest.setStatus("Approved");

		// Runs before the save, so a failed check stores nothing.
		prescriptionComponent.validateRxWritingDays(prescriptionRequest, getVendorId());

		PrescriptionDetails prescription;
		// Logs and rethrows the same exception, so a failed save skips the doctor release below.
		try {
			prescription = prescriptionComponent.saveAndSendPrescription(prescriptionRequest, getVendorId(),
					getLoggedInUserOrVendorId(), getDoctorId());
		} catch (Exception e) {
			log.error(e);
			throw e;
		}

		// Uses the ids of the saved prescription returned by the component, not the request, so
		// the release matches what was stored.
		assignmentComponent.releaseDoctor(prescription.getDoctorId(), prescription.getVendorId(), prescription.getId(),
				prescription.getVendorPrescriptionRefrenceId());

		log.info("Prescription approved and successfully.(doctorId={}, rxId={}, vendorId={})",
				prescriptionRequest.getDoctorId(), prescriptionRequest.getId(), getVendorId());

		return Response.ok(prescription).build();
	}

	// Asks the component to send an existing prescription's details again; the response is a fixed
	// true once the call returns without throwing.
	@POST
	@Path("/{prescriptionId}/resync")
	@ApiOperation(value = "Retrigger Rx webhook", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Prescription details resynced successfully.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = BooleanResponse.class),
			@ApiResponse(code = 403, message = "Access Forbidden", response = BooleanResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class) })
	public Response resendPrescriptionDetails(@PathParam("prescriptionId") final String prescriptionId)
			throws UserInputException, SystemException, ForbiddenAccessException {

		prescriptionComponent.resendPrescriptionDetails(prescriptionId);

		return Response.ok(new BooleanResponse(true, null)).build();
	}

	// Applies a batch of reassignments given as a mapping in the body.
	@PUT
	@Path("/reassign")
	@ApiOperation(value = "Reassign rx.", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Reassign rx successfully", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = BooleanResponse.class),
			@ApiResponse(code = 403, message = "Access Forbidden", response = BooleanResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class) })
	public Response reassignPrescription(final ReassignPrescriptionRequest reassignPrescriptionRequest)
			throws UserInputException, SystemException, ForbiddenAccessException {

		// A null body or an empty mapping is rejected before the component is called.
		if (reassignPrescriptionRequest == null || MapUtils.isEmpty(reassignPrescriptionRequest.getReassignMapping())) {
			throw new UserInputException("Empty reassign request");
		}

		prescriptionComponent.reassignPrescriptionFromUI(reassignPrescriptionRequest.getReassignMapping());

		return Response.ok(new BooleanResponse(true, null)).build();
	}

	// Changes a prescription's status through the component and returns the resulting status
	// string it reports.
	@POST
	@Path("/{prescriptionId}/mark-onhold-or-rejected")
	@ApiOperation(value = "Update prescription Status", response = StringResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Prescription status updated successfully.", response = StringResponse.class),
			@ApiResponse(code = 400, message = "Invalid Patient inputs.", response = BooleanResponse.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class) })
	public Response updatePrescriptionStatus(@PathParam("prescriptionId") final String prescriptionId,
			final UpdatePrescriptionStatusRequest updatePrescriptionStatusRequest) throws UserInputException,
			SystemException, ForbiddenAccessException {

		String status = prescriptionComponent.updatePrescriptionStatus(prescriptionId, updatePrescriptionStatusRequest,
				getVendorId(), getDoctorId());

		return Response.ok(new StringResponse(status, null)).build();
	}

	// Runs the component's validation step for one prescription with the caller's vendor and
	// doctor ids; the response only signals that it did not throw.
	@POST
	@Path("/{prescriptionId}/perform-rx-validation")
	@ApiOperation(value = "Prescription validation status updated", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Prescription validation status updated.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid Patient inputs.", response = BooleanResponse.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class) })
	public Response performRxValidation(@PathParam("prescriptionId") final String prescriptionId,
			final UpdatePrescriptionStatusRequest updatePrescriptionStatusRequest) throws UserInputException,
			SystemException, ForbiddenAccessException {

		prescriptionComponent.performRxValidation(prescriptionId, updatePrescriptionStatusRequest, getVendorId(),
				getDoctorId());

		return Response.ok(new BooleanResponse(true, null)).build();
	}

	// Saves a prescription as "Approved" without sending it on and without releasing the doctor,
	// unlike save-and-sync.
	@POST
	@ApiOperation(value = "Save Prescription Details", response = PrescriptionDetails.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Prescription saved successfully.", response = PrescriptionDetails.class),
			@ApiResponse(code = 400, message = "Invalid Patient inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response savePrescriptionDetails(final CreatePrescriptionRequest prescriptionRequest)
			throws UserInputException, SystemException, ForbiddenAccessException {

		// The forced status must be set before validateRxWritingDays, which receives the request
		// with it.
		prescriptionRequest.setStatus("Approved");

		prescriptionComponent.validateRxWritingDays(prescriptionRequest, getVendorId());

		PrescriptionDetails prescription = prescriptionComponent.savePrescription(prescriptionRequest, getVendorId(),
				getLoggedInUserOrVendorId(), getDoctorId());

		return Response.ok(prescription).build();
	}

	// Same flow as the approved save but stores the prescription with status "Draft".
	@POST
	@Path("/save-draft")
	@ApiOperation(value = "Save Draft Prescription Details", response = PrescriptionDetails.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Prescription saved successfully.", response = PrescriptionDetails.class),
			@ApiResponse(code = 400, message = "Invalid Patient inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response saveDraftPrescriptionDetails(final CreatePrescriptionRequest prescriptionRequest)
			throws UserInputException, SystemException, ForbiddenAccessException {

		prescriptionRequest.setStatus("Draft");

		prescriptionComponent.validateRxWritingDays(prescriptionRequest, getVendorId());

		PrescriptionDetails prescription = prescriptionComponent.savePrescription(prescriptionRequest, getVendorId(),
				getLoggedInUserOrVendorId(), getDoctorId());

		return Response.ok(prescription).build();
	}

	// Streams a PDF rendered straight into the response body; the download name is always
	// "testfile.pdf".
	@GET
	@Path("/pdf/old/{prescriptionId}")
	@ApiOperation(value = "Get old case sheet in pdf", response = PrescriptionDetails.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Prescription pdf successfully.", response = PrescriptionDetails.class),
			@ApiResponse(code = 400, message = "Invalid Patient inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response getPrescriptionPdfOld(@PathParam("prescriptionId") final String prescriptionId)
			throws UserInputException, SystemException, ForbiddenAccessException {

		// write runs when the response body is written, after this method returns, so rendering
		// errors surface during streaming rather than as a mapped error status.
		StreamingOutput fileStream = new StreamingOutput() {
			@Override
			public void write(final OutputStream outputStream) throws IOException, WebApplicationException {

				try {
					// The vendor and doctor ids are read inside write, at streaming time.
					prescriptionComponent.printPrescription(prescriptionId, outputStream, getVendorId(), getDoctorId());
				} catch (UserInputException e) {
					// write may only throw IOException or WebApplicationException, so these
					// checked exceptions are wrapped in RuntimeException.
					throw new RuntimeException(e);
				} catch (ForbiddenAccessException e) {
					throw new RuntimeException(e);
				}
			}
		};

		return Response.ok(fileStream).type("application/pdf")
				.header("content-disposition", "attachment; filename = testfile.pdf").build();
	}

	// Renders the case sheet with the fixed "prescription/prescription-pdf" template and returns
	// it as a PDF attachment.
	@GET
	@Path("/pdf/{prescriptionId}")
	@ApiOperation(value = "Get Case Sheet in Pdf", response = PrescriptionDetails.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Prescription pdf successfully.", response = PrescriptionDetails.class),
			@ApiResponse(code = 400, message = "Invalid Patient inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response getPrescriptionPdf(@PathParam("prescriptionId") final String prescriptionId)
			throws UserInputException, SystemException, ForbiddenAccessException, IOException {

		Object fileStream = prescriptionComponent.getPrescriptionInByte(prescriptionId, "prescription/prescription-pdf",
				getVendorId(), getDoctorId());

		// A null render result returns a null Response, which JAX-RS sends as 204 No Content.
		if (fileStream == null) {
			return null;
		}

		String fileName = "CaseSheet_" + prescriptionId + ".pdf";

		return Response.ok(fileStream).type("application/pdf")
				.header("content-disposition", "attachment; filename = " + fileName).build();
	}

	// Renders the short prescription PDF with a template chosen per vendor.
	@GET
	@Path("/pdf/{prescriptionId}/short")
	@ApiOperation(value = "Download Prescription in Pdf", response = PrescriptionDetails.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Prescription in pdf format downloaded successfully.", response = PrescriptionDetails.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response getShortPrescriptionPdf(@PathParam("prescriptionId") final String prescriptionId,
			@QueryParam("remotePrxId") final String remotePrxId)
			throws UserInputException, SystemException, ForbiddenAccessException, IOException {

		// The vendor property names only the template; it is prefixed with "prescription/", so the
		// default resolves to "prescription/prescription-short".
		String rxPrintTemplate = commonUtilityComponent.getVendorStringPropertyOrDefault(getVendorId(),
				"@_@print.rx.template.name", "prescription-short");

		Object fileStream = prescriptionComponent.getPrescriptionInByte(prescriptionId,
				"prescription/" + rxPrintTemplate, getVendorId(), getDoctorId());

		if (fileStream == null) {
			return null;
		}

		String fileName = null;

		// Example: remotePrxId "R1" names the file "R1.pdf"; a blank one gives "Prescription_"
		// plus the prescription id.
		if (StringUtils.isNotBlank(remotePrxId)) {
			fileName = remotePrxId + ".pdf";
		} else {
			fileName = "Prescription_" + prescriptionId + ".pdf";
		}

		return Response.ok(fileStream).type("application/pdf")
				.header("content-disposition", "attachment; filename = " + fileName).build();
	}

	// Renders the short template as page images and joins them into a single JPEG download.
	@GET
	@Path("/{prescriptionId}/download-jpeg")
	@ApiOperation(value = "Download Prescription in jpg format", response = PrescriptionDetails.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Prescription in jpg format downloaded successfully.", response = PrescriptionDetails.class),
			@ApiResponse(code = 400, message = "Invalid Patient inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response downloadPrescriptionInJpeg(@PathParam("prescriptionId") final String prescriptionId)
			throws UserInputException, SystemException, ForbiddenAccessException, IOException {

		// Always uses "prescription/prescription-short", without the vendor template property the
		// PDF endpoint reads.
		List<byte[]> jpegPages = prescriptionComponent.getPrescriptionImageInBytes(prescriptionId,
				"prescription/prescription-short", getVendorId(), getDoctorId());

		// No pages means a null Response, sent as 204 No Content.
		if (CollectionUtils.isEmpty(jpegPages)) {
			return null;
		}

		// Pages are stacked top to bottom in list order into one image.
		Object combinedJpeg = JpegCombiner.combineJpegsVertically(jpegPages);

		String fileName = prescriptionId + ".jpg";

		return Response.ok(combinedJpeg, "image/jpeg")
				.header("content-disposition", "attachment; filename = " + fileName).build();
	}

	// Starts a call for the prescription; both query flags default to false when absent.
	@PUT
	@Path("/{prescriptionId}/call")
	@ApiOperation(value = "Initiate call to patient", response = InitiateCallResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Call initated successfully.", response = InitiateCallResponse.class),
			@ApiResponse(code = 400, message = "Invalid Patient inputs.", response = InitiateCallResponse.class),
			@ApiResponse(code = 403, message = "Access Forbidden", response = InitiateCallResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = InitiateCallResponse.class) })
	public Response initiatePatientCalling(@PathParam("prescriptionId") final String prescriptionId,
			@QueryParam("initiateOnAlternatePhone") @DefaultValue("false") final boolean initiateOnAlternatePhone,
			@QueryParam("toPharmacy") @DefaultValue("false") final boolean toPharmacy)
			throws UserInputException, SystemException, ForbiddenAccessException {

		InitiateCallResponseEntity response = prescriptionComponent.initiatePatientCalling(prescriptionId,
				getDoctorId(), initiateOnAlternatePhone, toPharmacy);

		return Response.ok(new InitiateCallResponse(response)).build();
	}

	// Lists the call audit records of a prescription for the caller's vendor.
	@GET
	@Path("/{prescriptionId}/call")
	@ApiOperation(value = "Get All calls for a particular Prescription", response = CallAuditListResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Call history fetched successfully.", response = CallAuditListResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = CallAuditListResponse.class),
			@ApiResponse(code = 403, message = "Access Forbidden", response = CallAuditListResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = CallAuditListResponse.class) })
	public Response getAllCallHistoryByPrescription(@PathParam("prescriptionId") final String prescriptionId)
			throws UserInputException, SystemException, ForbiddenAccessException {

		List<CallAudit> list = prescriptionComponent.getAllCallHistoryByPrescription(prescriptionId, getVendorId());
		return Response.ok(new CallAuditListResponse(list)).build();
	}

	// Returns a URL for one call recording, wrapped in a StringResponse rather than the audio
	// bytes.
	@GET
	@Path("/{prescriptionId}/call/{audioId}/download")
	@ApiOperation(value = "Get Audio File", response = Response.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Audio File Url fetched successfully.", response = StringResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = StringResponse.class),
			@ApiResponse(code = 403, message = "Access Forbidden", response = StringResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = StringResponse.class) })
	public Response getAudioFile(@PathParam("prescriptionId") final String prescriptionId,
			@PathParam("audioId") final String audioId)
			throws UserInputException, SystemException, ForbiddenAccessException {

		String audioFileUrl = prescriptionComponent.getAudioFile(prescriptionId, audioId);
		return Response.ok(new StringResponse(audioFileUrl, null)).build();
	}

	// Lists the video recordings for a prescription; no vendor or doctor id is passed.
	@GET
	@Path("/{prescriptionId}/videos")
	@ApiOperation(value = "Get All video recordings for a particular Prescription", response = VideoListResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Video history fetched successfully.", response = VideoListResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = VideoListResponse.class),
			@ApiResponse(code = 403, message = "Access Forbidden", response = VideoListResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = VideoListResponse.class) })
	public Response getAllVideoHistoryByPrescription(@PathParam("prescriptionId") final String prescriptionId)
			throws UserInputException, SystemException, ForbiddenAccessException {

		List<VideoRecordingItem> list = prescriptionComponent.getVideoHistory(prescriptionId);
		return Response.ok(new VideoListResponse(list)).build();
	}

	// Returns a download URL for one video, wrapped in a StringResponse.
	@GET
	@Path("/{prescriptionId}/videos/{videoId}/download")
	@ApiOperation(value = "Get video download link. Valid for 15 minutes.", response = Response.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Video File Url fetched successfully.", response = StringResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = StringResponse.class),
			@ApiResponse(code = 403, message = "Access Forbidden", response = StringResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = StringResponse.class) })
	public Response getVideoFile(@PathParam("prescriptionId") final String prescriptionId,
			@PathParam("videoId") final String videoId)
			throws UserInputException, SystemException, ForbiddenAccessException {

		String videoFileUrl = prescriptionComponent.getVideoFile(prescriptionId, videoId);
		return Response.ok(new StringResponse(videoFileUrl, null)).build();
	}

	// Takes ownership of the prescription and starts a call in one step, passing a fixed false as
	// the last argument.
	@PUT
	@Path("/{prescriptionId}/accept-rx-initiate-call")
	@ApiOperation(value = "Initiate call to patient", response = InitiateCallResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Rx owned and Call initiated successfully.", response = InitiateCallResponse.class),
			@ApiResponse(code = 400, message = "Invalid Patient inputs.", response = InitiateCallResponse.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = InitiateCallResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = InitiateCallResponse.class) })
	public Response acceptRxAndInitiatePatientCalling(@PathParam("prescriptionId") final String prescriptionId)
			throws UserInputException, SystemException, ForbiddenAccessException {

		InitiateCallResponseEntity entity = prescriptionComponent.acceptRxAndInitiatePatientCalling(prescriptionId,
				getDoctorId(), false);

		return Response.ok(new InitiateCallResponse(entity)).build();
	}

	// Same ownership step as the accept-and-call endpoint, but the component starts a SIP call
	// instead.
	@PUT
	@Path("/{prescriptionId}/accept-rx-initiate-sip-call")
	@ApiOperation(value = "Initiate call to patient", response = InitiateCallResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Rx owned and SIP Call initiated successfully.", response = InitiateCallResponse.class),
			@ApiResponse(code = 400, message = "Invalid Patient inputs.", response = InitiateCallResponse.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = InitiateCallResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = InitiateCallResponse.class) })
	public Response acceptRxAndInitiatePatientSipCalling(
			@PathParam("prescriptionId") final String prescriptionId)
			throws UserInputException, SystemException, ForbiddenAccessException {

		InitiateCallResponseEntity entity = prescriptionComponent.acceptRxAndInitiatePatientSipCalling(prescriptionId,
				getDoctorId());

		return Response.ok(new InitiateCallResponse(entity)).build();
	}

	// Records a browser SIP call against the prescription for the calling doctor.
	@POST
	@Path("/{prescriptionId}/track-sip-call")
	@ApiOperation(value = "Track a browser SIP call", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "SIP call tracked successfully.", response = BooleanResponse.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = BooleanResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class) })
	public Response trackSipCall(@PathParam("prescriptionId") final String prescriptionId,
			final SipCallStatusRequest request)
			throws UserInputException, SystemException, ForbiddenAccessException {

		// A missing body is allowed: both the call audit id and caller id are then passed as null.
		prescriptionComponent.trackSipCall(prescriptionId,
				request != null ? request.getCallAuditId() : null,
				request != null ? request.getCallerId() : null,
				getDoctorId());

		return Response.ok(new BooleanResponse(true, null)).build();
	}

	// The path segment is named pharmacyOrderId but is bound to the vendor prescription reference
	// id that the component uses to find the order.
	@PUT
	@Path("/{pharmacyOrderId}/reopen")
	@ApiOperation(value = "Reopen Order", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Prescription Reopened successfully.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid Order inputs.", response = BooleanResponse.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = BooleanResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class) })
	public Response reopenOrder(@PathParam("pharmacyOrderId") final String vendorPrescriptionRefrenceId,
			final ReopenOrderRequest reopenRequest)
			throws UserInputException, SystemException, ForbiddenAccessException, IOException {

		prescriptionComponent.reopenOrder(vendorPrescriptionRefrenceId, reopenRequest);

		return Response.ok(new BooleanResponse(true, null)).build();
	}

	// Replaces patient attributes on a prescription through the component; returns true once it
	// does not throw.
	@PUT
	@Path("/{prescriptionId}/patient-attributes")
	@ApiOperation(value = "Update Patient Attributes for Approved Prescription", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Patient attributes updated successfully.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = BooleanResponse.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = BooleanResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class) })
	public Response updatePatientAttributes(@PathParam("prescriptionId") final String prescriptionId,
			final PrescriptionPatientBasicDetails patientBasicDetails)
			throws UserInputException, SystemException, ForbiddenAccessException {

		prescriptionComponent.updatePatientAttributes(prescriptionId, patientBasicDetails);

		return Response.ok(new BooleanResponse(true, null)).build();
	}

	// Sends the posted medicine list to the component for the prescription; returns true once it
	// does not throw.
	@PUT
	@Path("/{prescriptionId}/medicine-attributes")
	@ApiOperation(value = "Update Medicine Attributes for Approved Prescription", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Medicine attributes updated successfully.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = BooleanResponse.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = BooleanResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class) })
	public Response updateMedicineAttributes(@PathParam("prescriptionId") final String prescriptionId,
			final List<PrescriptionMedicineDetails> medicines)
			throws UserInputException, SystemException, ForbiddenAccessException {

		prescriptionComponent.updateMedicineAttributes(prescriptionId, medicines);

		return Response.ok(new BooleanResponse(true, null)).build();
	}

	// Stores a call rating against the prescription through the component.
	@POST
	@Path("/{prescriptionId}/call-rating")
	@ApiOperation(value = "Update Call Audit for Order", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Call Audit updated successfully.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid Order inputs.", response = BooleanResponse.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = BooleanResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class) })
	public Response updateCallRating(@PathParam("prescriptionId") final String prescriptionId,
			final PrescriptionCallRating auditPrescriptionCallRecord)
			throws UserInputException, SystemException, ForbiddenAccessException, IOException {

		prescriptionComponent.updateCallRating(prescriptionId, auditPrescriptionCallRecord);

		return Response.ok(new BooleanResponse(true, null)).build();
	}

	// Admin cancellation that keeps input and access errors intact and turns every other failure
	// into one generic error.
	@POST
	@Path("/{prescriptionId}/admin-cancel")
	@ApiOperation(value = "Cancel the order", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Rx cancelled successfully.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid request inputs.", response = BooleanResponse.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = BooleanResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class) })
	public Response adminRxCancellation(@PathParam("prescriptionId") final String prescriptionId,
			final CancelRxRequest cancelRxRequest)
			throws UserInputException, SystemException, ForbiddenAccessException {

		try {

			prescriptionComponent.adminRxCancellation(prescriptionId, cancelRxRequest);

			return Response.ok(new BooleanResponse(true, null)).build();
		} catch (UserInputException | ForbiddenAccessException e) {
			// These are rethrown unchanged so they keep their own error status instead of becoming
			// a system error.
			throw e;
		} catch (Exception e) {
			// Every other exception, including a SystemException from the component, is logged
			// with its cause and replaced by a SystemException with a fixed message.
			log.error("Something went wrong while cancelling the order", e);
			throw new SystemException("Something went wrong while cancelling the order");
		}
	}
	
	// Admin activation of a scheduled prescription, delegated entirely to the component.
	@POST
	@Path("/{prescriptionId}/admin-activate")
	@ApiOperation(value = "Activate Scheduled Rx", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Rx activated and pushed to Queue successfully.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid request inputs.", response = BooleanResponse.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = BooleanResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class) })
	public Response adminActivateScheduledRx(@PathParam("prescriptionId") final String prescriptionId)
			throws UserInputException, SystemException, ForbiddenAccessException {

		prescriptionComponent.adminActivateScheduledRx(prescriptionId);

		return Response.ok(new BooleanResponse(true, null)).build();
	}
}
