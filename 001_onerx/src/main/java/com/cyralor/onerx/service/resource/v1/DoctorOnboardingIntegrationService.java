/*
 * Exposes machine-to-machine endpoints under /v1/integration for onboarding and maintaining
 * doctors and for looking up vendors. They are hidden from the Swagger docs and do not extend
 * UserContext. Every endpoint first checks the key in the x-1rx-integration-api-key header through
 * IntegrationAuthUtil.verify, then delegates to DoctorComponent, UserComponent or VendorComponent.
 * DoctorRepository is used only to reject a create whose explicit doctor id already exists. The
 * by-code update endpoints return how many doctors matched the given code.
 */
package com.cyralor.onerx.service.resource.v1;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.OneTime;
import com.cyralor.onerx.model.doctor.CreateDoctorResponse;
import com.cyralor.onerx.model.doctor.DoctorDetails;
import com.cyralor.onerx.model.doctor.IntegrationCreateDoctorRequest;
import com.cyralor.onerx.model.doctor.IntegrationDoctorBankDetailsRequest;
import com.cyralor.onerx.model.doctor.IntegrationDoctorKycPhotoRequest;
import com.cyralor.onerx.model.doctor.IntegrationDoctorProfilePicRequest;
import com.cyralor.onerx.model.doctor.IntegrationUpdateDoctorRequest;
import com.cyralor.onerx.service.component.DoctorComponent;
import com.cyralor.onerx.service.component.UserComponent;
import com.cyralor.onerx.service.component.VendorComponent;
import com.cyralor.onerx.service.repository.DoctorRepository;
import com.cyralor.onerx.service.util.IntegrationAuthUtil;

import io.swagger.annotations.Api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import springfox.documentation.annotations.ApiIgnore;

@Path("/v1/integration")
@Service
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@ApiIgnore
@Api(value = "Integration Services", hidden = true, produces = MediaType.APPLICATION_JSON)
public class DoctorOnboardingIntegrationService {

    private static final Logger log = LogManager.getLogger(DoctorOnboardingIntegrationService.class);

    /**
     * Package-visible so other code in this package can share the same header name; every method
     * reads its key from this header.
     */
    static final String AUTH_HEADER_NAME = "x-1rx-integration-api-key";

    @Resource(name = "doctorComponent")
    private DoctorComponent doctorComponent;

    /**
     * Used only by createDoctor, for the duplicate-id lookup before delegating.
     */
    @Resource(name = "doctorRepository")
    private DoctorRepository doctorRepository;

    @Resource(name = "vendorComponent")
    private VendorComponent vendorComponent;

    @Resource(name = "userComponent")
    private UserComponent userComponent;

    @Autowired
    private IntegrationAuthUtil integrationAuthUtil;

    @POST
    @Path("/doctors")
    public Response createDoctor(@HeaderParam(AUTH_HEADER_NAME) final String apiKey,
                                 final IntegrationCreateDoctorRequest request)
            throws UserInputException, SystemException, ForbiddenAccessException {
        // Verification runs before the body is inspected, so an unauthenticated call with an empty
        // body gets the verify failure rather than the empty-body UserInputException.
        this.integrationAuthUtil.verify(apiKey);
        if (request == null) {
            throw new UserInputException("Request body cannot be empty");
        }
        // The duplicate check applies only when the caller supplies a non-blank doctor id; a blank
        // or missing id goes straight to creation. A hit returns 409 with a plain-text message
        // instead of throwing, so no exception mapper is involved.
        if (StringUtils.isNotBlank(request.getDoctorId()) && this.doctorRepository.findById(request.getDoctorId()).isPresent()) {
            DoctorOnboardingIntegrationService.log.info("Integration createDoctor conflict: doctorId {} already exists", request.getDoctorId());
            return Response.status(HttpStatus.CONFLICT.value())
                    .entity("Doctor with id " + request.getDoctorId() + " already exists.")
                    .build();
        }
        final DoctorDetails doctor = this.doctorComponent.createDoctorFromIntegration(request);
        return Response.ok(new CreateDoctorResponse(doctor, null)).build();
    }

    @PUT
    @Path("/doctors/{id}")
    public Response updateDoctor(@HeaderParam(AUTH_HEADER_NAME) final String apiKey,
                                 @PathParam("id") final String doctorId,
                                 final IntegrationUpdateDoctorRequest request)
            throws UserInputException, SystemException, ForbiddenAccessException {
        this.integrationAuthUtil.verify(apiKey);
        // Unlike the other write endpoints, there is no null-body check here; the path id and the
        // request go to the component unchanged.
        final DoctorDetails doctor = this.doctorComponent.updateDoctorFromIntegration(doctorId, request);
        return Response.ok(new CreateDoctorResponse(doctor, null)).build();
    }

    /**
     * This literal path and the kyc-photo and bank-details paths share the PUT /doctors/{segment}
     * shape with updateDoctor. Under JAX-RS matching, the template with more literal characters
     * takes precedence, so these routes win over the {id} template.
     */
    @PUT
    @Path("/doctors/profile-pic")
    public Response updateDoctorProfilePicByCode(@HeaderParam(AUTH_HEADER_NAME) final String apiKey,
                                                 final IntegrationDoctorProfilePicRequest request)
            throws UserInputException, SystemException, ForbiddenAccessException {
        this.integrationAuthUtil.verify(apiKey);
        if (request == null) {
            throw new UserInputException("Request body cannot be empty");
        }
        // The count is whatever the component reports for the doctor code. Zero matches still
        // returns 200, with the text "Updated profile pic for 0 doctor(s)."
        final int updated = this.doctorComponent.updateProfilePicByDoctorCode(request.getDoctorCode(), request.getProfilePicUrl());
        return Response.ok("Updated profile pic for " + updated + " doctor(s).").build();
    }

    @PUT
    @Path("/doctors/kyc-photo")
    public Response updateDoctorKycPhotoByCode(@HeaderParam(AUTH_HEADER_NAME) final String apiKey,
                                               final IntegrationDoctorKycPhotoRequest request)
            throws UserInputException, ForbiddenAccessException {
        this.integrationAuthUtil.verify(apiKey);
        if (request == null) {
            throw new UserInputException("Request body cannot be empty");
        }
        final int updated = this.doctorComponent.updateKycPhotoByDoctorCode(request.getDoctorCode(), request.getKycPhotoUrl());
        // Unlike the sibling by-code endpoints, this one returns a JSON object holding both the
        // numeric "updated" count and the message, so clients can read the count without parsing
        // text.
        final Map<String, Object> body = new HashMap<>();
        body.put("updated", updated);
        body.put("message", "Updated KYC photo for " + updated + " doctor(s).");
        return Response.ok(body).build();
    }

    @PUT
    @Path("/doctors/bank-details")
    public Response updateDoctorBankDetails(@HeaderParam(AUTH_HEADER_NAME) final String apiKey,
                                            final IntegrationDoctorBankDetailsRequest request)
            throws UserInputException, SystemException, ForbiddenAccessException {
        this.integrationAuthUtil.verify(apiKey);
        if (request == null) {
            throw new UserInputException("Request body cannot be empty");
        }
        final int updated = this.doctorComponent.updateBankDetailsByDoctorCode(request.getDoctorCode(), request.getBankDetails());
        return Response.ok("Updated bank details for " + updated + " doctor(s).").build();
    }

    @PUT
    @Path("/doctors/{id}/status")
    public Response updateDoctorStatus(@HeaderParam(AUTH_HEADER_NAME) final String apiKey,
                                       @PathParam("id") final String doctorId,
                                       @QueryParam("deactivate") @DefaultValue("false") final boolean deactivate)
            throws ForbiddenAccessException, ResourceNotFoundException {
        this.integrationAuthUtil.verify(apiKey);
        // The query flag is inverted into an active flag: deactivate=true passes false, and an
        // omitted flag defaults to false, which passes true. A ResourceNotFoundException from the
        // component propagates to the caller.
        this.userComponent.updateStatusFromIntegration(doctorId, !deactivate);
        return Response.ok().build();
    }

    @GET
    @Path("/vendors")
    public Response searchVendor(@HeaderParam(AUTH_HEADER_NAME) final String apiKey,
                                 @QueryParam("vendorSearch") final String vendorSearchParam,
                                 @QueryParam("length") final Integer length)
            throws ForbiddenAccessException {
        this.integrationAuthUtil.verify(apiKey);
        // Both query parameters go to the component as received. Either may be null when omitted,
        // since length is a boxed Integer and has no default.
        final List<OneTime> vendors = this.vendorComponent.autoSuggestVendor(vendorSearchParam, length);
        return Response.ok(vendors).build();
    }
}
