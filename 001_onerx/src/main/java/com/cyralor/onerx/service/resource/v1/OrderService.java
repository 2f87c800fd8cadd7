/*
 * Exposes order operations as a JAX-RS resource under /v1/orders: creating orders and carts,
 * searching and exporting orders, downloading prescriptions in several formats, and reading or
 * changing one order's status. Each handler passes its input to one of three injected components
 * and wraps what comes back in a Response. The class keeps no state of its own besides those
 * components, so calls need no particular order. Create calls answer 202 Accepted and the others
 * 200 OK. Failures reach the caller only as the declared exceptions thrown by the components.
 */
package com.cyralor.onerx.service.resource.v1;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.common.model.GenericResponseEntity;
import com.cyralor.onerx.common.model.ListResponseEntity;
import com.cyralor.onerx.model.BooleanResponse;
import com.cyralor.onerx.model.StringResponse;
import com.cyralor.onerx.model.cart.CreateCartOrderRequest;
import com.cyralor.onerx.model.cart.CreateCartResponse;
import com.cyralor.onerx.model.order.AudioVideoAuditDetails;
import com.cyralor.onerx.model.order.OrderRequest;
import com.cyralor.onerx.model.order.OrderResponse;
import com.cyralor.onerx.model.order.OrderResponseEntity;
import com.cyralor.onerx.model.order.OrderStatusResponse;
import com.cyralor.onerx.model.order.OrderStatusResponseEntity;
import com.cyralor.onerx.model.order.OrderWebhookResponse;
import com.cyralor.onerx.model.order.OrderWebhookResponseEntity;
import com.cyralor.onerx.model.order.SearchOrderResponseEntity;
import com.cyralor.onerx.model.order.VideoConsultaionOrderResponse;
import com.cyralor.onerx.model.order.VideoConsultationOrderRequest;
import com.cyralor.onerx.model.order.VideoConsultationOrderResponseEntity;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.model.search.OrderSearchRequest;
import com.cyralor.onerx.service.component.OrderComponent;
import com.cyralor.onerx.service.component.PrescriptionComponent;
import com.cyralor.onerx.service.component.cart.CartRequestComponent;
import com.cyralor.onerx.service.constant.OrderCancellationReasonEnum;
import com.cyralor.onerx.service.util.JpegCombiner;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * JSON is the default request and response type for every method here; only the export and
 * download methods override it with their own Produces or response type.
 */
@Path("/v1/orders")
@Produces({"application/json"})
@Consumes({"application/json"})
@Api(value = "Order Service", produces = "application/json")
@Service
public class OrderService {

    // Injected by bean name rather than by type; it backs order creation, search, export, status,
    // cancel, prioritize, resync and delivery updates.
    @Resource(name = "orderComponent")
    private OrderComponent orderComponent;

    // Injected by bean name; it serves the PDF, HTML and JPEG prescription downloads and the audio
    // URL lookup.
    @Resource(name = "prescriptionComponent")
    private PrescriptionComponent prescriptionComponent;

    // Injected by bean name; only the create-cart endpoint uses it.
    @Resource(name = "cartRequestComponent")
    private CartRequestComponent cartRequestComponent;

    // Saves the order and creates its prescription in one component call, then answers 202 with
    // the result wrapped in OrderResponse.
    @POST
    @ApiOperation(value = "Create Order", response = OrderResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 202, message = "Draft Prescription created successfully.",
                    response = OrderResponse.class),
            @ApiResponse(code = 400, message = "Invalid inputs.", response = OrderResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden",
                    response = OrderResponse.class),
            @ApiResponse(code = 500, message = "Internal server error.",
                    response = OrderResponse.class)})
    public Response createOrder(final OrderRequest orderRequest)
            throws UserInputException, SystemException, ForbiddenAccessException, SystemException {
        OrderResponseEntity orderResponseEntity = orderComponent.saveOrderAndCreatePrescription(orderRequest);
        // The second OrderResponse argument is always null on this path; the entity is the only
        // payload.
        return Response.accepted(new OrderResponse(orderResponseEntity, null)).build();
    }

    // Hands a cart request to the cart component and answers 202 with the result wrapped in a
    // GenericResponseEntity.
    @POST
    @Path("/create-cart")
    @ApiOperation(value = "Create a cart from a handwritten prescription",
            notes = "The prescription files go in documentLinks; "
                    + "pincode is optional and, when given, limits the vendor's medicine search to it. "
                    + "A 1Rx pharmacist builds the cart and it is sent to the vendor's "
                    + "update cart webhook endpoint.",
            response = CreateCartResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 202, message = "Request accepted.",
                    response = CreateCartResponse.class),
            @ApiResponse(code = 400, message = "Invalid inputs."),
            @ApiResponse(code = 403, message = "AccessForbidden"),
            @ApiResponse(code = 500, message = "Internal server error.")})
    public Response createCart(final CreateCartOrderRequest request) throws UserInputException, SystemException {
        CreateCartResponse response = cartRequestComponent.createCart(request);
        // The second GenericResponseEntity argument is null here, matching the other
        // envelope-based handlers.
        return Response.accepted(new GenericResponseEntity<>(response, null)).build();
    }

    // Runs an order search and returns the component's DataTableResponse as the body without an
    // extra envelope, so the client gets the table object itself with status 200.
    @POST
    @Path("/search")
    @ApiOperation(value = "Get Orders List", response = OrderResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 202, message = "List of Orders fetched successfully.",
                    response = OrderResponse.class),
            @ApiResponse(code = 400, message = "Invalid inputs.", response = OrderResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden",
                    response = OrderResponse.class),
            @ApiResponse(code = 500, message = "Internal server error.",
                    response = OrderResponse.class)})
    public Response getOrders(final OrderSearchRequest orderRequest)
            throws UserInputException, SystemException, ForbiddenAccessException, SystemException {
        DataTableResponse<List<SearchOrderResponseEntity>> searchOrderResponse =
                orderComponent.getOrdersList(orderRequest);
        return Response.ok(searchOrderResponse).build();
    }

    // Runs the same kind of search as getOrders but returns an .xlsx spreadsheet; the Produces
    // annotation overrides the class-level JSON type for this method only.
    @POST
    @Path("/export")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    @ApiOperation(value = "Export Searched Order List", response = OrderResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 202, message = "List of Orders fetched successfully.",
                    response = OrderResponse.class),
            @ApiResponse(code = 400, message = "Invalid inputs.", response = OrderResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden",
                    response = OrderResponse.class),
            @ApiResponse(code = 500, message = "Internal server error.",
                    response = OrderResponse.class)})
    public Response exportOrders(final OrderSearchRequest orderRequest)
            throws UserInputException, SystemException, ForbiddenAccessException, SystemException, IOException {
        // The export flag is forced to true before the component sees the request, so any value
        // the client sent in that field is overwritten.
        orderRequest.setIsExport(true);

        Workbook workbook = orderComponent.exportOrdersList(orderRequest);

        // The whole workbook is written into memory and sent as one byte array, so the response
        // size grows with the number of exported rows.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        byte[] excelData = out.toByteArray();
        // The download name is fixed, so every export arrives as order_status_report.xlsx whatever
        // the search criteria were.
        return Response.ok(excelData).header("Content-Disposition", "attachment; filename=\"order_status_report.xlsx\"")
                .build();
    }

    // Streams a prescription as a PDF attachment, looked up by the vendor prescription reference
    // id taken from the pharmacyOrderId path segment.
    @GET
    @Path("/{pharmacyOrderId}/download-prescription")
    @ApiOperation(value = "Download Prescription in Pdf", notes = "Download  Prescription by its order code.",
            response = Response.class)
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Successful file download"),
            @ApiResponse(code = 400, message = "Bad request, e.g., invalid order code"),
            @ApiResponse(code = 404, message = "Order not found"), @ApiResponse(code = 500, message = "Internal server error")})
    public Response downloadPrescriptionByOrderId(
            @PathParam("pharmacyOrderId") final String vendorPrescriptionRefrenceId)
            throws UserInputException, SystemException, ForbiddenAccessException, IOException {

        // The template path "prescription/prescription-short" is the same one the HTML and JPEG
        // downloads pass, so all three formats render the same template.
        Object fileStream = prescriptionComponent
                .downloadPrescriptionByVendorPrescriptionReferenceId(vendorPrescriptionRefrenceId,
                        "prescription/prescription-short");
        // When the component finds nothing, the method returns null instead of a Response; JAX-RS
        // then sends 204 No Content with no body rather than the documented 404.
        if (fileStream == null) {
            return null;
        }
        // The file name is the reference id plus an extension; for example, id "ABC123" gives
        // "ABC123.pdf".
        String fileName = vendorPrescriptionRefrenceId + ".pdf";
        return Response.ok(fileStream).type("application/pdf")
                .header("content-disposition", "attachment; filename = " + fileName).build();
    }

    // Returns the same prescription rendered as an HTML string, shown inline rather than sent as a
    // download.
    @GET
    @Path("/{pharmacyOrderId}/download-html-prescription")
    @ApiOperation(value = "Get Html Prescription", notes = "Get Html Prescription by order code.",
            response = Response.class)
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Successful generate html prescription"),
            @ApiResponse(code = 400, message = "Bad request, e.g., invalid order code"),
            @ApiResponse(code = 404, message = "Order not found"), @ApiResponse(code = 500, message = "Internal server error")})
    public Response getHtmlPrescriptionByOrderId(
            @PathParam("pharmacyOrderId") final String vendorPrescriptionRefrenceId)
            throws UserInputException, SystemException, ForbiddenAccessException, IOException {

        String htmlConent = prescriptionComponent
                .downloadHtmlPrescriptionByVendorPrescriptionReferenceId(vendorPrescriptionRefrenceId,
                        "prescription/prescription-short");
        // A null HTML result leads to a null return and a 204 No Content reply, the same handling
        // as the PDF download.
        if (htmlConent == null) {
            return null;
        }
        // Setting TEXT_HTML here replaces the class-level JSON type for this reply.
        return Response.ok(htmlConent, MediaType.TEXT_HTML_TYPE).build();
    }

    // Returns the prescription as a single JPEG attachment, built from the per-page images the
    // component renders.
    @GET
    @Path("/{pharmacyOrderId}/download-jpeg-prescription")
    @ApiOperation(value = "Get Prescription in jpg format", notes = "Get jpeg Prescription by order code.",
            response = Response.class)
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Successful generate jpeg prescription"),
            @ApiResponse(code = 400, message = "Bad request, e.g., invalid order code"),
            @ApiResponse(code = 404, message = "Order not found"), @ApiResponse(code = 500, message = "Internal server error")})
    public Response getJpegPrescriptionByOrderId(
            @PathParam("pharmacyOrderId") final String vendorPrescriptionReferenceId)
            throws UserInputException, SystemException, ForbiddenAccessException, IOException {

        List<byte[]> jpegPages =
                prescriptionComponent.downloadJpegPrescriptionByVendorPrescriptionReferenceId(
                        vendorPrescriptionReferenceId, "prescription/prescription-short");

        // CollectionUtils.isEmpty is true for both a null list and an empty list, so either case
        // gives a null return and a 204 reply.
        if (CollectionUtils.isEmpty(jpegPages)) {
            return null;
        }

        // The page images are stacked top to bottom into one picture; for example, a three-page
        // prescription becomes one tall JPEG.
        Object combinedJpeg = JpegCombiner.combineJpegsVertically(jpegPages);

        // Named like the PDF download; id "ABC123" gives "ABC123.jpg".
        String fileName = vendorPrescriptionReferenceId + ".jpg";
        return Response.ok(combinedJpeg, "image/jpeg")
                .header("content-disposition", "attachment; filename = " + fileName).build();
    }

    // Returns one order's status and rewrites the cancelled case into the form this API exposes.
    @GET
    @Path("/{pharmacyOrderId}/status")
    @ApiOperation(value = "Get Order Status", response = OrderStatusResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Order status returned successfully.",
                    response = OrderStatusResponse.class),
            @ApiResponse(code = 400, message = "Invalid inputs.",
                    response = OrderStatusResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden",
                    response = OrderStatusResponse.class),
            @ApiResponse(code = 500, message = "Internal server error.",
                    response = OrderStatusResponse.class)})
    public Response getOrderStatus(@PathParam("pharmacyOrderId") final String vendorPrescriptionRefrenceId)
            throws UserInputException, SystemException, ForbiddenAccessException, IOException {

        OrderStatusResponseEntity orderStatusResponseEntity =
                orderComponent.getPrxStatusByVendorPrescriptionReferenceId(vendorPrescriptionRefrenceId);
        // The literal comes first in the comparison, so a null status just fails to match.
        // Matching ignores case, so "canceled" and "CANCELED" are both caught.
        if ("Canceled".equalsIgnoreCase(orderStatusResponseEntity.getStatus())) {
            // A match is replaced with "CANCELLED", and the cancel code is filled in from the
            // stored reason through the enum lookup. For example, status "Canceled" becomes
            // "CANCELLED" together with the code that getNameFromReason maps the reason to. Any
            // other status passes through unchanged.
            orderStatusResponseEntity.setStatus("CANCELLED");
            orderStatusResponseEntity.setOrderCancelCode(OrderCancellationReasonEnum.getNameFromReason(
                    (orderStatusResponseEntity.getReason())));
        }
        return Response.ok(new OrderStatusResponse(orderStatusResponseEntity, null)).build();
    }

    // Fetches full order details and wraps them in OrderWebhookResponse; the payload type suggests
    // it is the same shape the webhooks carry.
    @GET
    @Path("/{pharmacyOrderId}")
    @ApiOperation(value = "Get Order details", response = OrderWebhookResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Order details returned successfully.",
                    response = OrderWebhookResponse.class),
            @ApiResponse(code = 400, message = "Invalid inputs.",
                    response = OrderWebhookResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden",
                    response = OrderWebhookResponse.class),
            @ApiResponse(code = 500, message = "Internal server error.",
                    response = OrderWebhookResponse.class)})
    public Response getOrderDetails(@PathParam("pharmacyOrderId") final String vendorPrescriptionRefrenceId)
            throws UserInputException, SystemException, ForbiddenAccessException, IOException {
        OrderWebhookResponseEntity orderWebhookResponseEntity =
                orderComponent.getOrderDetails(vendorPrescriptionRefrenceId);
        return Response.ok(new OrderWebhookResponse(orderWebhookResponseEntity, null)).build();
    }

    // Cancels the order through the component. The reply is always true when the call returns
    // normally, because failure surfaces only as one of the declared exceptions.
    @PUT
    @Path("/{pharmacyOrderId}/cancel")
    @ApiOperation(value = "Cancel Order", response = BooleanResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Order canceled successfully.", response = BooleanResponse.class),
            @ApiResponse(code = 400, message = "Invalid Patient inputs.",
                    response = BooleanResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden",
                    response = BooleanResponse.class),
            @ApiResponse(code = 500, message = "Internal server error.",
                    response = BooleanResponse.class)})
    public Response cancelOrder(@PathParam("pharmacyOrderId") final String vendorPrescriptionRefrenceId)
            throws UserInputException, SystemException, ForbiddenAccessException, IOException {
        orderComponent.cancelOrder(vendorPrescriptionRefrenceId);
        return Response.ok(new BooleanResponse(true, null)).build();
    }

    // Marks an order as prioritized by its vendor reference id. The alternatePhone query parameter
    // is optional; when it is absent, the component receives null.
    @POST
    @Path("/{pharmacyOrderId}/prioritize")
    @ApiOperation(value = "Prioritize Order", response = BooleanResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Order prioritized successfully.",
                    response = BooleanResponse.class),
            @ApiResponse(code = 400, message = "Invalid Patient inputs.",
                    response = BooleanResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden",
                    response = BooleanResponse.class),
            @ApiResponse(code = 500, message = "Internal server error.",
                    response = BooleanResponse.class)})
    public Response prioritizeOrder(@PathParam("pharmacyOrderId") final String vendorPrescriptionReferenceId,
            @QueryParam("alternatePhone") final String alternatePhone)
            throws UserInputException, SystemException, ForbiddenAccessException {
        orderComponent.prioritizeOrder(vendorPrescriptionReferenceId, alternatePhone);
        return Response.ok(new BooleanResponse(true, null)).build();
    }

    // Does the same as prioritizeOrder but finds the order by prescription id, using a different
    // path parameter and component method.
    @POST
    @Path("/{prescriptionId}/prioritize-by-rxid")
    @ApiOperation(value = "Prioritize Order", response = BooleanResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Order prioritized successfully.",
                    response = BooleanResponse.class),
            @ApiResponse(code = 400, message = "Invalid Patient inputs.",
                    response = BooleanResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden",
                    response = BooleanResponse.class),
            @ApiResponse(code = 500, message = "Internal server error.",
                    response = BooleanResponse.class)})
    public Response prioritizeOrderByPrescriptionId(@PathParam("prescriptionId") final String prescriptionId,
            @QueryParam("alternatePhone") final String alternatePhone)
            throws UserInputException, SystemException, ForbiddenAccessException {
        orderComponent.prioritizeOrderByPrescriptionId(prescriptionId, alternatePhone);
        return Response.ok(new BooleanResponse(true, null)).build();
    }

    // Asks the component to send the order's webhooks again; the reply is true whenever no
    // exception was thrown.
    @POST
    @Path("/{pharmacyOrderId}/resync")
    @ApiOperation(value = "Resent the webhooks for the approved order", response = BooleanResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Order webhooks sent successfully.",
                    response = BooleanResponse.class),
            @ApiResponse(code = 400, message = "Invalid Patient inputs.",
                    response = BooleanResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden",
                    response = BooleanResponse.class),
            @ApiResponse(code = 500, message = "Internal server error.",
                    response = BooleanResponse.class)})
    public Response retriggerWebhook(@PathParam("pharmacyOrderId") final String vendorPrescriptionRefrenceId)
            throws UserInputException, SystemException, ForbiddenAccessException, IOException {
        orderComponent.retriggerWebhook(vendorPrescriptionRefrenceId);
        return Response.ok(new BooleanResponse(true, null)).build();
    }

    // Deprecated path kept for video-consultation requests; it converts the request into a regular
    // OrderRequest and creates the order through the video-URL variant of the save.
    @POST
    @Path("/video-consultation")
    @Deprecated
    @ApiOperation(value = "Create Video Consultation Request From Quick Commerce order",
            response = VideoConsultaionOrderResponse.class, notes = "This api has been deprecated. Use Create Order api")
    @ApiResponses(value = {
            @ApiResponse(code = 202, message = "Request accepted successfully.",
                    response = VideoConsultaionOrderResponse.class),
            @ApiResponse(code = 400, message = "Invalid inputs.",
                    response = VideoConsultaionOrderResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden",
                    response = VideoConsultaionOrderResponse.class),
            @ApiResponse(code = 500, message = "Internal server error.",
                    response = VideoConsultaionOrderResponse.class)})
    public Response createVideoConsultationOrder(final VideoConsultationOrderRequest videoConsultationOrderRequest)
            throws UserInputException, SystemException, ForbiddenAccessException, SystemException {
        OrderRequest orderRequest = new OrderRequest();
        // copyProperties copies only the readable and writable properties whose names match
        // between the two beans. Any OrderRequest field with no counterpart in the video request
        // keeps its default value.
        BeanUtils.copyProperties(videoConsultationOrderRequest, orderRequest);
        // Unlike createOrder, this calls the video-URL variant of the save, and its result type
        // differs to match.
        VideoConsultationOrderResponseEntity orderResponseEntity =
                orderComponent.saveOrderAndCreatePrescriptionWithVideoUrl(orderRequest);
        return Response.accepted(new VideoConsultaionOrderResponse(orderResponseEntity)).build();
    }

    // Sets the delivery flag on an order.
    @POST
    @Path("/{pharmacyOrderId}/mark-delivered")
    @ApiOperation(value = "Update Order Delivery Status", response = BooleanResponse.class)
    @ApiResponses(value = {@ApiResponse(code = 200,
            message = "Order Delivery status updated successfully.",
            response = BooleanResponse.class), @ApiResponse(code = 400, message = "Invalid inputs.", response = BooleanResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden",
                    response = BooleanResponse.class),
            @ApiResponse(code = 500, message = "Internal server error.",
                    response = BooleanResponse.class)})
    public Response markOrderDelivered(@PathParam("pharmacyOrderId") final String vendorPrescriptionReferenceId,
            @QueryParam("delivered") @DefaultValue("true") final Boolean delivered)
            throws UserInputException {
        orderComponent.markOrderDelivered(vendorPrescriptionReferenceId, delivered);
        return Response.ok(new BooleanResponse(true, null)).build();
    }

    // Lists the audio recording URLs for an order. The path id is passed straight to the
    // prescription component's order-id lookup, not to a vendor-reference lookup.
    @GET
    @Path("/{pharmacyOrderId}/call/audio")
    @ApiOperation(value = "Get Order Audio Files Url", response = Response.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Audio File Urls fetched successfully.",
                    response = ListResponseEntity.class),
            @ApiResponse(code = 400, message = "Invalid inputs.",
                    response = StringResponse.class),
            @ApiResponse(code = 403, message = "Access Forbidden",
                    response = StringResponse.class),
            @ApiResponse(code = 500, message = "Internal server error.",
                    response = StringResponse.class)})
    public Response getOrderAudioFileUrls(@PathParam("pharmacyOrderId") final String pharmacyOrderId)
            throws UserInputException {
        List<AudioVideoAuditDetails> auditUrlDetails =
                prescriptionComponent.getPrescriptionAudioFileUrlsByOrderId(pharmacyOrderId);
        // The list goes into a ListResponseEntity envelope as it is, so an empty list still yields
        // 200 with an empty collection.
        return Response.ok(new ListResponseEntity(auditUrlDetails)).build();
    }
}
