/*
 * JAX-RS resource that maps HTTP calls onto PrescriptionConfigComponent: a POST body adds a
 * diagnosis entry, and a GET search returns a paged, sorted list of matches. The class keeps no
 * state, and validation and storage are left to the component. Both replies use the shared
 * envelope with a null status, and the component's UserInputException passes through unchanged.
 */
package com.cyralor.onerx.service.resource.v1;

import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.common.model.ApiResponseStatus;
import com.cyralor.onerx.common.model.GenericResponseEntity;
import com.cyralor.onerx.model.autosuggest.AutoSuggest;
import com.cyralor.onerx.model.autosuggest.AutoSuggestResponse;
import com.cyralor.onerx.model.prescription.diagnosis.DiagnosisDetails;
import com.cyralor.onerx.model.prescription.diagnosis.NewDiagnosis;
import com.cyralor.onerx.service.component.PrescriptionConfigComponent;
import com.cyralor.onerx.service.constant.SortOrderEnum;
import com.cyralor.onerx.service.pojo.PageFilter;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Service;

/**
 * The shared diagnosis list doctors pick from while writing a prescription: add to it and search it.
 */
@Path("/v1/diagnosis")
@Service
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(value = "Diagnosis Service", produces = MediaType.APPLICATION_JSON)
public class DiagnosisService {

    /** The diagnosis name column the suggestions are sorted on. */
    private static final String SORT_COLUMN = "diagnosis_name";

    /**
     * Bound by bean name, so this gets the bean registered as
     * PrescriptionConfigComponent.BEAN_NAME.
     */
    @Resource(name = PrescriptionConfigComponent.BEAN_NAME)
    private PrescriptionConfigComponent prescriptionConfigComponent;

    @POST
    @ApiOperation(value = "Add a diagnosis to the shared list", response = GenericResponseEntity.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Diagnosis added successfully.", response = GenericResponseEntity.class),
            @ApiResponse(code = 400, message = "Invalid payload.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
            @ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class)})
    public Response createDiagnosis(final NewDiagnosis diagnosis) throws UserInputException {
        // The body is passed on unchecked, so any validation, null included, is the component's
        // job. The stored entry comes back as DiagnosisDetails.
        final DiagnosisDetails details = prescriptionConfigComponent.createDiagnosis(diagnosis);
        return Response.ok(new GenericResponseEntity<>(details, null)).build();
    }

    @GET
    @Path("/auto-suggest")
    @ApiOperation(value = "Diagnosis autosuggest", response = AutoSuggestResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Search successfully.", response = AutoSuggestResponse.class),
            @ApiResponse(code = 400, message = "Invalid payload.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
            @ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class)})
    public Response autosuggest(@QueryParam("searchText") final String searchText,
                                @QueryParam("length") @DefaultValue("10") final int count,
                                @QueryParam("offset") @DefaultValue("0") final int offset) throws UserInputException {
        // The length parameter fills count, and both count and offset default (10 and 0) when
        // absent. They go into PageFilter as given, and the component decides which rows they
        // select. Sorting is always ascending on diagnosis_name; the caller cannot change the
        // column or the direction.
        final PageFilter pageFilter = new PageFilter(offset, count, SORT_COLUMN, SortOrderEnum.ASC.order());
        final List<AutoSuggest> suggestions = prescriptionConfigComponent.diagnosisAutoSuggest(searchText, pageFilter);
        // Matches are wrapped in AutoSuggestResponse with a null status, the same shape the advise
        // search returns.
        return Response.ok(new AutoSuggestResponse(suggestions, null)).build();
    }
}
