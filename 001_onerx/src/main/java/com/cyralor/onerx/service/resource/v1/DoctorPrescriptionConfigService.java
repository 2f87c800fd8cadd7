/*
 * Lets a doctor manage their own prescription set-up, with one thin shell per operation. Each
 * shell checks its input, resolves the caller's doctor id and hands both to the single
 * PrescriptionConfigComponent. The input guards (requireBody, requireFile) run before doctorId()
 * is evaluated, so a bad payload from a login with no doctor id gets 400, not 403. Results are
 * wrapped by kind: updates and deletes answer ok(), uploads return the component's string in a
 * StringResponse, additions return the saved item in a GenericResponseEntity, and searches return
 * the component's DataTableResponse as is. The class holds no state of its own besides the
 * component.
 */
package com.cyralor.onerx.service.resource.v1;

import com.cyralor.onerx.common.exception.model.FileUploadException;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.common.model.ApiResponseStatus;
import com.cyralor.onerx.common.model.GenericResponseEntity;
import com.cyralor.onerx.model.BooleanResponse;
import com.cyralor.onerx.model.StringResponse;
import com.cyralor.onerx.model.doctor.PrescriptionMargin;
import com.cyralor.onerx.model.doctor.PrintConfig;
import com.cyralor.onerx.model.doctor.TemplateType;
import com.cyralor.onerx.model.doctor.UseTemplate;
import com.cyralor.onerx.model.doctor.VitalConfig;
import com.cyralor.onerx.model.prescription.advise.AdviseDetails;
import com.cyralor.onerx.model.prescription.advise.NewAdvise;
import com.cyralor.onerx.model.prescription.diagnosis.DiagnosisDetails;
import com.cyralor.onerx.model.prescription.diagnosis.NewDiagnosis;
import com.cyralor.onerx.model.prescription.investigation.InvestigationDetails;
import com.cyralor.onerx.model.prescription.investigation.NewInvestigation;
import com.cyralor.onerx.model.prescription.medicine.DoctorMedicineReference;
import com.cyralor.onerx.model.prescription.procedure.NewProcedure;
import com.cyralor.onerx.model.prescription.procedure.ProcedureDetails;
import com.cyralor.onerx.model.prescription.symptom.NewSymptom;
import com.cyralor.onerx.model.prescription.symptom.SymptomDetails;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.model.search.DataTableSearchRequest;
import com.cyralor.onerx.service.component.PrescriptionConfigComponent;
import com.cyralor.onerx.service.component.UserContext;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.InputStream;
import java.util.List;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.springframework.stereotype.Service;

/**
 * The calling doctor's own prescription set-up: template, print layout (margins, printed sections, vitals, footer,
 * header, signature) and the quick reference lists (advise, diagnosis, investigations, medicines, procedures,
 * symptoms). Every call acts on the doctor id of the caller.
 */
@Path("/v1/doctors/prescription-configuration")
@Service
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(value = "Doctor Prescription Config Service", produces = MediaType.APPLICATION_JSON)
public class DoctorPrescriptionConfigService extends UserContext {

    /**
     * The only collaborator; every endpoint below ends in exactly one call on it, resolved by the
     * component's BEAN_NAME.
     */
    @Resource(name = PrescriptionConfigComponent.BEAN_NAME)
    private PrescriptionConfigComponent prescriptionConfigComponent;

    /* --------------------------------- template --------------------------------- */

    @POST
    @Path("/template")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @ApiOperation(value = "Upload the prescription template image", response = StringResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Template uploaded successfully.", response = StringResponse.class),
            @ApiResponse(code = 400, message = "Invalid payload.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
            @ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class)})
    public Response addTemplate(@FormDataParam("image") final InputStream uploadedInputStream,
                                @FormDataParam("image") final FormDataContentDisposition fileDetail)
            throws UserInputException, ForbiddenAccessException, ResourceNotFoundException, FileUploadException {
        // Runs before doctorId(), which is evaluated only as an argument of the next call, so a
        // missing file yields 400 whoever the caller is.
        requireFile(uploadedInputStream, fileDetail);
        // The raw stream and its part header are both handed on; nothing in this class reads or
        // closes the stream.
        final String url = prescriptionConfigComponent.addTemplate(uploadedInputStream, fileDetail, doctorId());
        // The component's returned string is sent back in a StringResponse with status 200.
        return Response.ok(new StringResponse(url, null)).build();
    }

    /**
     * Takes no body or id: the caller's doctor id alone selects what is removed.
     */
    @DELETE
    @Path("/template")
    @ApiOperation(value = "Remove the prescription template image", response = BooleanResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Template removed successfully.", response = BooleanResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
            @ApiResponse(code = 404, message = "Prescription configuration not found.", response = ApiResponseStatus.class),
            @ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class)})
    public Response deleteTemplate() throws ForbiddenAccessException, ResourceNotFoundException {
        // A missing configuration surfaces as the component's ResourceNotFoundException, which is
        // not caught here.
        prescriptionConfigComponent.deleteTemplate(doctorId());
        // ok() answers true whenever the component call returns without throwing.
        return ok();
    }

    /**
     * Kept apart from the upload, so switching the template on or off sends no file.
     */
    @PUT
    @Path("/use-template")
    @ApiOperation(value = "Switch the uploaded prescription template on or off", response = BooleanResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Template use updated successfully.", response = BooleanResponse.class),
            @ApiResponse(code = 400, message = "Invalid payload.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
            @ApiResponse(code = 404, message = "Prescription configuration not found.", response = ApiResponseStatus.class)})
    public Response setUseTemplate(final UseTemplate useTemplate)
            throws UserInputException, ForbiddenAccessException, ResourceNotFoundException {
        // A null UseTemplate body is refused with 400 before the caller's doctor id is looked up.
        requireBody(useTemplate);
        // The doctor id passed is always the caller's, resolved from the login, never a value
        // taken from the request.
        prescriptionConfigComponent.setUseTemplate(useTemplate, doctorId());
        // Every successful update in this class answers with the same BooleanResponse, so clients
        // cannot tell updates apart by the response body.
        return ok();
    }

    /**
     * Unlike the other PUTs here, no requireBody check runs, so a null TemplateType reaches the
     * component as is.
     */
    @PUT
    @Path("/template-type")
    @ApiOperation(value = "Choose the prescription template type", response = BooleanResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Template type updated successfully.", response = BooleanResponse.class),
            @ApiResponse(code = 400, message = "Invalid template type.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
            @ApiResponse(code = 404, message = "Prescription configuration not found.", response = ApiResponseStatus.class)})
    public Response updatePrescriptionTemplateType(final TemplateType templateType)
            throws UserInputException, ForbiddenAccessException {
        // doctorId() still runs first as an argument, so a login with no doctor id gets 403 before
        // the component is called.
        prescriptionConfigComponent.updatePrescriptionTemplateType(templateType, doctorId());
        return ok();
    }

    /* --------------------------------- print layout --------------------------------- */

    @PUT
    @Path("/print-config")
    @ApiOperation(value = "Choose the sections printed on the prescription", response = BooleanResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Print configuration updated successfully.", response = BooleanResponse.class),
            @ApiResponse(code = 400, message = "Invalid payload.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
            @ApiResponse(code = 404, message = "Prescription configuration not found.", response = ApiResponseStatus.class)})
    public Response updatePrintConfig(final PrintConfig printConfig)
            throws UserInputException, ForbiddenAccessException, ResourceNotFoundException {
        // For example, a PUT with an empty body from a login with no doctor id gets 400 here, not
        // 403, because this check comes first.
        requireBody(printConfig);
        // The section choices are handed to the component unread; this layer only checks that a
        // body exists.
        prescriptionConfigComponent.updatePrintConfig(printConfig, doctorId());
        return ok();
    }

    /**
     * Margin values are not range-checked in this class; any bounds on them lie with the
     * component.
     */
    @PUT
    @Path("/margin")
    @ApiOperation(value = "Set the prescription page margins", response = BooleanResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Margins updated successfully.", response = BooleanResponse.class),
            @ApiResponse(code = 400, message = "Invalid payload.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
            @ApiResponse(code = 404, message = "Prescription configuration not found.", response = ApiResponseStatus.class)})
    public Response updatePrescriptionMargin(final PrescriptionMargin prescriptionMargin)
            throws UserInputException, ForbiddenAccessException, ResourceNotFoundException {
        // Same body guard as the other layout PUTs: a null body becomes a 400 UserInputException.
        requireBody(prescriptionMargin);
        // The 404 listed above can only come from this component call, since the guards throw
        // other types.
        prescriptionConfigComponent.updatePrescriptionMargin(prescriptionMargin, doctorId());
        return ok();
    }

    /**
     * Vitals are set through their own body type and path, apart from the print-config sections.
     */
    @PUT
    @Path("/vital-config")
    @ApiOperation(value = "Choose whether vitals are printed", response = BooleanResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Vital configuration updated successfully.", response = BooleanResponse.class),
            @ApiResponse(code = 400, message = "Invalid payload.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
            @ApiResponse(code = 404, message = "Prescription configuration not found.", response = ApiResponseStatus.class)})
    public Response updateVitalConfig(final VitalConfig vitalConfig)
            throws UserInputException, ForbiddenAccessException, ResourceNotFoundException {
        requireBody(vitalConfig);
        prescriptionConfigComponent.updateVitalConfig(vitalConfig, doctorId());
        return ok();
    }

    /**
     * Same multipart shape as the template upload: the file must arrive in the part named image,
     * and both parameters bind that one part.
     */
    @POST
    @Path("/footer")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @ApiOperation(value = "Upload the prescription footer image", response = StringResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Footer uploaded successfully.", response = StringResponse.class),
            @ApiResponse(code = 400, message = "Invalid payload.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
            @ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class)})
    public Response addFooter(@FormDataParam("image") final InputStream uploadedInputStream,
                              @FormDataParam("image") final FormDataContentDisposition fileDetail)
            throws UserInputException, ForbiddenAccessException, ResourceNotFoundException, FileUploadException {
        // Rejects a request whose image part is missing or has a blank file name before the
        // component is called.
        requireFile(uploadedInputStream, fileDetail);
        // A FileUploadException here can only come from the component, since the guards above
        // throw only UserInputException and ForbiddenAccessException.
        final String url = prescriptionConfigComponent.addFooter(uploadedInputStream, fileDetail, doctorId());
        // Uses the same reply shape as the template upload, with the component's string inside.
        return Response.ok(new StringResponse(url, null)).build();
    }

    @DELETE
    @Path("/footer")
    @ApiOperation(value = "Remove the prescription footer image", response = BooleanResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Footer removed successfully.", response = BooleanResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
            @ApiResponse(code = 404, message = "Prescription configuration not found.", response = ApiResponseStatus.class)})
    public Response deleteFooter() throws ForbiddenAccessException, ResourceNotFoundException {
        // Only two checked failures are possible here: the forbidden one from doctorId() and the
        // not-found one from the component.
        prescriptionConfigComponent.deleteFooter(doctorId());
        return ok();
    }

    /**
     * The header, footer, template and signature uploads differ only in the component method they
     * call and the exceptions they declare.
     */
    @POST
    @Path("/header")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @ApiOperation(value = "Upload the prescription header image", response = StringResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Header uploaded successfully.", response = StringResponse.class),
            @ApiResponse(code = 400, message = "Invalid payload.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
            @ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class)})
    public Response addHeader(@FormDataParam("image") final InputStream uploadedInputStream,
                              @FormDataParam("image") final FormDataContentDisposition fileDetail)
            throws UserInputException, ForbiddenAccessException, ResourceNotFoundException, FileUploadException {
        // The guard checks presence only; this class does not inspect the image's content type or
        // size.
        requireFile(uploadedInputStream, fileDetail);
        final String url = prescriptionConfigComponent.addHeader(uploadedInputStream, fileDetail, doctorId());
        return Response.ok(new StringResponse(url, null)).build();
    }

    /**
     * Each image kind has its own DELETE on the same path as its upload POST.
     */
    @DELETE
    @Path("/header")
    @ApiOperation(value = "Remove the prescription header image", response = BooleanResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Header removed successfully.", response = BooleanResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
            @ApiResponse(code = 404, message = "Prescription configuration not found.", response = ApiResponseStatus.class)})
    public Response deleteHeader() throws ForbiddenAccessException, ResourceNotFoundException {
        // No id is sent: removing the header is keyed by the caller's doctor id alone.
        prescriptionConfigComponent.deleteHeader(doctorId());
        return ok();
    }

    /**
     * Unlike the other uploads, this one declares SystemException in place of FileUploadException,
     * so that is the checked type its component call may raise.
     */
    @POST
    @Path("/signature")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @ApiOperation(value = "Upload the doctor's signature image", response = StringResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Signature uploaded successfully.", response = StringResponse.class),
            @ApiResponse(code = 400, message = "Invalid payload.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
            @ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class)})
    public Response addSignature(@FormDataParam("image") final InputStream uploadedInputStream,
                                 @FormDataParam("image") final FormDataContentDisposition fileDetail)
            throws UserInputException, ForbiddenAccessException, ResourceNotFoundException, SystemException {
        requireFile(uploadedInputStream, fileDetail);
        final String url = prescriptionConfigComponent.addSignature(uploadedInputStream, fileDetail, doctorId());
        return Response.ok(new StringResponse(url, null)).build();
    }

    @DELETE
    @Path("/signature")
    @ApiOperation(value = "Remove the doctor's signature image", response = BooleanResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Signature removed successfully.", response = BooleanResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
            @ApiResponse(code = 404, message = "Prescription configuration not found.", response = ApiResponseStatus.class)})
    public Response deleteSignature() throws ForbiddenAccessException, ResourceNotFoundException {
        // The path takes no id, so the target is always the caller's own doctor id.
        prescriptionConfigComponent.deleteSignature(doctorId());
        return ok();
    }

    /* --------------------------------- quick references: add --------------------------------- */

    @POST
    @Path("/advises")
    @ApiOperation(value = "Add an advise to the doctor's quick reference", response = GenericResponseEntity.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Advise added successfully.", response = GenericResponseEntity.class),
            @ApiResponse(code = 400, message = "Invalid payload.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response addAdvise(final NewAdvise advise) throws UserInputException, ForbiddenAccessException {
        // The body is not null-checked here as it is for the PUTs, so any rejection of a null or
        // incomplete advise comes from the component as a UserInputException.
        final AdviseDetails details = prescriptionConfigComponent.addAdviseForQuickRefrence(advise, doctorId());
        // The saved item is sent back inside a GenericResponseEntity, whereas the PUTs answer only
        // true.
        return Response.ok(new GenericResponseEntity<>(details, null)).build();
    }

    /**
     * The request and response types differ: NewDiagnosis goes in and DiagnosisDetails comes out.
     */
    @POST
    @Path("/diagnosis")
    @ApiOperation(value = "Add a diagnosis to the doctor's quick reference", response = GenericResponseEntity.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Diagnosis added successfully.", response = GenericResponseEntity.class),
            @ApiResponse(code = 400, message = "Invalid payload.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response addDiagnosis(final NewDiagnosis diagnosis) throws UserInputException, ForbiddenAccessException {
        // The doctor id is resolved before the body reaches the component, so a non-doctor gets
        // 403 whatever diagnosis it sends.
        final DiagnosisDetails details = prescriptionConfigComponent.addDiagnosisForQuickReference(diagnosis, doctorId());
        return Response.ok(new GenericResponseEntity<>(details, null)).build();
    }

    @POST
    @Path("/investigations")
    @ApiOperation(value = "Add an investigation to the doctor's quick reference", response = GenericResponseEntity.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Investigation added successfully.", response = GenericResponseEntity.class),
            @ApiResponse(code = 400, message = "Invalid payload.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response addInvestigation(final NewInvestigation investigation)
            throws UserInputException, ForbiddenAccessException {
        final InvestigationDetails details =
                prescriptionConfigComponent.addInvestigationForQuickRefrence(investigation, doctorId());
        return Response.ok(new GenericResponseEntity<>(details, null)).build();
    }

    @POST
    @Path("/procedures")
    @ApiOperation(value = "Add a test/procedure to the doctor's quick reference", response = GenericResponseEntity.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Procedure added successfully.", response = GenericResponseEntity.class),
            @ApiResponse(code = 400, message = "Invalid payload.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response addProcedure(final NewProcedure procedure) throws UserInputException, ForbiddenAccessException {
        // Tests and procedures share this one endpoint and type; this layer makes no distinction
        // between them.
        final ProcedureDetails details = prescriptionConfigComponent.addProcedureForQuickReference(procedure, doctorId());
        return Response.ok(new GenericResponseEntity<>(details, null)).build();
    }

    @POST
    @Path("/symptoms")
    @ApiOperation(value = "Add a symptom to the doctor's quick reference", response = GenericResponseEntity.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Symptom added successfully.", response = GenericResponseEntity.class),
            @ApiResponse(code = 400, message = "Invalid payload.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response addSymptom(final NewSymptom symptom) throws UserInputException, ForbiddenAccessException {
        final SymptomDetails details = prescriptionConfigComponent.addSymptomsForQuickReference(symptom, doctorId());
        return Response.ok(new GenericResponseEntity<>(details, null)).build();
    }

    @POST
    @Path("/medicines")
    @ApiOperation(value = "Add a medicine to the doctor's quick reference", response = GenericResponseEntity.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Medicine added successfully.", response = GenericResponseEntity.class),
            @ApiResponse(code = 400, message = "Invalid payload.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response addMedicine(final DoctorMedicineReference medicine) throws UserInputException, ForbiddenAccessException {
        // Unlike the other adds, the request and response share the type DoctorMedicineReference,
        // so the saved medicine comes back in the shape the client sent.
        final DoctorMedicineReference saved = prescriptionConfigComponent.addMedicine(medicine, doctorId());
        return Response.ok(new GenericResponseEntity<>(saved, null)).build();
    }

    /* --------------------------------- quick references: delete --------------------------------- */

    @DELETE
    @Path("/advises/{id}")
    @ApiOperation(value = "Remove an advise from the doctor's quick reference", response = BooleanResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Advise removed successfully.", response = BooleanResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response deleteAdvise(@PathParam("id") final int id) throws ForbiddenAccessException {
        // JAX-RS converts the int path id before this method runs; a non-numeric id is answered
        // with 404 by the framework and never reaches here.
        prescriptionConfigComponent.deleteAdvise(id, doctorId());
        // The reply is true whenever the component returns normally; this layer does not check
        // that the id existed.
        return ok();
    }

    @DELETE
    @Path("/diagnosis/{id}")
    @ApiOperation(value = "Remove a diagnosis from the doctor's quick reference", response = BooleanResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Diagnosis removed successfully.", response = BooleanResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response deleteDiagnosis(@PathParam("id") final int id) throws ForbiddenAccessException {
        // No body is read; the item is named only by the path id, together with the caller's
        // doctor id.
        prescriptionConfigComponent.deleteDiagnosis(id, doctorId());
        return ok();
    }

    /**
     * The investigation paths are plural while the diagnosis paths are singular; clients must use
     * each path exactly as written.
     */
    @DELETE
    @Path("/investigations/{id}")
    @ApiOperation(value = "Remove an investigation from the doctor's quick reference", response = BooleanResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Investigation removed successfully.", response = BooleanResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response deleteInvestigation(@PathParam("id") final int id) throws ForbiddenAccessException {
        prescriptionConfigComponent.deleteInvestigation(id, doctorId());
        return ok();
    }

    /**
     * Shares the /medicines path with addMedicine; the DELETE method and the id segment tell the
     * two apart.
     */
    @DELETE
    @Path("/medicines/{id}")
    @ApiOperation(value = "Remove a medicine from the doctor's quick reference", response = BooleanResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Medicine removed successfully.", response = BooleanResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response deleteMedicine(@PathParam("id") final int id) throws ForbiddenAccessException {
        prescriptionConfigComponent.deleteMedicine(id, doctorId());
        return ok();
    }

    @DELETE
    @Path("/procedures/{id}")
    @ApiOperation(value = "Remove a test/procedure from the doctor's quick reference", response = BooleanResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Procedure removed successfully.", response = BooleanResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response deleteProcedure(@PathParam("id") final int id) throws ForbiddenAccessException {
        prescriptionConfigComponent.deleteProcedure(id, doctorId());
        return ok();
    }

    @DELETE
    @Path("/symptoms/{id}")
    @ApiOperation(value = "Remove a symptom from the doctor's quick reference", response = BooleanResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Symptom removed successfully.", response = BooleanResponse.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response deleteSymptom(@PathParam("id") final int id) throws ForbiddenAccessException {
        prescriptionConfigComponent.deleteSymptom(id, doctorId());
        return ok();
    }

    /* --------------------------------- quick references: search --------------------------------- */

    @POST
    @Path("/advises/search")
    @ApiOperation(value = "Search the doctor's quick reference advises", response = DataTableResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Advises fetched successfully.", response = DataTableResponse.class),
            @ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response searchAdvise(final DataTableSearchRequest searchRequest)
            throws UserInputException, SystemException, ForbiddenAccessException {
        // A search without a body is refused with 400; only the body's presence is checked here,
        // none of its fields.
        requireBody(searchRequest);
        // The caller's doctor id goes with the request, and the component's DataTableResponse is
        // sent back without a further wrapper.
        final DataTableResponse<List<AdviseDetails>> response = prescriptionConfigComponent.searchAdvise(searchRequest, doctorId());
        return Response.ok(response).build();
    }

    @POST
    @Path("/diagnosis/search")
    @ApiOperation(value = "Search the doctor's quick reference diagnosis", response = DataTableResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Diagnosis fetched successfully.", response = DataTableResponse.class),
            @ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response searchDiagnosis(final DataTableSearchRequest searchRequest)
            throws UserInputException, SystemException, ForbiddenAccessException {
        requireBody(searchRequest);
        // The SystemException that searches declare can only come from the component call, since
        // the guards throw other types.
        final DataTableResponse<List<DiagnosisDetails>> response = prescriptionConfigComponent.searchDiagnosis(searchRequest, doctorId());
        return Response.ok(response).build();
    }

    @POST
    @Path("/investigations/search")
    @ApiOperation(value = "Search the doctor's quick reference investigations", response = DataTableResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Investigations fetched successfully.", response = DataTableResponse.class),
            @ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response searchInvestigations(final DataTableSearchRequest searchRequest)
            throws UserInputException, SystemException, ForbiddenAccessException {
        // Each search sits at its list's path plus /search and uses POST because the criteria
        // travel in the body.
        requireBody(searchRequest);
        final DataTableResponse<List<InvestigationDetails>> response =
                prescriptionConfigComponent.searchInvestigations(searchRequest, doctorId());
        return Response.ok(response).build();
    }

    @POST
    @Path("/medicines/search")
    @ApiOperation(value = "Search the doctor's quick reference medicines", response = DataTableResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Medicines fetched successfully.", response = DataTableResponse.class),
            @ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response searchMedicines(final DataTableSearchRequest searchRequest)
            throws UserInputException, SystemException, ForbiddenAccessException {
        requireBody(searchRequest);
        // Calls searchMedicine, singular, even though the endpoint and this method use medicines.
        final DataTableResponse<List<DoctorMedicineReference>> response =
                prescriptionConfigComponent.searchMedicine(searchRequest, doctorId());
        return Response.ok(response).build();
    }

    @POST
    @Path("/procedures/search")
    @ApiOperation(value = "Search the doctor's quick reference tests/procedures", response = DataTableResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Procedures fetched successfully.", response = DataTableResponse.class),
            @ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response searchProcedures(final DataTableSearchRequest searchRequest)
            throws UserInputException, SystemException, ForbiddenAccessException {
        // Every list's search shares the DataTableSearchRequest type, so one request shape serves
        // all six.
        requireBody(searchRequest);
        final DataTableResponse<List<ProcedureDetails>> response =
                prescriptionConfigComponent.searchProcedures(searchRequest, doctorId());
        return Response.ok(response).build();
    }

    @POST
    @Path("/symptoms/search")
    @ApiOperation(value = "Search the doctor's quick reference symptoms", response = DataTableResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Symptoms fetched successfully.", response = DataTableResponse.class),
            @ApiResponse(code = 400, message = "Invalid inputs.", response = ApiResponseStatus.class),
            @ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class)})
    public Response searchSymptoms(final DataTableSearchRequest searchRequest)
            throws UserInputException, SystemException, ForbiddenAccessException {
        // Same guard as the other searches, so a missing body never reaches searchSymptoms.
        requireBody(searchRequest);
        final DataTableResponse<List<SymptomDetails>> response = prescriptionConfigComponent.searchSymptoms(searchRequest, doctorId());
        return Response.ok(response).build();
    }

    /** The caller's doctor id; a login that is not (or does not work for) a doctor has no configuration. */
    private String doctorId() throws ForbiddenAccessException {
        // Read through the inherited getDoctorId(); how a login gets its doctor id is settled
        // outside this class.
        final String doctorId = getDoctorId();
        // isBlank treats null, empty and whitespace-only alike, so all three are refused as a
        // non-doctor login.
        if (StringUtils.isBlank(doctorId)) {
            // Mapped to 403 rather than 400 because nothing in the request is malformed; the login
            // simply has no doctor id.
            throw new ForbiddenAccessException("Only a doctor can change the prescription configuration.");
        }
        // Called once per request as a method argument, after the input guards have passed.
        return doctorId;
    }

    /**
     * Catches only a missing body; a body that is present but empty is accepted.
     */
    private static void requireBody(final Object body) throws UserInputException {
        if (body == null) {
            // The message is the same for every endpoint that uses this guard, so it does not say
            // which body was missing.
            throw new UserInputException("Empty or null request payload");
        }
    }

    /**
     * Both parameters bind the same multipart part: one is its content, the other its
     * Content-Disposition header carrying the file name.
     */
    private static void requireFile(final InputStream uploadedInputStream, final FormDataContentDisposition fileDetail)
            throws UserInputException {
        // All three must be present; for example, a multipart request that names its file part
        // file instead of image leaves both parameters null and is refused here.
        if (uploadedInputStream == null || fileDetail == null || StringUtils.isBlank(fileDetail.getFileName())) {
            throw new UserInputException("No image uploaded: send the file as the multipart field 'image'.");
        }
    }

    /**
     * The shared reply for every update and delete in this class; true only means that no
     * exception was thrown.
     */
    private static Response ok() {
        // A new BooleanResponse is built on every call rather than shared.
        return Response.ok(new BooleanResponse(true, null)).build();
    }
}
