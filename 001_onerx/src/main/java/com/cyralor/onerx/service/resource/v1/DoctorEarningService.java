/*
 * Every endpoint here is a thin shell over one of four injected components; what each shell adds
 * is access control, from the caller's role, vendor and user id inherited from UserContext. The
 * read paths (search, breakdown, export) pass the body through scoped() first, which may rewrite
 * its vendor fields, and only then call a component. The payout and rate paths call
 * requireRootAdmin() before reading the body at all. Export alone does more: it turns the
 * component's streaming workbook into an in-memory byte array sent as a download.
 */
package com.cyralor.onerx.service.resource.v1;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.common.model.ApiResponseStatus;
import com.cyralor.onerx.common.model.GenericResponseEntity;
import com.cyralor.onerx.common.model.ListResponseEntity;
import com.cyralor.onerx.model.earning.DoctorEarningBreakdown;
import com.cyralor.onerx.model.earning.DoctorEarningSearchRequest;
import com.cyralor.onerx.model.earning.DoctorEarningSearchResponse;
import com.cyralor.onerx.model.earning.MarkPaidRequest;
import com.cyralor.onerx.model.earning.MarkPaidResult;
import com.cyralor.onerx.model.earning.PayoutRateCard;
import com.cyralor.onerx.model.earning.PayoutRateImpact;
import com.cyralor.onerx.model.earning.PayoutRateSaveRequest;
import com.cyralor.onerx.service.component.UserContext;
import com.cyralor.onerx.service.component.earning.DoctorEarningComponent;
import com.cyralor.onerx.service.component.earning.DoctorEarningExportComponent;
import com.cyralor.onerx.service.component.earning.DoctorEarningPayoutComponent;
import com.cyralor.onerx.service.component.earning.PayoutRateComponent;
import com.cyralor.onerx.service.constant.OnerxConstants;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.stereotype.Service;

/**
 * The admins' doctor earning pages: the month's grid, one doctor's breakdown and its xlsx export (a vendor admin sees
 * only their vendor), and, for 1Rx (ROOT) admins only, marking a month paid or unpaid and the vendors' payout rates.
 */
@Path("/v1/doctor-earning")
@Service
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(value = "Doctor Earning Service", produces = MediaType.APPLICATION_JSON)
public class DoctorEarningService extends UserContext {

    /**
     * Used only by export, to record who downloaded which file and how large it was.
     */
    private static final Logger log = LogManager.getLogger(DoctorEarningService.class);

    /**
     * Compared with getVendorId() to pick out 1Rx admins; equals is called on the constant, so a
     * null vendor id simply does not match.
     */
    private static final String ROOT_VENDOR = "ROOT";
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /**
     * Search and breakdown both go through this one component.
     */
    @Resource(name = DoctorEarningComponent.BEAN_NAME)
    private DoctorEarningComponent doctorEarningComponent;

    /**
     * Used twice per export, once to build the workbook and once to name the file, both times with
     * the same scoped request.
     */
    @Resource(name = DoctorEarningExportComponent.BEAN_NAME)
    private DoctorEarningExportComponent doctorEarningExportComponent;

    /**
     * Receives only a month key string, never the request body itself; see monthOf.
     */
    @Resource(name = DoctorEarningPayoutComponent.BEAN_NAME)
    private DoctorEarningPayoutComponent doctorEarningPayoutComponent;

    /**
     * Receives the rate save request body as is, for both saving and previewing.
     */
    @Resource(name = PayoutRateComponent.BEAN_NAME)
    private PayoutRateComponent payoutRateComponent;

    @POST
    @Path("/search")
    @ApiOperation(value = "Doctor earnings of a month", response = DoctorEarningSearchResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Earnings fetched successfully.", response = DoctorEarningSearchResponse.class),
            @ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
            @ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class)})
    public Response search(final DoctorEarningSearchRequest request) throws UserInputException, ForbiddenAccessException {
        // scoped() runs first, so a non-admin gets 403 even for a malformed body, and the
        // component only sees requests whose vendor fields are already pinned for non-ROOT admins.
        final DoctorEarningSearchResponse response = doctorEarningComponent.search(scoped(request));
        return Response.ok(response).build();
    }

    @POST
    @Path("/breakdown")
    @ApiOperation(value = "One doctor's day-wise earnings of a month", response = DoctorEarningBreakdown.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Breakdown fetched successfully.", response = DoctorEarningBreakdown.class),
            @ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
            @ApiResponse(code = 404, message = "No approved work for that doctor.", response = ApiResponseStatus.class)})
    public Response breakdown(final DoctorEarningSearchRequest request)
            throws UserInputException, ResourceNotFoundException, ForbiddenAccessException {
        // Uses the same scoping as search: for a vendor admin, the vendor fields are forced to
        // their own vendor before the component sees the request, so naming another vendor cannot
        // widen the breakdown.
        final DoctorEarningBreakdown breakdown = doctorEarningComponent.breakdown(scoped(request));
        return Response.ok(breakdown).build();
    }

    /**
     * A primitive boolean query parameter defaults to false when absent, so bank details are left
     * out unless the caller sends withBankDetails=true.
     */
    @POST
    @Path("/export")
    @Produces(XLSX)
    @ApiOperation(value = "Export the doctor earnings of a month as xlsx; bank details only with ?withBankDetails=true", response = Response.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Earnings exported successfully.", response = Response.class),
            @ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
            @ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class)})
    public Response export(final DoctorEarningSearchRequest request, @QueryParam("withBankDetails") final boolean withBankDetails)
            throws UserInputException, SystemException, ForbiddenAccessException, IOException {
        // Scoped once and reused, so the workbook and the file name are built from the same
        // vendor-pinned request.
        final DoctorEarningSearchRequest scopedRequest = scoped(request);
        final SXSSFWorkbook workbook = doctorEarningExportComponent.export(scopedRequest, withBankDetails);
        // The whole file is buffered in memory before the response is built, so heap use grows
        // with the size of the xlsx.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            workbook.write(out);
        } finally {
            // A streaming workbook keeps its rows in temporary files until disposed.
            workbook.dispose();
            // Runs after dispose() inside the finally block, so even a failed write releases the
            // workbook before the IOException leaves the method.
            workbook.close();
        }
        // Fetched after the workbook is written; the name comes from the component, not from the
        // client.
        final String fileName = doctorEarningExportComponent.fileName(scopedRequest);
        // Logs the caller's user id together with the file name and the byte count of the finished
        // file.
        log.info("Doctor earning exported by {}: {} ({} bytes)", getUserId(), fileName, out.size());
        // The file name goes inside quotes in Content-Disposition as returned, so the browser
        // saves the download under that name.
        return Response.ok(out.toByteArray(), XLSX)
                .header("Content-Disposition", "attachment; filename=\"" + fileName + "\"").build();
    }

    @POST
    @Path("/mark-paid")
    @ApiOperation(value = "Mark a finished month paid", response = MarkPaidResult.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Month marked paid.", response = MarkPaidResult.class),
            @ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response markPaid(final MarkPaidRequest request) throws UserInputException, ForbiddenAccessException {
        // Checked before monthOf reads the body, so a caller who is not a ROOT admin gets 403 even
        // with a missing body.
        requireRootAdmin();
        // Only the month key leaves this layer; a null body becomes a null month.
        final MarkPaidResult result = doctorEarningPayoutComponent.markPaid(monthOf(request));
        return Response.ok(result).build();
    }

    @POST
    @Path("/unmark-paid")
    @ApiOperation(value = "Undo a month's payment; returns the number of payment rows removed", response = GenericResponseEntity.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Month unmarked.", response = GenericResponseEntity.class),
            @ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response unmarkPaid(final MarkPaidRequest request) throws UserInputException, ForbiddenAccessException {
        requireRootAdmin();
        // Whatever count the component returns, zero included, is sent back with 200; this layer
        // gives the number no further meaning.
        final long removed = doctorEarningPayoutComponent.unmarkPaid(monthOf(request));
        // The long count is boxed and carried as the entity's first constructor argument.
        return Response.ok(new GenericResponseEntity<>(removed, null)).build();
    }

    @GET
    @Path("/payout-rates")
    @ApiOperation(value = "Every vendor's payout rate card", response = ListResponseEntity.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Rate cards fetched successfully.", response = ListResponseEntity.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response rateCards() throws UserInputException, ForbiddenAccessException {
        // Even reading the rate cards is limited to ROOT admins, whereas vendor admins may call
        // search.
        requireRootAdmin();
        final List<PayoutRateCard> cards = payoutRateComponent.rateCards();
        // Wrapped in ListResponseEntity, while saveRate and previewImpact return their single
        // object bare.
        return Response.ok(new ListResponseEntity<>(cards)).build();
    }

    @POST
    @Path("/payout-rates")
    @ApiOperation(value = "Correct or add the payout rate that starts a month for a vendor", response = PayoutRateCard.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Rate saved successfully.", response = PayoutRateCard.class),
            @ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response saveRate(final PayoutRateSaveRequest request) throws UserInputException, ForbiddenAccessException {
        // The body is passed on unchecked, so a null request reaches the component.
        requireRootAdmin();
        final PayoutRateCard card = payoutRateComponent.saveRate(request);
        return Response.ok(card).build();
    }

    @POST
    @Path("/payout-rates/preview-impact")
    @ApiOperation(value = "What saving a payout rate would change, without saving it", response = PayoutRateImpact.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Impact computed successfully.", response = PayoutRateImpact.class),
            @ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response previewImpact(final PayoutRateSaveRequest request) throws UserInputException, ForbiddenAccessException {
        requireRootAdmin();
        // Takes the same request type as saveRate, so a client can preview a body and then post
        // that exact body to save it.
        final PayoutRateImpact impact = payoutRateComponent.previewImpact(request);
        return Response.ok(impact).build();
    }

    /**
     * Only admins see earnings. A 1Rx (ROOT) admin reads every vendor and filters by the request's vendor; any other
     * admin is held to their own vendor, whatever the request names.
     */
    private DoctorEarningSearchRequest scoped(final DoctorEarningSearchRequest request)
            throws UserInputException, ForbiddenAccessException {
        // The admin check comes before the null check, so a non-admin is never told that the body
        // is missing.
        if (!OnerxConstants.ADMIN.equals(getRoleId())) {
            throw new ForbiddenAccessException("Only an admin can view doctor earnings.");
        }
        if (request == null) {
            throw new UserInputException("Month is required");
        }
        // A ROOT admin's request is returned untouched, including a null or blank vendorId.
        if (ROOT_VENDOR.equals(getVendorId())) {
            return request;
        }
        // Reached only by non-ROOT admins; a null, empty or whitespace vendor id cannot be used to
        // pin the scope.
        if (StringUtils.isBlank(getVendorId())) {
            throw new ForbiddenAccessException("This login belongs to no vendor.");
        }
        // Both fields are overwritten; for example, a vendor admin of V1 who sends vendorId V2
        // ends up with scopeVendorId and vendorId both V1.
        request.setScopeVendorId(getVendorId());
        request.setVendorId(getVendorId());
        // The caller's object is changed in place and returned, so later code in the same request
        // sees the pinned values.
        return request;
    }

    /** Paying a month and the payout rates span every vendor, so they are left to 1Rx admins. */
    private void requireRootAdmin() throws ForbiddenAccessException {
        // Both conditions must hold, so a ROOT login whose role is not ADMIN is refused, and so is
        // an admin of any other vendor.
        if (!OnerxConstants.ADMIN.equals(getRoleId()) || !ROOT_VENDOR.equals(getVendorId())) {
            throw new ForbiddenAccessException("Only a 1Rx admin can manage doctor payouts.");
        }
    }

    /** The month the body names; a missing body is a missing month, which the components refuse. */
    private static String monthOf(final MarkPaidRequest request) {
        // A body without a month key and a missing body both yield null.
        return request == null ? null : request.getYearMonthKey();
    }
}
