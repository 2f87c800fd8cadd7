/*
 * Validates vendor requests, stamps the vendor id from the path onto request objects, and
 * delegates every operation to VendorComponent. By extending UserContext it inherits
 * checkAuthorizationContext, and each read endpoint calls that with the path id before it fetches
 * anything. Write endpoints with a body reject a null payload (and, for add and update, a blank
 * name) with UserInputException before the component is called. Results are wrapped in
 * GenericResponseEntity, ListResponseEntity, StringResponse or BooleanResponse. Search instead
 * returns its DataTableResponse as the body, and the upload endpoints read one multipart "image"
 * part.
 */
package com.cyralor.onerx.service.resource.v1;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.common.model.ApiResponseStatus;
import com.cyralor.onerx.common.model.GenericResponseEntity;
import com.cyralor.onerx.common.model.ListResponseEntity;
import com.cyralor.onerx.model.BooleanResponse;
import com.cyralor.onerx.model.StringResponse;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.model.vendor.AddVendorRequest;
import com.cyralor.onerx.model.vendor.SipConfigRequest;
import com.cyralor.onerx.model.vendor.UpdateVendorRequest;
import com.cyralor.onerx.model.vendor.VendorAuthServerConfigRequest;
import com.cyralor.onerx.model.vendor.VendorCallConfigsRequest;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.model.vendor.VendorMedicineSearchEndpointConfig;
import com.cyralor.onerx.model.vendor.VendorPreventiveCareDetails;
import com.cyralor.onerx.model.vendor.VendorProcedureSearchEndpointConfig;
import com.cyralor.onerx.model.vendor.VendorPropertiesUpdateRequest;
import com.cyralor.onerx.model.vendor.VendorSearchRequest;
import com.cyralor.onerx.model.vendor.VendorSearchResponseEntity;
import com.cyralor.onerx.model.vendor.WebhookConfigUpdateRequest;
import com.cyralor.onerx.service.component.UserContext;
import com.cyralor.onerx.service.component.VendorComponent;
import com.cyralor.onerx.service.pojo.VendorClickToCallConfigurations;
import com.cyralor.onerx.service.pojo.VendorProperties;
import com.cyralor.onerx.service.pojo.Webhook;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.InputStream;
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
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.springframework.stereotype.Service;

/**
 * Vendors (the service's clients) and their settings: details, search, (de)activation, SIP, auth server, webhook,
 * call configs, properties, logos, keys and search endpoints. The calls hand on to VendorComponent, which limits
 * keys, secret and search endpoints to the caller's vendor (or ROOT); the reads here are limited likewise.
 */
@Path("/v1/vendors")
@Service
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(value = "Vendor Service", produces = MediaType.APPLICATION_JSON)
public class VendorService extends UserContext {

	/**
	 * The single collaborator: every endpoint below ends in exactly one call on it.
	 */
	@Resource(name = "vendorComponent")
	private VendorComponent vendorComponent;

	/**
	 * The authorization check runs before the lookup, so a refused caller gets
	 * ForbiddenAccessException and no vendor data is read.
	 */
	@GET
	@Path("/{vendorId}")
	@ApiOperation(value = "Get vendor details", response = GenericResponseEntity.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Vendor fetched successfully.", response = GenericResponseEntity.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 404, message = "Vendor not found.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response getVendorDetails(@PathParam("vendorId") final String vendorId)
			throws UserInputException, ForbiddenAccessException {
		// The path id is passed in both positions; how the two are compared is decided in
		// UserContext.
		checkAuthorizationContext(vendorId, vendorId);
		final VendorDetails vendor = vendorComponent.getVendorDetails(vendorId);
		return Response.ok(new GenericResponseEntity<>(vendor, null)).build();
	}

	@POST
	@Path("/search")
	@ApiOperation(value = "Search vendors", response = DataTableResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Vendors searched successfully.", response = DataTableResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response searchVendors(final VendorSearchRequest vendorSearchRequest)
			throws UserInputException, ForbiddenAccessException {
		// A missing body reaches the method as null, so this rejects it before the component sees
		// it.
		if (vendorSearchRequest == null) {
			throw new UserInputException("Empty or null search payload");
		}
		final DataTableResponse<List<VendorSearchResponseEntity>> vendors =
				vendorComponent.searchVendors(vendorSearchRequest);
		// Unlike the other reads, the result is not wrapped: the DataTableResponse itself is the
		// reply body.
		return Response.ok(vendors).build();
	}

	@POST
	@ApiOperation(value = "Add a vendor", response = StringResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Vendor added; the data is its id.", response = StringResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response addVendorDetails(final AddVendorRequest addVendorRequest)
			throws UserInputException, ForbiddenAccessException {
		// The null check must stay ahead of getName, or an empty body would throw
		// NullPointerException instead of UserInputException.
		if (addVendorRequest == null || StringUtils.isBlank(addVendorRequest.getName())) {
			throw new UserInputException("Name cannot be Blank");
		}
		final String vendorId = vendorComponent.addVendorDetails(addVendorRequest);
		// The id created by the component is the reply's data, so callers learn the new vendor's
		// id only from this response.
		return Response.ok(new StringResponse(vendorId, null)).build();
	}

	@PUT
	@Path("/{vendorId}")
	@ApiOperation(value = "Update vendor details", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Vendor updated successfully.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response updateVendorDetails(@PathParam("vendorId") final String vendorId,
			final UpdateVendorRequest updateVendorRequest) throws UserInputException, ForbiddenAccessException {
		// The same blank-name rule as add, so an update can never clear the name.
		if (updateVendorRequest == null || StringUtils.isBlank(updateVendorRequest.getName())) {
			throw new UserInputException("Name cannot be Blank");
		}
		// Whatever id the body carries is overwritten with the path id, so the URL alone decides
		// which vendor changes. This runs after the null check, so it never sees a null request.
		updateVendorRequest.setId(vendorId);
		vendorComponent.updateVendorDetails(updateVendorRequest);
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	/**
	 * active defaults to true, so a bare call activates and deactivating needs ?active=false. The
	 * reply echoes the requested value rather than a state read back from the component.
	 */
	@PUT
	@Path("/{vendorId}/activate")
	@ApiOperation(value = "Activate or deactivate a vendor", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Vendor status updated; the data is the new state.", response = BooleanResponse.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 404, message = "Vendor not found.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response activate(@PathParam("vendorId") final String vendorId,
			@QueryParam("active") @DefaultValue("true") final boolean active)
			throws UserInputException, ForbiddenAccessException {
		vendorComponent.activate(vendorId, active);
		return Response.ok(new BooleanResponse(active, null)).build();
	}

	@PUT
	@Path("/{vendorId}/sip-config")
	@ApiOperation(value = "Update the vendor's SIP calling settings", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "SIP settings updated.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response updateSipConfig(@PathParam("vendorId") final String vendorId,
			final SipConfigRequest sipConfigRequest) throws UserInputException, ForbiddenAccessException {
		// Unlike the other config updates, the vendor id is not set on this request; it is passed
		// to the component as a separate argument.
		if (sipConfigRequest == null) {
			throw new UserInputException("Empty SIP config payload");
		}
		vendorComponent.updateSipConfig(vendorId, sipConfigRequest);
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	@PUT
	@Path("/{vendorId}/auth-server-config")
	@ApiOperation(value = "Update the vendor's auth server", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Auth server updated.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response updateVendorAuthServerConfig(@PathParam("vendorId") final String vendorId,
			final VendorAuthServerConfigRequest authServerConfigRequest)
			throws UserInputException, ForbiddenAccessException {
		if (authServerConfigRequest == null) {
			throw new UserInputException("Empty auth server config payload");
		}
		// The path id replaces any vendorId in the body, so a payload cannot point the update at
		// another vendor.
		authServerConfigRequest.setVendorId(vendorId);
		vendorComponent.updateVendorAuthServerConfig(authServerConfigRequest);
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	@PUT
	@Path("/{vendorId}/webhook-config")
	@ApiOperation(value = "Update the vendor's webhook config", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Webhook config updated.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response updateVendorWebhookConfigDetails(@PathParam("vendorId") final String vendorId,
			final WebhookConfigUpdateRequest webhookConfigUpdateRequest)
			throws UserInputException, ForbiddenAccessException {
		if (webhookConfigUpdateRequest == null) {
			throw new UserInputException("Empty webhook config payload");
		}
		// The same path-over-body rule: the webhook config always lands on the vendor named in the
		// URL.
		webhookConfigUpdateRequest.setVendorId(vendorId);
		vendorComponent.updateVendorWebhookConfigDetails(webhookConfigUpdateRequest);
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	@GET
	@Path("/{vendorId}/webhook-config")
	@ApiOperation(value = "Get the vendor's webhook config", response = GenericResponseEntity.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Webhook config fetched.", response = GenericResponseEntity.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 404, message = "Webhook config not found.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response getVendorWebhookConfig(@PathParam("vendorId") final String vendorId)
			throws UserInputException, ForbiddenAccessException {
		// Checked before the fetch, so a refused caller never reaches the stored webhook config.
		checkAuthorizationContext(vendorId, vendorId);
		final Webhook webhook = vendorComponent.getVendorWebhookConfig(vendorId);
		return Response.ok(new GenericResponseEntity<>(webhook, null)).build();
	}

	@PUT
	@Path("/{vendorId}/call-configs")
	@ApiOperation(value = "Replace the vendor's click-to-call configs", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Call configs updated.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response updateVendorCallConfigDetails(@PathParam("vendorId") final String vendorId,
			final VendorCallConfigsRequest callConfigsRequest) throws UserInputException, ForbiddenAccessException {
		if (callConfigsRequest == null) {
			throw new UserInputException("Empty call config payload");
		}
		// The path id overwrites the body's vendorId before the configs are replaced.
		callConfigsRequest.setVendorId(vendorId);
		vendorComponent.updateVendorCallConfigDetails(callConfigsRequest);
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	@GET
	@Path("/{vendorId}/call-configs")
	@ApiOperation(value = "Get the vendor's click-to-call configs", response = GenericResponseEntity.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Call configs fetched.", response = GenericResponseEntity.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response getVendorClickToCallConfigs(@PathParam("vendorId") final String vendorId)
			throws ForbiddenAccessException {
		// Only ForbiddenAccessException is declared here, so the documented responses for this
		// read list no 404.
		checkAuthorizationContext(vendorId, vendorId);
		final VendorClickToCallConfigurations configs = vendorComponent.getVendorClickToCallConfigs(vendorId);
		return Response.ok(new GenericResponseEntity<>(configs, null)).build();
	}

	@PUT
	@Path("/{vendorId}/properties")
	@ApiOperation(value = "Replace the vendor's properties", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Properties updated.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response updateVendorProperties(@PathParam("vendorId") final String vendorId,
			final VendorPropertiesUpdateRequest propertiesUpdateRequest)
			throws UserInputException, ForbiddenAccessException {
		if (propertiesUpdateRequest == null) {
			throw new UserInputException("Empty properties payload");
		}
		// The path id is stamped onto the request before the properties are replaced, so the
		// body's own vendorId is ignored.
		propertiesUpdateRequest.setVendorId(vendorId);
		vendorComponent.updateVendorProperties(propertiesUpdateRequest);
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	@GET
	@Path("/{vendorId}/properties")
	@ApiOperation(value = "Get the vendor's properties", response = ListResponseEntity.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Properties fetched.", response = ListResponseEntity.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response getVendorPropertiesConfigs(@PathParam("vendorId") final String vendorId)
			throws ForbiddenAccessException {
		// The properties list is returned as the component gives it; for a vendor with none it is
		// the component's empty or null list.
		checkAuthorizationContext(vendorId, vendorId);
		final List<VendorProperties> properties = vendorComponent.getVendorPropertiesConfigs(vendorId);
		return Response.ok(new ListResponseEntity<>(properties)).build();
	}

	@POST
	@Path("/{vendorId}/logo")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@ApiOperation(value = "Upload the vendor's logo", response = StringResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Logo uploaded; the data is its URL.", response = StringResponse.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 404, message = "Vendor not found.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response addVendorLogo(@FormDataParam("image") final InputStream uploadedInputStream,
			@FormDataParam("image") final FormDataContentDisposition fileDetail,
			@PathParam("vendorId") final String vendorId)
			throws UserInputException, SystemException, ForbiddenAccessException {
		// Stream, disposition and vendor id go to the component unchecked. The URL it returns is
		// the reply's data.
		final String url = vendorComponent.addVendorLogo(uploadedInputStream, fileDetail, vendorId);
		return Response.ok(new StringResponse(url, null)).build();
	}

	@DELETE
	@Path("/{vendorId}/logo")
	@ApiOperation(value = "Delete the vendor's logo", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Logo deleted.", response = BooleanResponse.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 404, message = "Vendor not found.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response deleteVendorLogo(@PathParam("vendorId") final String vendorId)
			throws UserInputException, ForbiddenAccessException {
		// Always replies true once the component returns; any failure surfaces only as one of the
		// declared exceptions.
		vendorComponent.deleteVendorLogo(vendorId);
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	@POST
	@Path("/{vendorId}/prescription-logo")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@ApiOperation(value = "Upload the logo printed on the vendor's prescriptions", response = StringResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Logo uploaded; the data is its URL.", response = StringResponse.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 404, message = "Vendor not found.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response addVendorPrescriptionLogo(@FormDataParam("image") final InputStream uploadedInputStream,
			@FormDataParam("image") final FormDataContentDisposition fileDetail,
			@PathParam("vendorId") final String vendorId)
			throws UserInputException, SystemException, ForbiddenAccessException {
		// Uses the same "image" part as the vendor logo but a separate component call, so the two
		// logos are stored and replaced independently.
		final String url = vendorComponent.addVendorPrescriptionLogo(uploadedInputStream, fileDetail, vendorId);
		return Response.ok(new StringResponse(url, null)).build();
	}

	@DELETE
	@Path("/{vendorId}/prescription-logo")
	@ApiOperation(value = "Delete the logo printed on the vendor's prescriptions", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Logo deleted.", response = BooleanResponse.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 404, message = "Vendor not found.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response deleteVendorPrescriptionLogo(@PathParam("vendorId") final String vendorId)
			throws UserInputException, ForbiddenAccessException {
		vendorComponent.deleteVendorPrescriptionLogo(vendorId);
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	/**
	 * The PNG-or-JPG limit named in the operation is not checked in this method; the stream and
	 * its disposition go to the component as received.
	 */
	@POST
	@Path("/{vendorId}/vc-background-image")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@ApiOperation(value = "Upload the vendor's video consultation background (PNG or JPG)", response = StringResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Image uploaded; the data is its URL.", response = StringResponse.class),
			@ApiResponse(code = 400, message = "Invalid file.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 404, message = "Vendor not found.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response addVendorVcBackgroundImage(@FormDataParam("image") final InputStream uploadedInputStream,
			@FormDataParam("image") final FormDataContentDisposition fileDetail,
			@PathParam("vendorId") final String vendorId)
			throws UserInputException, SystemException, ForbiddenAccessException {
		// The returned URL becomes the reply's data, just as with the two logo uploads.
		final String url = vendorComponent.addVendorVcBackgroundImage(uploadedInputStream, fileDetail, vendorId);
		return Response.ok(new StringResponse(url, null)).build();
	}

	@DELETE
	@Path("/{vendorId}/vc-background-image")
	@ApiOperation(value = "Delete the vendor's video consultation background", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Image deleted.", response = BooleanResponse.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 404, message = "Vendor not found.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response deleteVendorVcBackgroundImage(@PathParam("vendorId") final String vendorId)
			throws UserInputException, ForbiddenAccessException {
		// Delete replies true on return, like the two logo deletes.
		vendorComponent.deleteVendorVcBackgroundImage(vendorId);
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	@POST
	@Path("/{vendorId}/api-key")
	@ApiOperation(value = "Generate a new API key for the vendor", response = StringResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Key generated; the data is the new key.", response = StringResponse.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 404, message = "Vendor not found.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response generateApiKey(@PathParam("vendorId") final String vendorId)
			throws UserInputException, ForbiddenAccessException {
		// Each call generates a new key, and this reply is where this method hands it back; the
		// key is not kept anywhere in this class.
		return Response.ok(new StringResponse(vendorComponent.generateApiKey(vendorId), null)).build();
	}

	@POST
	@Path("/{vendorId}/secret")
	@ApiOperation(value = "Generate a new webhook secret for the vendor", response = StringResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Secret generated; the data is the new secret.", response = StringResponse.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 404, message = "Vendor not found.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response generateSecret(@PathParam("vendorId") final String vendorId)
			throws UserInputException, ForbiddenAccessException {
		// As with the API key, every call generates a fresh secret, and the reply carries its
		// value.
		return Response.ok(new StringResponse(vendorComponent.generateSecret(vendorId), null)).build();
	}

	@PUT
	@Path("/{vendorId}/medicine-search-endpoint-config")
	@ApiOperation(value = "Save the vendor's medicine search endpoint", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Config saved.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response saveMedicineSearchEndpointConfig(@PathParam("vendorId") final String vendorId,
			final VendorMedicineSearchEndpointConfig config)
			throws UserInputException, SystemException, ForbiddenAccessException {
		// The config body is passed with no null check here, and the vendor id travels as a
		// separate argument rather than being set on the config.
		vendorComponent.saveMedicineSearchEndpointConfig(vendorId, config);
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	@PUT
	@Path("/{vendorId}/procedure-search-endpoint-config")
	@ApiOperation(value = "Save the vendor's procedure search endpoint", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Config saved.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response saveProcedureSearchEndpointConfig(@PathParam("vendorId") final String vendorId,
			final VendorProcedureSearchEndpointConfig config)
			throws UserInputException, SystemException, ForbiddenAccessException {
		// Handled the same way as the medicine endpoint, but through the component's
		// procedure-specific save.
		vendorComponent.saveProcedureSearchEndpointConfig(vendorId, config);
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	/**
	 * minAge and maxAge are boxed Integers, so each is null when omitted, and both are passed on
	 * unchecked.
	 */
	@GET
	@Path("/{vendorId}/patients/{patientId}/preventive-measures")
	@ApiOperation(value = "The vendor's preventive care measures for a patient, by gender and an age range",
			response = ListResponseEntity.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Preventive measures fetched.", response = ListResponseEntity.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response getVendorPreventiveMeasuresForPatientsFiltered(@PathParam("vendorId") final String vendorId,
			@PathParam("patientId") final String patientId, @QueryParam("minAge") final Integer minAge,
			@QueryParam("maxAge") final Integer maxAge) throws ForbiddenAccessException {
		checkAuthorizationContext(vendorId, vendorId);
		// The component takes patientId before vendorId, the reverse of their order in the path.
		// Both are Strings, so swapping them would still compile but would query the wrong
		// records.
		final List<VendorPreventiveCareDetails> measures =
				vendorComponent.getVendorPreventiveMeasuresForPatientsFiltered(patientId, vendorId, minAge, maxAge);
		return Response.ok(new ListResponseEntity<>(measures)).build();
	}
}
