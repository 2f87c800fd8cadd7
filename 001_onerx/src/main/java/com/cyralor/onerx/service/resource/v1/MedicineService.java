/*
 * Exposes the medicine REST endpoints under /v1/medicines, taking and returning JSON, and hands
 * every lookup to the shared MedicineComponent. Each handler turns its path, query or body
 * parameters into the arguments the component expects and calls it once. The two autosuggest
 * handlers and the detail handler wrap the result in a response object, while the search handler
 * returns the component's result unchanged. Exceptions from the component are not caught here and
 * propagate out of the handler. Only the ordered-medicine lookup uses the inherited UserContext
 * state, and only when the caller gives no vendor.
 */
package com.cyralor.onerx.service.resource.v1;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.prescription.medicine.Medicine;
import com.cyralor.onerx.model.prescription.medicine.MedicineAutoSuggest;
import com.cyralor.onerx.model.prescription.medicine.MedicineResponse;
import com.cyralor.onerx.model.prescription.medicine.MedicnieAutoSuggestResponse;
import com.cyralor.onerx.model.prescription.medicine.OrderedMedicineAutoSuggest;
import com.cyralor.onerx.model.prescription.medicine.OrderedMedicineAutoSuggestResponse;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.model.search.SearchMedicineRequest;
import com.cyralor.onerx.model.search.SearchMedicineResponse;
import com.cyralor.onerx.service.component.MedicineComponent;
import com.cyralor.onerx.service.component.UserContext;
import com.cyralor.onerx.service.constant.SortFieldEnum;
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
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.utils.StringUtils;

/**
 * Registered both as a Spring bean and as a JAX-RS resource; extending UserContext supplies
 * getVendorId, which the ordered-medicine autosuggest uses as its fallback.
 */
@Path("/v1/medicines")
@Service
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@Api(value = "Medicine Service", produces = MediaType.APPLICATION_JSON)
public class MedicineService extends UserContext {
    private static final Logger log = LogManager.getLogger(MedicineService.class);

    // Injected by the bean name "medicineComponent", so renaming that bean breaks injection; this
    // class holds no other state.
    @Resource(name = "medicineComponent")
    private MedicineComponent medicineComponent;

    // When length or offset is absent, JAX-RS supplies 10 and 0 before the method runs.
    @GET
    @Path("/auto-suggest")
    @ApiOperation(value = "Medicine autosuggest", response = MedicnieAutoSuggestResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Search successfully.", response = MedicnieAutoSuggestResponse.class),
            @ApiResponse(code = 400, message = "Invalid payload.", response = MedicnieAutoSuggestResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = MedicnieAutoSuggestResponse.class),
            @ApiResponse(code = 500, message = "Internal server error.", response = MedicnieAutoSuggestResponse.class)

    })
    public Response autosuggest(@QueryParam("medicineName") final String searchText, @QueryParam("pharmacyOrderId") final String pharmacyOrderId,
                                @QueryParam("length") @DefaultValue("10") final int count, @QueryParam("offset") @DefaultValue("0") final int offset) throws UserInputException, SystemException, ForbiddenAccessException {

        // Sorting is fixed to medicine name ascending, so callers control only the window; offset
        // and count go to PageFilter in that order.
        PageFilter pageFilter = new PageFilter(offset, count, SortFieldEnum.MEDICINE_NAME.column(), SortOrderEnum.ASC.order());
        // searchText and pharmacyOrderId are passed through untouched and are null when the query
        // parameter is omitted; any checks on them happen in the component.
        List<MedicineAutoSuggest> autoSuggestList = medicineComponent.medicineAutoSuggest(searchText, pharmacyOrderId, pageFilter);
        // The list becomes the first constructor argument and the second is always null from this
        // endpoint.
        MedicnieAutoSuggestResponse response = new MedicnieAutoSuggestResponse(autoSuggestList, null);
        return Response.ok(response).build();
    }

    // The request body is deserialized from JSON into SearchMedicineRequest before this method is
    // called.
    @POST
    @Path("/search-prescriptions")
    @ApiOperation(value = "Medicine wise prescription search", response = DataTableResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "medicine searched successfully.", response = DataTableResponse.class),
            @ApiResponse(code = 400, message = "Invalid inputs.", response = DataTableResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = DataTableResponse.class),
            @ApiResponse(code = 500, message = "Internal server error.", response = DataTableResponse.class)

    })
    public Response searchMedicine(final SearchMedicineRequest searchMedicineRequest) throws UserInputException {
        // The component already returns a DataTableResponse, so it is sent as the entity without
        // the extra wrapper used by the other endpoints.
        DataTableResponse<List<SearchMedicineResponse>> medicine = medicineComponent.searchMedicine(searchMedicineRequest);
        return Response.ok().entity(medicine).build();
    }

    // The /{id} template also fits /auto-suggest, but JAX-RS prefers templates with more literal
    // characters, so those literal paths reach their own handlers.
    @GET
    @Path("/{id}")
    @ApiOperation(value = "Get medicine details", response = MedicineResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Medicine fetched successfully.", response = MedicineResponse.class),
            @ApiResponse(code = 400, message = "Invalid payload.", response = MedicineResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = MedicineResponse.class),
            @ApiResponse(code = 500, message = "Internal server error.", response = MedicineResponse.class)

    })
    public Response getMedicine(@PathParam("id") final long medicineId) throws UserInputException, SystemException {
        // medicineId arrives already parsed as a long from the path segment.
        Medicine medicine = medicineComponent.getMedicine(medicineId);
        MedicineResponse response = new MedicineResponse(medicine, null);
        return Response.ok(response).build();
    }

    // Unlike the general autosuggest, this endpoint accepts no offset and builds no PageFilter, so
    // only the result count can be set.
    @GET
    @Path("/ordered-medicine-autosuggest")
    @ApiOperation(value = "Ordered Medicine autosuggest", response = OrderedMedicineAutoSuggestResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Search successfully.", response = OrderedMedicineAutoSuggestResponse.class),
            @ApiResponse(code = 400, message = "Invalid payload.", response = OrderedMedicineAutoSuggestResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = OrderedMedicineAutoSuggestResponse.class),
            @ApiResponse(code = 500, message = "Internal server error.", response = OrderedMedicineAutoSuggestResponse.class)

    })
    public Response orderedMedicineAutosuggest(@QueryParam("medicineName") final String searchText, @QueryParam("vendorId") final String vendorId,
                                               @QueryParam("length") @DefaultValue("10") final int count) throws UserInputException, SystemException, ForbiddenAccessException {
        // Copied into a local because the parameter is final and may be replaced.
        String vid = vendorId;
        // isBlank is true for null, empty or whitespace-only text, so both a missing ?vendorId and
        // ?vendorId=%20 fall back to the vendor from the caller's UserContext.
        if (StringUtils.isBlank(vid)) {
            vid = getVendorId();
        }
        // The raw count is passed here instead of a PageFilter, so any ordering depends on the
        // component alone.
        List<OrderedMedicineAutoSuggest> autoSuggestList = medicineComponent.orderedMedicineAutoSuggest(searchText, vid, count);
        OrderedMedicineAutoSuggestResponse response = new OrderedMedicineAutoSuggestResponse(autoSuggestList, null);
        return Response.ok(response).build();
    }
}
