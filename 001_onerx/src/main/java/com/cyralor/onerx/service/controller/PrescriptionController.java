/*
 * Serves the server-rendered prescription pages, and a few action endpoints, by filling a Spring
 * MVC ModelAndView for each request. Most handlers first check the "authorized" request attribute
 * and then build a context map through PrescriptionComponent, using the doctor, vendor and role
 * supplied by the inherited getters. They copy every context entry into the model, pick a view
 * name, and turn UserInputException, ForbiddenAccessException and other exceptions into the 400,
 * 403 and 500 views. The new-prescription and patient-prescription pages send a prescription-start
 * webhook only after the model is built, because the payload is read from the same context map.
 * The detail page also adds video-call data, an SOP URL, dosage defaults and SKU order history.
 * Patient phone numbers in the model are encrypted before rendering when encryption is enabled.
 */
package com.cyralor.onerx.service.controller;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.appointment.family.MemberAppointmentDetail;
import com.cyralor.onerx.model.autosuggest.AutoSuggest;
import com.cyralor.onerx.model.doctor.DoctorDetails;
import com.cyralor.onerx.model.patient.PatientDetails;
import com.cyralor.onerx.model.patient.group.FamilyPatientDetails;
import com.cyralor.onerx.model.prescription.PrescriptionDetails;
import com.cyralor.onerx.model.prescription.PrescriptionMedicineDetails;
import com.cyralor.onerx.model.prescription.SkuOrderHistory;
import com.cyralor.onerx.model.prescription.webhook.PrescriptionStartWebhook;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.service.component.AppointmentComponent;
import com.cyralor.onerx.service.component.CommonUtilityComponent;
import com.cyralor.onerx.service.component.DoctorComponent;
import com.cyralor.onerx.service.component.DoctorVcBackgroundComponent;
import com.cyralor.onerx.service.component.OnerxCacheManager;
import com.cyralor.onerx.service.component.OnetimeComponent;
import com.cyralor.onerx.service.component.OrderComponent;
import com.cyralor.onerx.service.component.PatientComponent;
import com.cyralor.onerx.service.component.PrescriptionComponent;
import com.cyralor.onerx.service.component.VendorComponent;
import com.cyralor.onerx.service.component.WebhookComponent;
import com.cyralor.onerx.service.constant.MedicineCategoryEnums;
import com.cyralor.onerx.service.fitness.component.FitnessLookupComponent;
import com.cyralor.onerx.service.fitness.entity.FitnessAssessmentEntity;
import com.cyralor.onerx.service.pojo.Webhook;
import com.cyralor.onerx.service.pojo.dosage.BatchDosageRecommendationResponse;
import com.cyralor.onerx.service.pojo.dosage.DosageRecommendation;
import com.cyralor.onerx.service.repository.CallAuditRepository;
import com.cyralor.onerx.service.repository.MedicineServiceRepository;
import com.cyralor.onerx.service.repository.video.VideoCallingRepository;
import com.cyralor.onerx.service.util.MobileCryptoUtil;
import com.cyralor.onerx.service.util.OneRxUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Request identity comes from the inherited getDoctorId, getVendorId and getRole, so every handler
 * reads the current doctor and vendor from ParentController rather than from its own parameters.
 */
@Controller
public class PrescriptionController extends ParentController {

    /**
     * Log.
     */
    private static final Logger log = LogManager.getLogger(PrescriptionController.class);

    /**
     * Common attributes.
     */
    private static final String ERROR_PAGE_400 = "400";
    /**
     * Model key under which every error view receives its human-readable message.
     */
    private static final String ERROR_MESSAGE = "errorMessage";
    private static final String ERROR_PAGE_500 = "500";
    private static final String ERROR_PAGE_403 = "403";
    /**
     * Set to false by the full-page prescription views so the template hides its left menu.
     */
    private static final String SHOW_LEFT_MENU = "showLeftMenu";
    /**
     * Prepended to a mobile number before encryption, so "9876543210" is encrypted as
     * "09876543210"; it is public, so other classes can reuse the same prefix.
     */
    public static final String PREFIX_0 = "0";

    /**
     * Prefix for every redirect built here, for example appBasePath + "/dashboard" or appBasePath
     * + "/patients/prescription/" + id.
     */
    @Value("${onerx.app.basepath}")
    private String appBasePath;

    /**
     * Defaults to true when the property is absent; when it is false, encryptPatientMobileNumber
     * leaves phone numbers in the model unchanged.
     */
    @Value("${mobile.encryption.enabled:true}")
    private boolean mobileEncryptionEnabled;

    @Value("${onerx.secret.mobile.secret.key}")
    private String secret;

    @Resource(name = "patientComponent")
    private PatientComponent patientComponent;

    @Resource(name = "doctorVcBackgroundComponent")
    private DoctorVcBackgroundComponent doctorVcBackgroundComponent;

    @Resource(name = "fitnessLookupComponent")
    private FitnessLookupComponent fitnessLookupComponent;

    @Resource(name = "doctorComponent")
    private DoctorComponent doctorComponent;

    @Resource(name = "prescriptionComponent")
    private PrescriptionComponent prescriptionComponent;

    @Resource(name = "vendorComponent")
    private VendorComponent vendorComponent;

    @Resource(name = "onetimeComponent")
    private OnetimeComponent onetimeComponent;

    @Resource(name = "appointmentComponent")
    private AppointmentComponent appointmentComponent;

    @Resource(name = "webhookComponent")
    private WebhookComponent webhookComponent;

    @Resource(name = "orderComponent")
    private OrderComponent orderComponent;

    /**
     * Cached lookups used for per-vendor flags such as sipCallingEnabled and for the webhook
     * configuration read by sendPrescriptionStartWebhook.
     */
    @Resource(name = "1rxCacheManager")
    private OnerxCacheManager onerxCacheManager;

    @Resource(name = "videoCallingRepository")
    private VideoCallingRepository videoCallingRepository;

    @Resource(name = "callAuditRepository")
    private CallAuditRepository callAuditRepository;

    @Resource(name = "medicineServiceRepository")
    MedicineServiceRepository medicineServiceRepository;

    @Resource(name = "mobileCryptoUtil")
    private MobileCryptoUtil mobileCryptoUtil;

    @Resource(name = "commonUtilityComponent")
    private CommonUtilityComponent commonUtilityComponent;

    /**
     * Prescription list page with no patient selected; the context is loaded with null patient and
     * appointment ids, so only doctor and vendor data reach the model.
     */
    @RequestMapping(value = { "/app/prescriptions" }, method = RequestMethod.GET)
    public ModelAndView loadPrescriptionWithOutPatient(@RequestAttribute("authorized") boolean authorized,
            @RequestParam(name = "spa", defaultValue = "false") Boolean spa)
            throws UserInputException, SystemException, ForbiddenAccessException {

        ModelAndView mav = new ModelAndView();

        if (authorized == false) {
            mav.setViewName(ERROR_PAGE_403);
            mav.addObject(ERROR_MESSAGE, "Invalid Session token or Access Forbidden");
            return mav;
        }

        // The vendor dropdown and the SIP flag are computed before the try block, so failures in
        // getAllVendors or getVendor propagate out of the method instead of becoming error views.
        if (StringUtils.equals(getVendorId(), "ROOT")) {
            List<VendorDetails> vendors = vendorComponent.getAllVendors();
            List<AutoSuggest> vendorDropdown = new ArrayList<>();
            for (VendorDetails v : vendors) {
                vendorDropdown.add(new AutoSuggest(v.getName(), v.getId()));
            }
            mav.addObject("vendors", vendorDropdown);
        }
        String vendorId = getVendorId();
        // Only a concrete vendor has its own vendor record to read the SIP calling flag from; the
        // ROOT vendor gets the dropdown instead.
        if (!"ROOT".equalsIgnoreCase(vendorId)) {
            boolean sipCallingEnabled = onerxCacheManager.getVendor(vendorId).isSipCallingEnabled();
            mav.addObject("sipCallingEnabled", sipCallingEnabled);
        }
        try {

            Map<String, Object> contexts = new HashMap<>();

            log.info("Showing Prescription for without patient: {}", getDoctorId());

            // Fills the map in place; the nulls mean no patient or appointment is in scope for
            // this page.
            prescriptionComponent.loadCommonContexts(contexts, null, null, getDoctorId(), vendorId, getRole());

            // Each context entry becomes a model attribute under the same key, so the view names
            // must match the keys that loadCommonContexts writes.
            contexts.forEach(mav::addObject);

            // BooleanUtils.isTrue treats null as false, so only an explicit spa=true selects the
            // fragment view used by the single-page shell.
            if (BooleanUtils.isTrue(spa)) {
                mav.setViewName("fragments/prescription/view-prescription-fragment");
            } else {
                mav.setViewName("view-prescription");
            }
            mav.addObject("isProTemplate", true);
            mav.addObject(SHOW_LEFT_MENU, false);

        } catch (UserInputException rfe) {
            log.error("Error while loading Prescription config. message={}", rfe.getMessage(), rfe);
            mav.setViewName(ERROR_PAGE_400);
            mav.addObject(ERROR_MESSAGE, rfe.getMessage());
        } catch (ForbiddenAccessException rfe) {
            log.error("Error while loading Prescription config. message={}", rfe.getMessage(), rfe);
            mav.setViewName(ERROR_PAGE_403);
            mav.addObject(ERROR_MESSAGE, rfe.getMessage());
        } catch (Exception rfe) {
            log.error("Error while loading Prescription config. message={}", rfe.getMessage(), rfe);
            mav.setViewName(ERROR_PAGE_500);
            mav.addObject(ERROR_MESSAGE, rfe.getMessage());
        }

        return mav;
    }

    /**
     * Update page restricted to role values "1" and "6"; any other role, or an unauthorized
     * request, gets the 403 view with the session message.
     */
    @RequestMapping(value = { "/app/prescriptions/update" }, method = RequestMethod.GET)
    public ModelAndView loadUpdatePrescriptionPage(@RequestAttribute("authorized") boolean authorized,
            @RequestParam(name = "spa", defaultValue = "false") Boolean spa) {

        ModelAndView mav = new ModelAndView();

        // Both conditions are checked before any data is loaded, so a rejected request never
        // reaches vendorComponent or prescriptionComponent.
        if (!authorized || !(StringUtils.equals(getRole(), "1") || (StringUtils.equals(getRole(), "6")))) {
            mav.setViewName(ERROR_PAGE_403);
            mav.addObject(ERROR_MESSAGE, "Invalid Session token or Access Forbidden");
            return mav;
        }

        try {
            // Unlike the list page, the vendor dropdown is built inside the try block here, so a
            // failure while loading vendors yields the 500 view.
            if (StringUtils.equals(getVendorId(), "ROOT")) {
                List<VendorDetails> vendors = vendorComponent.getAllVendors();
                List<AutoSuggest> vendorDropdown = new ArrayList<>();
                for (VendorDetails v : vendors) {
                    vendorDropdown.add(new AutoSuggest(v.getName(), v.getId()));
                }
                mav.addObject("vendors", vendorDropdown);
            }
            Map<String, Object> contexts = new HashMap<>();
            prescriptionComponent.loadCommonContexts(contexts, null, null, // NOPMD
                    getDoctorId(), getVendorId(), getRole());
            contexts.forEach(mav::addObject);
            mav.setViewName("update-prescription");
            mav.addObject("isProTemplate", true);
            mav.addObject(SHOW_LEFT_MENU, false);

        } catch (Exception rfe) {
            log.error("Error while loading Update Prescription page. message={}", rfe.getMessage(), rfe);
            mav.setViewName(ERROR_PAGE_500);
            mav.addObject(ERROR_MESSAGE, rfe.getMessage());
        }

        return mav;
    }

    /**
     * Moves to the next Draft or Hold prescription after the given one for the current doctor and
     * vendor; any failure is shown as the same end-of-list message rather than as an error page.
     */
    @RequestMapping(value = { "/app/prescriptions/next-draft-rx/{prescriptionId}" }, method = RequestMethod.GET)
    public ModelAndView loadNextDraftRx(@RequestAttribute("authorized") boolean authorized,
            @PathVariable("prescriptionId") String prescriptionId,
            @RequestParam(name = "spa", defaultValue = "false") Boolean spa)
            throws UserInputException, SystemException, ForbiddenAccessException {

        ModelAndView mav = new ModelAndView();

        if (authorized == false) {
            mav.setViewName(ERROR_PAGE_403);
            return mav;
        }
        try {
            String nextDraftRx = prescriptionComponent.getNextDraftOrHoldPrescriptionId(getDoctorId(), getVendorId(),
                    prescriptionId);

            // A null id means there is no further Draft or Hold prescription, so the list view is
            // shown with the end-of-list message.
            if (nextDraftRx == null) {
                mav.setViewName("view-prescription");
                mav.addObject(ERROR_MESSAGE, "You have reached the end of the list.");
                return mav;
            }

            // In SPA mode the detail page is rendered within this same request, so the shell
            // receives markup; otherwise the browser is redirected to the detail URL.
            if (BooleanUtils.isTrue(spa)) {
                return getPrescriptionDetails(authorized, nextDraftRx, spa);
            }

            return new ModelAndView("redirect:" + appBasePath + "/patients/prescription/" + nextDraftRx);
        } catch (Exception rfe) {
            log.error("Error while loading Prescription config. message={}", rfe.getMessage(), rfe);
            mav.setViewName("view-prescription");
            mav.addObject(ERROR_MESSAGE, "You have reached the end of the list.");
        }

        return mav;
    }

    /**
     * Blank new-prescription page; the model gets an empty PrescriptionDetails with status "Draft"
     * plus the common doctor and vendor contexts.
     */
    @RequestMapping(value = { "/app/prescriptions/new" }, method = RequestMethod.GET)
    public ModelAndView loadNewPrescription(@RequestAttribute("authorized") boolean authorized)
            throws UserInputException, SystemException, ForbiddenAccessException {

        ModelAndView mav = new ModelAndView();

        if (authorized == false) {
            mav.setViewName(ERROR_PAGE_403);
            return mav;
        }

        try {

            Map<String, Object> contexts = new HashMap<>();

            log.info("Showing Prescription for Doctor: {}", getDoctorId());

            prescriptionComponent.loadCommonContexts(contexts, null, null, getDoctorId(), getVendorId(), getRole());

            PrescriptionDetails newPrescription = new PrescriptionDetails();
            newPrescription.setStatus("Draft");

            // Placed into the map before it is copied so the view receives the draft object under
            // the key that the detail pages also use.
            contexts.put("prescriptionDetails", newPrescription);

            contexts.forEach(mav::addObject);

            mav.setViewName("add-new-prescription");
            mav.addObject("isProTemplate", true);
            mav.addObject(SHOW_LEFT_MENU, false);
            // The role is exposed so the template can branch on it; the same role value drives the
            // access checks in other handlers.
            mav.addObject("roleId", getRole());
            // The webhook is sent after the model is complete, and failures inside it are only
            // logged, so a webhook problem does not replace the page with an error view.
            sendPrescriptionStartWebhook(getVendorId(), contexts);

        } catch (UserInputException rfe) {
            log.error("Error while loading Prescription config. message={}", rfe.getMessage(), rfe);
            mav.setViewName(ERROR_PAGE_400);
            mav.addObject(ERROR_MESSAGE, rfe.getMessage());
        } catch (ForbiddenAccessException rfe) {
            log.error("Error while loading Prescription config. message={}", rfe.getMessage(), rfe);
            mav.setViewName(ERROR_PAGE_403);
            mav.addObject(ERROR_MESSAGE, rfe.getMessage());
        } catch (Exception rfe) {
            log.error("Error while loading Prescription config. message={}", rfe.getMessage(), rfe);
            mav.setViewName(ERROR_PAGE_500);
            mav.addObject(ERROR_MESSAGE, rfe.getMessage());
        }

        return mav;
    }

    /**
     * Load prescription.
     *
     * @param authorized
     * @param patientId
     * @param appointmentId
     * @param spa
     * @param response
     * @return
     * @throws UserInputException
     * @throws SystemException
     * @throws ForbiddenAccessException
     */
    @RequestMapping(value = { "/app/patients/{patientId}/prescription" }, method = RequestMethod.GET)
    public ModelAndView loadPrescription(@RequestAttribute("authorized") boolean authorized,
            @PathVariable String patientId,
            @RequestParam(value = "myRxAppointmentId", required = false) String appointmentId,
            @RequestParam(name = "spa", defaultValue = "false") Boolean spa, HttpServletResponse response)
            throws UserInputException, SystemException, ForbiddenAccessException {

        // Prescription page for one patient, optionally tied to an appointment through
        // myRxAppointmentId; the doctor's template setting decides between the basic and the main
        // layout.
        ModelAndView mav = new ModelAndView();

        // In SPA mode the HTTP status is also set to 403 so the client-side caller can detect the
        // rejection; both paths render the 403 view.
        if (authorized == false) {
            if (spa) {
                response.setStatus(403);
                mav.setViewName(ERROR_PAGE_403);
            }
            mav.setViewName(ERROR_PAGE_403);
            return mav;
        }

        try {

            Map<String, Object> contexts = new HashMap<>();

            log.info("Showing Prescription for Doctor: {}", getDoctorId());

            // The patient id and the optional appointment id let loadCommonContexts add patient,
            // family and appointment entries, which the webhook payload later reads.
            prescriptionComponent.loadCommonContexts(contexts, patientId, appointmentId, getDoctorId(), getVendorId(),
                    getRole());

            contexts.forEach(mav::addObject);
            DoctorDetails doctorDetails = (DoctorDetails) contexts.get("doctorDetails");
            // Defaults to BASIC when the doctor or their prescription config is missing; a config
            // whose template is null or any other value selects prescription-main, because only
            // the exact string "BASIC" picks the basic layout.
            String templateType = "BASIC";
            if (doctorDetails != null && doctorDetails.getPrescriptionConfig() != null) {
                templateType = doctorDetails.getPrescriptionConfig().getPrescriptionVisualTemplate();
            }
            PatientDetails patientDetail = (PatientDetails) contexts.get("patientDetail");
            // The model holds the same PatientDetails object as the map, so replacing the phone
            // fields here changes what the view renders even though the model was already filled.
            encryptPatientMobileNumber(patientDetail);
            if ("BASIC".equals(templateType)) {
                if (BooleanUtils.isTrue(spa)) {
                    mav.setViewName("prescription/basic-prescription-spa");
                } else {
                    mav.setViewName("prescription/basic-prescription");
                }

            } else {
                mav.setViewName("prescription/prescription-main");
            }
            PrescriptionDetails newPrescription = new PrescriptionDetails();
            newPrescription.setStatus("Draft");

            contexts.put("prescriptionDetails", newPrescription);

            // Copying the map again re-adds the existing keys with the same values and adds the
            // new prescriptionDetails entry.
            contexts.forEach(mav::addObject);

            // Sent after the draft is added; the payload takes only the family, appointment and
            // patient entries from the map.
            sendPrescriptionStartWebhook(getVendorId(), contexts);

        } catch (UserInputException rfe) {
            log.error("Error while loading Prescription config. message={}", rfe.getMessage(), rfe);
            mav.setViewName(ERROR_PAGE_400);
            mav.addObject(ERROR_MESSAGE, rfe.getMessage());
        } catch (ForbiddenAccessException rfe) {
            log.error("Error while loading Prescription config. message={}", rfe.getMessage(), rfe);
            mav.setViewName(ERROR_PAGE_403);
            mav.addObject(ERROR_MESSAGE, rfe.getMessage());
        } catch (Exception rfe) {
            log.error("Error while loading Prescription config. message={}", rfe.getMessage(), rfe);
            mav.setViewName(ERROR_PAGE_500);
            mav.addObject(ERROR_MESSAGE, rfe.getMessage());
        }

        return mav;
    }

    /**
     * Only sets the view and the prescription id; no audit data is read here.
     */
    @RequestMapping(value = { "/app/prescriptions/{prescriptionId}/audit" }, method = RequestMethod.GET)
    public ModelAndView getPrescriptionAuditDetails(@RequestAttribute("authorized") boolean authorized,
            @PathVariable("prescriptionId") String prescriptionId)
            throws UserInputException, SystemException, ForbiddenAccessException {

        ModelAndView mav = new ModelAndView();

        if (authorized == false) {
            mav.setViewName(ERROR_PAGE_403);
            return mav;
        }

        try {

            mav.setViewName("prescription/prescription-audit-details");
            mav.addObject("isProTemplate", true);
            mav.addObject(SHOW_LEFT_MENU, false);
            mav.addObject("rxId", prescriptionId);

        } catch (Exception rfe) {
            log.error("Error while loading prescription Audit Details. message={}", rfe.getMessage(), rfe);
            mav.setViewName(ERROR_PAGE_500);
            mav.addObject(ERROR_MESSAGE, rfe.getMessage());
        }

        return mav;
    }

    /**
     * Like the audit page, this sets only the view and the rxId attribute, with no lookup
     * performed in this handler.
     */
    @RequestMapping(value = { "/app/prescriptions/{prescriptionId}/call/rating" }, method = RequestMethod.GET)
    public ModelAndView getPrescriptionCallRatingDetails(@RequestAttribute("authorized") boolean authorized,
            @PathVariable("prescriptionId") String prescriptionId)
            throws UserInputException, SystemException, ForbiddenAccessException {

        ModelAndView mav = new ModelAndView();

        if (authorized == false) {
            mav.setViewName(ERROR_PAGE_403);
            return mav;
        }

        try {

            mav.setViewName("prescription/prescription-call-rating");
            mav.addObject("isProTemplate", true);
            mav.addObject(SHOW_LEFT_MENU, false);
            mav.addObject("rxId", prescriptionId);

        } catch (Exception rfe) {
            log.error("Error while loading prescription Audit Details. message={}", rfe.getMessage(), rfe);
            mav.setViewName(ERROR_PAGE_500);
            mav.addObject(ERROR_MESSAGE, rfe.getMessage());
        }

        return mav;
    }

    /**
     * @param vendorId
     * @param contexts
     */

    private void sendPrescriptionStartWebhook(String vendorId, Map<String, Object> contexts) throws SystemException {

        // Builds and sends the vendor's prescription-start webhook; a missing config, a blank URL
        // or any error while sending ends the method with a log entry, so callers continue
        // regardless.
        Webhook webhookConfig = null;
        try {
            webhookConfig = onerxCacheManager.getWebhookByVendorId(vendorId);
        } catch (ResourceNotFoundException e) {
            log.error("Webhook config not found for vendorId = {} ", vendorId, e);
            // A vendor with no webhook config is normal here; returning early keeps webhookConfig
            // from being used while null.
            return;
        }
        try {

            if (StringUtils.isBlank(webhookConfig.getWebhookUrlForPrescriptionStart())) {
                log.info("Prescription start webhook not configured for {}", vendorId);
                return;
            }

            // A fresh authorization token is requested for the vendor on every send, before the
            // payload is built.
            String oauthToken = prescriptionComponent.getAuthorizationToken(vendorId);

            // Built from the same map that populated the page, so the webhook reports the ids of
            // the family, appointment and patient being shown.
            PrescriptionStartWebhook payload = preparePrescriptionStartWebhookPayloadFromCommonContext(contexts);

            webhookComponent.processPrescriptionWebhookRequest(getVendorId(), payload,
                    webhookConfig.getWebhookUrlForPrescriptionStart(), null, HttpMethod.POST, null, webhookConfig,
                    oauthToken, null);
        } catch (Exception e) {
            log.error("Error while sending start webhook", e);
        }

    }

    /**
     * Load prescription.
     *
     * @param authorized
     * @param prescriptionId
     * @param spa
     * @return
     * @throws UserInputException
     * @throws SystemException
     * @throws ForbiddenAccessException
     */

    @RequestMapping(value = { "/app/patients/prescription/{prescriptionId}" }, method = RequestMethod.GET)
    public ModelAndView getPrescriptionDetails(@RequestAttribute("authorized") boolean authorized,
            @PathVariable("prescriptionId") String prescriptionId,
            @RequestParam(name = "spa", defaultValue = "false") Boolean spa)
            throws UserInputException, SystemException, ForbiddenAccessException {

        // Detail page for an existing prescription; the checks run in a fixed order: fitness
        // redirect, doctor presence, doctor ownership, template choice, validation override, then
        // the Draft/Hold enrichment and order history.
        ModelAndView mav = new ModelAndView();

        if (authorized == false) {
            mav.setViewName(ERROR_PAGE_403);
            return mav;
        }

        // Checked before any prescription data is loaded; a prescription linked to a fitness
        // assessment always redirects to the fitness console, for example
        // /fitness/console/42?spa=true in SPA mode.
        Optional<FitnessAssessmentEntity> fitness = fitnessLookupComponent.findByPrescriptionId(prescriptionId);
        if (fitness.isPresent()) {
            mav.setViewName("redirect:" + appBasePath + "/fitness/console/" + fitness.get().getId()
                    + (BooleanUtils.isTrue(spa) ? "?spa=true" : ""));
            return mav;
        } 

        try {

            // The returned map already holds prescriptionDetails, doctorDetails and patientDetail;
            // these three are cast and used below.
            Map<String, Object> contexts = prescriptionComponent.getPrescriptionDetailsContext(prescriptionId);

            contexts.forEach(mav::addObject);
            DoctorDetails doctorDetails = (DoctorDetails) contexts.get("doctorDetails");
            // With no doctor in the context the page cannot be rendered, so the user goes to the
            // dashboard, keeping the SPA flag.
            if (doctorDetails == null) {
                mav.setViewName("redirect:" + appBasePath + "/dashboard" + (BooleanUtils.isTrue(spa) ? "?spa=true" : ""));
                return mav;
            }
            // A prescription owned by another doctor redirects to the dashboard; this redirect
            // does not carry the spa flag.
            if (!doctorDetails.getDoctorId().equals(getDoctorId())) {
                return new ModelAndView("redirect:" + appBasePath + "/dashboard");
            }
            // Same template rule as loadPrescription: anything other than "BASIC", including null,
            // selects the add-prescription view.
            String templateType = "BASIC";
            if (doctorDetails != null && doctorDetails.getPrescriptionConfig() != null) {
                templateType = doctorDetails.getPrescriptionConfig().getPrescriptionVisualTemplate();
            }

            if ("BASIC".equals(templateType)) {
                if (BooleanUtils.isTrue(spa)) {
                    mav.setViewName("prescription/basic-prescription-spa");
                } else {
                    mav.setViewName("prescription/basic-prescription");
                }
            } else {
                mav.setViewName("add-prescription");
            }
            
            PrescriptionDetails prescriptionDetails = (PrescriptionDetails) contexts.get("prescriptionDetails");

            // When validation applies, the validate view replaces whichever template view was
            // chosen above.
            if (prescriptionComponent.isValidateRx(prescriptionDetails.getVendorId(),
                    prescriptionDetails.isDocumentLinksPresent(), prescriptionDetails.getValidationStatus())) {
                if (BooleanUtils.isTrue(spa)) {
                    mav.setViewName("prescription/validate-prescription-spa");
                } else {
                    mav.setViewName("prescription/validate-prescription");
                }
            }
            

            PatientDetails patientDetail = (PatientDetails) contexts.get("patientDetail");
			// The raw phone is captured here because the encryption below replaces it in the
			// object; the order history lookup needs the unencrypted number.
			String mobile = patientDetail.getPhone();


                encryptPatientMobileNumber(patientDetail);


                // Video-call data, the SOP URL and the dosage defaults are added only while the
                // prescription is still editable, that is in Draft or Hold status.
                if ("Draft".equals(prescriptionDetails.getStatus()) || "Hold".equals(prescriptionDetails.getStatus())) {

                    // Video consultation types get a meeting token and room for the doctor; other
                    // types instead get the call end time from the call audit.
                    if ("POST_ORDER_VC".equals(prescriptionDetails.getType()) || "PRE_ORDER_VC".equals(prescriptionDetails.getType())) {
                		String videoUrl = prescriptionDetails.getVideoConsultationUrl();
                		if(StringUtils.isNotBlank(videoUrl)) {
                			// The room name is derived from the consultation URL and is used both
                			// for the doctor's meeting token and as a model attribute.
                			String roomName = OneRxUtil.getRoomNameFromDailyUrl(videoUrl);
                			mav.addObject("meetingToken",videoCallingRepository.generateMeetingTokenForDoctor(doctorDetails,roomName));
                			mav.addObject("roomName",roomName);
                			mav.addObject("doctorVcBackgroundImage", 
                				doctorVcBackgroundComponent.getBackgroundImage(prescriptionDetails.getVendorId(),prescriptionDetails.getId()));
                		}
                	}else {
                	// A failed audit lookup is only logged, leaving callEndTimeMillis unset, so
                	// the page still renders.
                	try {
                		Long callEndTime = callAuditRepository.getCallAuditEndTime(prescriptionDetails.getVendorId(),prescriptionDetails.getId());
                		prescriptionDetails.setCallEndTimeMillis(callEndTime);
                	}catch(Exception e) {
                		log.error("Error while getting cal audit end time.");
                	}
                }
                    // Precedence for the SOP URL: the vendor default, then the vendor-subType key,
                    // then the category of the first medicine found in MedicineCategoryEnums; for
                    // vendor "V1" with subType "X" the key is "V1-X".
                    String sopUrl = MedicineCategoryEnums.getSopUrl(prescriptionDetails.getVendorId());

        			  if(StringUtils.isNotBlank(prescriptionDetails.getSubType())) {
        				  // Assigned whatever getSopUrl returns, so a combined key with no URL
        				  // replaces the vendor default.
        				  sopUrl = MedicineCategoryEnums.getSopUrl(prescriptionDetails.getVendorId()+"-"+prescriptionDetails.getSubType());
        				  
        			  }
                    if (CollectionUtils.isNotEmpty(prescriptionDetails.getMedicines())) {
                        for (PrescriptionMedicineDetails pmd : prescriptionDetails.getMedicines()) {
                            if (StringUtils.isNotBlank(pmd.getCategory())) {

                                // Only a category known to the enum overrides the URL, and the
                                // loop stops at the first one, so medicine order decides when
                                // several categories match.
                                if (MedicineCategoryEnums.exist(pmd.getCategory())) {

                                    sopUrl = MedicineCategoryEnums.getSopUrl(pmd.getCategory());
                                    break;
                                }
                            }
                        }
                    }
                    // A blank URL is left out of the model entirely, so the view can test for the
                    // attribute's presence.
                    if (StringUtils.isNotBlank(sopUrl)) {
                    	mav.addObject("sopUrl", sopUrl);
                    }

        			// A per-vendor switch that defaults to true, so the dosage lookup runs unless
        			// the vendor turns it off.
        			boolean useMedicineDosageService = commonUtilityComponent.getVendorBooleanPropertyOrDefault(getVendorId(),
        					"@_@use.medicine.dosage.service", true);
        			if(useMedicineDosageService && CollectionUtils.isNotEmpty(prescriptionDetails.getMedicines()) ) {
            			// The first patient's age and gender are used for every medicine in the
            			// batch request.
            			Integer age = prescriptionDetails.getAllPatients().get(0).getAgeYear();
            			String gender = prescriptionDetails.getAllPatients().get(0).getGender();
            			List<String> medications = prescriptionDetails.getMedicines().stream().map(PrescriptionMedicineDetails::getMedicineName).collect(Collectors.toList());
            			BatchDosageRecommendationResponse medicineResponse = medicineServiceRepository
            					.getDosageRecommendation(age, gender, medications, false, false, false);
                        if (medicineResponse != null && CollectionUtils.isNotEmpty(medicineResponse.getData())) {
                        	  // Maps recommendations by medicine name; if two share a name, the
                        	  // first is kept, so a duplicate does not make toMap throw.
                        	  Map<String, DosageRecommendation> recommendationMap =
                        			  medicineResponse.getData().stream().collect(Collectors.toMap(DosageRecommendation::getMedicineName, p -> p, (existing, duplicate) -> existing));
                        	  for(PrescriptionMedicineDetails pmd : prescriptionDetails.getMedicines()) {
                        		if (recommendationMap.containsKey(pmd.getMedicineName())) {
                        			  DosageRecommendation dosageRecommendation = recommendationMap.get(pmd.getMedicineName());
                        			  // Each field is filled only when empty, so values the doctor
                        			  // already entered are never overwritten by the
                        			  // recommendation.
                        			  if(StringUtils.isEmpty(pmd.getType())) {
                      					pmd.setType(dosageRecommendation.getProductForm());
                        			  }
                      				if(StringUtils.isEmpty(pmd.getDosage())) {
                      					pmd.setDosage(dosageRecommendation.getDoseSchedule());
                      				  }
                      				if(StringUtils.isEmpty(pmd.getPreference())) {
                      					// The recommendation's preference text is turned into a
                      					// short code; text that getPreferenceUnit does not know
                      					// yields null, leaving the field empty.
                      					pmd.setPreference(getPreferenceUnit(dosageRecommendation.getPreference()));
                      				}
                      				if(StringUtils.isEmpty(pmd.getFrequency())) {
                      					// The frequency unit is derived from the recommendation's
                      					// dosage field; for example a dosage of "BD" gives "d",
                      					// and an unknown code gives null.
                      					pmd.setFrequency(getFrequencyUnit(dosageRecommendation.getDosage()));
                      				}
                      				if(StringUtils.isEmpty(pmd.getComposition())) {
                      					pmd.setComposition(dosageRecommendation.getComposition());
                      				}
                        		}
                        	  }
                            
                        }
        			}
                
                }
                // Read for every status, not only Draft or Hold; the vendor default is 0 minutes.
                Integer orderApprovalRejectionBlockMinutes = commonUtilityComponent.getVendorIntegerPropertyOrDefault(getVendorId(),
    			"@_@order.approval.rejection.block.minutes", 0);
                mav.addObject("orderApprovalRejectionBlockMinutes",orderApprovalRejectionBlockMinutes);
			// Collected after the dosage step, so compositions filled from recommendations are
			// included; null compositions are dropped, and null medicines give an empty set.
			Set<String> salts = prescriptionDetails.getMedicines() == null ? new HashSet<>() : prescriptionDetails.getMedicines().stream().map(PrescriptionMedicineDetails::getComposition)
					.filter(Objects::nonNull).collect(Collectors.toSet());
			// Uses the phone captured before encryption together with the salts to look up earlier
			// orders for the same compositions.
			List<SkuOrderHistory> skuOrderHistory = prescriptionComponent.getSkuOrderHistory(salts, mobile,
					prescriptionDetails.getId(), prescriptionDetails.getVendorId());
			mav.addObject("skuOrderHistory", skuOrderHistory);

        } catch (UserInputException rfe) {
            log.error("Error while loading Prescription config. message={}", rfe.getMessage(), rfe);
            mav.setViewName(ERROR_PAGE_400);
            mav.addObject(ERROR_MESSAGE, rfe.getMessage());
        } catch (ForbiddenAccessException rfe) {
            log.error("Error while loading Prescription config. message={}", rfe.getMessage(), rfe);
            mav.setViewName(ERROR_PAGE_403);
            mav.addObject(ERROR_MESSAGE, rfe.getMessage());
        } catch (Exception rfe) {
            log.error("Error while loading Prescription config. message={}", rfe.getMessage(), rfe);
            mav.setViewName(ERROR_PAGE_500);
            mav.addObject(ERROR_MESSAGE, rfe.getMessage());
        }

        return mav;
    }
    /**
     * Maps a dosing-schedule code to a period unit, ignoring case: "qds", "TDS", "BD" and "OD"
     * give "d", "AD" gives "a", "OW" gives "w", "BW" gives "f", "OM" gives "m", "OY" gives "y",
     * "SOS" gives "sos"; null or an unknown code gives null.
     */
    public static String getFrequencyUnit(String freq) {
        if (freq == null) return null;

        switch (freq.toUpperCase()) {
            case "QDS":
            case "TDS":
            case "BD":
            case "OD":
                return "d";   
            case "AD":
                return "a";   
            case "OW":
                return "w";   
            case "BW":
                return "f";  
            case "OM":
                return "m";  
            case "OY":
                return "y";   
            case "SOS":
                return "sos";
            default:
                return null;
        }
    }
    /**
     * Maps meal-timing text to a short code after trimming and upper-casing, so " after meal "
     * gives "am"; "As Advised" also gives "am", "When Required" gives "sos", and null or unknown
     * text gives null.
     */
    public static String getPreferenceUnit(String input) {
        if (input == null) return null;

        switch (input.trim().toUpperCase()) {
            case "AS ADVISED":
            case "AFTER MEAL":
                return "am";
            case "BEFORE MEAL":
                return "bm";
            case "WITH MEAL":
                return "wm";
            case "AT BEDTIME":
                return "bt";
            case "EMPTY STOMACH":
                return "es";
            case "WHEN REQUIRED":
            	return "sos";
            default:
                return null;
        }
    }

    /**
     * Printable view of a prescription; it has no try block, so a failure in
     * getPrescriptionDetailsContext propagates to the caller instead of becoming an error view.
     */
    @RequestMapping(value = { "/app/patients/prescription/pdf/{prescriptionId}" }, method = RequestMethod.GET)
    public ModelAndView getPrescriptionPDF(@RequestAttribute("authorized") boolean authorized,
            @PathVariable("prescriptionId") String prescriptionId)
            throws UserInputException, SystemException, ForbiddenAccessException {

        ModelAndView mav = new ModelAndView();

        if (authorized == false) {
            mav.setViewName(ERROR_PAGE_403);
            return mav;
        }

        Map<String, Object> contexts = prescriptionComponent.getPrescriptionDetailsContext(prescriptionId);

        contexts.forEach(mav::addObject);

        mav.setViewName("prescription/prescription-pdf");
        mav.addObject("isProTemplate", true);

        return mav;
    }

    /**
     * The view name comes from the context's rxPrintTemplate value, so a template value of
     * "short-rx" renders "prescription/short-rx".
     */
    @RequestMapping(value = { "/app/patients/prescription/pdf/{prescriptionId}/short" }, method = RequestMethod.GET)
    public ModelAndView getShortPrescriptionPDF(@RequestAttribute("authorized") boolean authorized,
            @PathVariable("prescriptionId") String prescriptionId)
            throws UserInputException, SystemException, ForbiddenAccessException {

        ModelAndView mav = new ModelAndView();

        if (authorized == false) {
            mav.setViewName(ERROR_PAGE_403);
            return mav;
        }

        Map<String, Object> contexts = prescriptionComponent.getPrescriptionDetailsContext(prescriptionId);

        contexts.forEach(mav::addObject);

        mav.setViewName("prescription/" + contexts.get("rxPrintTemplate"));
        mav.addObject("isProTemplate", true);

        return mav;
    }

    /**
     * @param contexts
     * @return
     */
    private PrescriptionStartWebhook preparePrescriptionStartWebhookPayloadFromCommonContext(
            Map<String, Object> contexts) {

        // The timestamp is taken when the payload is built and the status is always "INPROGRESS";
        // each id group below is set only when its context entry exists, so missing entries leave
        // those fields unset.
        PrescriptionStartWebhook webhookPayload = new PrescriptionStartWebhook();
        webhookPayload.setTimeInMillis(System.currentTimeMillis());
        webhookPayload.setStatus("INPROGRESS");

        FamilyPatientDetails familyDetails = (FamilyPatientDetails) contexts.get("familyDetails");
        if (familyDetails != null) {
            webhookPayload.setVendorFamilyId(familyDetails.getExternalFamilyId());
            webhookPayload.setMyrxFamilyId(familyDetails.getFamilyId());
        }

        // The appointment entry supplies both appointment ids and the internal patient id, while
        // the vendor's patient id comes from patientDetail.
        MemberAppointmentDetail appointmentDetail = (MemberAppointmentDetail) contexts.get("appointmentDetail");
        if (appointmentDetail != null) {
            webhookPayload.setVendorAppointmentId(appointmentDetail.getExternalAppointmentId());
            webhookPayload.setMyrxAppointmentId(appointmentDetail.getAppointmentId());
            webhookPayload.setMyrxPatientId(appointmentDetail.getPatientId());
        }

        PatientDetails patientDetails = (PatientDetails) contexts.get("patientDetail");
        if (patientDetails != null) {
            webhookPayload.setVendorPatientId(patientDetails.getExternalPatientId());
        }

        return webhookPayload;
    }

    /**
     * Runs the sync for the vendor named in the request, allowed only for role value "1"; the call
     * is synchronous and any exception propagates, while success renders the "202" view.
     */
    @RequestMapping(value = { "/app/prescriptions/sync-ordered-medicine-with-rx" }, method = RequestMethod.GET)
    public ModelAndView syncOrderedMedicineProcess(@RequestAttribute("authorized") boolean authorized,
            @RequestParam(name = "vendor") String vendor)
            throws UserInputException, SystemException, ForbiddenAccessException {

        ModelAndView mav = new ModelAndView();

        if (authorized == false) {
            mav.setViewName(ERROR_PAGE_403);
            return mav;
        }

        if (!StringUtils.equals(getRole(), "1")) {
            mav.setViewName(ERROR_PAGE_403);
            return mav;
        }

        prescriptionComponent.syncOrderedMedicineWithRx(vendor);

        mav.setViewName("202");

        return mav;
    }

    /**
     * Accepts a callback request for a prescription; a blank id gets the 400 view before any
     * processing.
     */
    @RequestMapping(value = { "/app/callback-request/{prescriptionId}" }, method = RequestMethod.GET)
    public ModelAndView prescriptionCallbackRequest(@PathVariable("prescriptionId") String prescriptionId)
            throws UserInputException, SystemException, ForbiddenAccessException {

        ModelAndView mav = new ModelAndView();

        if (StringUtils.isBlank(prescriptionId)) {
            mav.setViewName(ERROR_PAGE_400);
            return mav;
        }

        try {

            prescriptionComponent.processRxCallbackRequest(prescriptionId);

            mav.setViewName("202");
            mav.addObject("message", "Callback request accepted.");

        } catch (UserInputException ex) {
            // Input errors get the 400 view with no message attached, while other failures get the
            // 500 view with a generic message so exception text is not shown.
            log.error("Error while processing callback request. message={}", ex.getMessage(), ex);
            mav.setViewName(ERROR_PAGE_400);
        } catch (Exception rfe) {
            log.error("Error while processing callback request. message={}", rfe.getMessage(), rfe);
            mav.setViewName(ERROR_PAGE_500);
            mav.addObject(ERROR_MESSAGE, "Something is broken");
        }

        return mav;
    }

    /**
     * Replaces both phone fields in place; a null patient, or encryption turned off, leaves the
     * object unchanged.
     */
    private void encryptPatientMobileNumber(PatientDetails patientDetail) {

        if (patientDetail != null && mobileEncryptionEnabled) {
            patientDetail.setPhone(encryptMobile(patientDetail.getPhone()));
            patientDetail.setAlternatePhone(encryptMobile(patientDetail.getAlternatePhone()));
        }
    }

    /**
     * A blank number becomes null rather than an encrypted empty value; otherwise the "0" prefix
     * is added before encrypting, so "9876543210" is encrypted as "09876543210".
     */
    private String encryptMobile(String mobile) {
        return StringUtils.isBlank(mobile) ? null : mobileCryptoUtil.encrypt(PREFIX_0 + mobile);
    }
}
