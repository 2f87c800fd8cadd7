package com.cyralor.onerx.service.component;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.OneTime;
import com.cyralor.onerx.model.VendorOneTime;
import com.cyralor.onerx.model.appointment.family.MemberAppointmentDetail;
import com.cyralor.onerx.model.doctor.DoctorDetails;
import com.cyralor.onerx.model.order.OrderRequest;
import com.cyralor.onerx.model.order.OrderWebhookResponseEntity;
import com.cyralor.onerx.model.patient.PatientDetails;
import com.cyralor.onerx.model.patient.group.FamilyPatientDetails;
import com.cyralor.onerx.model.prescription.PrescriptionDetails;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.model.vendor.VendorPreventiveCareDetails;
import com.cyralor.onerx.service.chemist.component.ChemistNotificationComponent;
import com.cyralor.onerx.service.chemist.component.ChemistWebhookRoutingComponent;
import com.cyralor.onerx.service.constant.OnetimeEnum;
import com.cyralor.onerx.service.constant.VendorOnetimeEnum;
import com.cyralor.onerx.service.constant.WebhookEventEnum;
import com.cyralor.onerx.service.entity.OrderEntity;
import com.cyralor.onerx.service.mapper.OrderMapper;
import com.cyralor.onerx.service.pojo.Webhook;
import com.cyralor.onerx.service.repository.OrderRepository;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.imageio.ImageIO;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("prescriptionComponent")
@Transactional
public class PrescriptionComponent extends UserContext {

  private static final Logger log = LogManager.getLogger(PrescriptionComponent.class);

  @Value("#{'${vendors.opt.for.synchronus.rxupload}'.split(',')}")
  private Set<String> vendorsOptSynchronusFileUpload;

  @Value("${onerx.ffc.pool.vendor.id:onerx-ffc}")
  private String ffcPoolId;

  @Resource(name = "patientComponent")
  private PatientComponent patientComponent;

  @Resource(name = "doctorComponent")
  private DoctorComponent doctorComponent;

  @Resource(name = "vendorComponent")
  private VendorComponent vendorComponent;

  @Resource(name = "onetimeComponent")
  private OnetimeComponent onetimeComponent;

  @Resource(name = "appointmentComponent")
  private AppointmentComponent appointmentComponent;

  @Resource(name = "webhookComponent")
  private WebhookComponent webhookComponent;

  @Resource(name = "1rxCacheManager")
  private OnerxCacheManager onerxCacheManager;

  @Resource(name = "commonUtilityComponent")
  private CommonUtilityComponent commonUtilityComponent;

  @Resource(name = "orderRepository")
  private OrderRepository orderRepository;

  @Resource(name = "orderMapper")
  private OrderMapper orderMapper;

  @Resource(name = "chemistNotificationComponent")
  private ChemistNotificationComponent chemistNotificationComponent;

  @Resource(name = "chemistWebhookRoutingComponent")
  private ChemistWebhookRoutingComponent chemistWebhookRoutingComponent;

  public void loadCommonContexts(final Map<String, Object> result, final String patientId,
      final String appointmentId,
      final String doctorId, final String vendorId, final String roleId)
      throws UserInputException, SystemException, ForbiddenAccessException {
    if (StringUtils.isNotBlank(patientId)) {
      PatientDetails patientDetails = patientComponent.getPatientDetails(patientId, vendorId);
      if (StringUtils.isNotBlank(patientDetails.getGroupId())) {
        FamilyPatientDetails familyDetails =
            patientComponent.getFamilyPatientDetails(patientDetails.getGroupId(),
                vendorId);
        result.put("familyDetails", familyDetails);
        result.put("familyId", patientDetails.getGroupId());
      }
      result.put("patientDetail", patientDetails);
      List<VendorPreventiveCareDetails> preventiveCareDetails =
          vendorComponent.getVendorPreventiveMeasuresForPatients(patientId, vendorId);
      result.put("preventiveCareDetails", preventiveCareDetails);
    }

    if (StringUtils.isNotBlank(doctorId)) {
      DoctorDetails doctorDetails = doctorComponent.getDoctorDetails(doctorId, vendorId);
      result.put("doctorDetails", doctorDetails);
    }

    if (StringUtils.isNotBlank(appointmentId)) {
      //Get the selected appointment
      MemberAppointmentDetail appointmentDetail =
          appointmentComponent.getAppointmentDetails(appointmentId, doctorId);
      //Get the list of all the appointments
      List<MemberAppointmentDetail> appointments =
          appointmentComponent.getFamilyAppointmentsFromSingleAppointment(appointmentId, doctorId);
      Map<String, MemberAppointmentDetail> appointmentMap = appointments.stream().collect(
          Collectors.toMap(MemberAppointmentDetail::getPatientId, app -> app));
      result.put("appointments", appointmentMap);
      result.put("appointmentDetail", appointmentDetail);
      PrescriptionDetails prescriptionDetails =
          checkAndGetLastPrescriptionForAppointment(patientId, appointmentId);
      if (null != prescriptionDetails) {
        result.put("prescriptionDetails", prescriptionDetails);
      }
    }

    VendorDetails vendor = null;
    if (!("ROOT".equalsIgnoreCase(vendorId))) {
      vendor = onerxCacheManager.getVendor(vendorId);
    }
    // Print template for each vendor
    String rxPrintTemplate =
        commonUtilityComponent
            .getVendorStringPropertyOrDefault(vendorId, "@_@print.rx.template.name",
                "prescription-short");
    result.put("rxPrintTemplate", rxPrintTemplate);

    // Full Fledge Consultation
    result
        .put("isFullFledgeConsultation", "onerx-ffc".equalsIgnoreCase(ffcPoolId)
            || (null != vendor && BooleanUtils.isTrue(vendor.getFullFledgeConsultation())));

    //Load one-time field lists
    List<OneTime> medicalHistories = onetimeComponent.getOnetimes(OnetimeEnum.CONDITIONS.getName());
    List<OneTime> allergiesHistory = onetimeComponent.getOnetimes(OnetimeEnum.ALLERGIES.getName());
    Map<String, String> dosages = onetimeComponent.getOneTimesMap(OnetimeEnum.DOSAGES.getName());
    Map<String, String> preferences = onetimeComponent.getOneTimesMap(OnetimeEnum.PREFERENCES.getName());
    Map<String, String> frequencies = onetimeComponent.getOneTimesMap(OnetimeEnum.FREQUENCIES.getName());

    //Set the reasons on/off
    List<VendorOneTime> holdReasons = onerxCacheManager
        .getVendorOneTimes(vendorId + VendorOnetimeEnum.ORDER_HOLD_REASON.getCacheKey())
        .getVendorOneTimes();
    if (!CollectionUtils.isEmpty(holdReasons)) {
      result.put("holdReasons", holdReasons);
    }
    List<VendorOneTime> rejectReasons = onerxCacheManager
        .getVendorOneTimes(vendorId + VendorOnetimeEnum.ORDER_REJECT_REASON.getCacheKey())
        .getVendorOneTimes();
    if (!CollectionUtils.isEmpty(rejectReasons)) {
      result.put("rejectReasons", rejectReasons);
    }
    List<VendorOneTime> medicineRejectReasons = onerxCacheManager
        .getVendorOneTimes(vendorId + VendorOnetimeEnum.MEDICINE_REJECT_REASON.getCacheKey())
        .getVendorOneTimes();
    if (!CollectionUtils.isEmpty(medicineRejectReasons)) {
      result.put("medicineRejectReasons", medicineRejectReasons);
    }
    List<VendorOneTime> rejectionLanguagesList = onerxCacheManager
        .getVendorOneTimes(
            vendorId + VendorOnetimeEnum.REJECT_LANGUAGES_LIST.getCacheKey())
        .getVendorOneTimes();
    if (!CollectionUtils.isEmpty(rejectionLanguagesList)) {
      result.put("rejectionLanguagesList", rejectionLanguagesList);
    }
    List<VendorOneTime> rejectionByPatientList = onerxCacheManager
        .getVendorOneTimes(
            vendorId + VendorOnetimeEnum.ORDER_REJECT_PATIENT.getCacheKey())
        .getVendorOneTimes();
    if (!CollectionUtils.isEmpty(rejectionByPatientList)) {
      result.put("rejectionByPatientList", rejectionByPatientList);
    }
    List<VendorOneTime> rejectionByPatientSafetyConcernList = onerxCacheManager
        .getVendorOneTimes(
            vendorId + VendorOnetimeEnum.ORDER_REJECT_PATIENT_SAFETY_CONCERN.getCacheKey())
        .getVendorOneTimes();
    if (!CollectionUtils.isEmpty(rejectionByPatientSafetyConcernList)) {
      result.put("rejectionByPatientSafetyConcernList", rejectionByPatientSafetyConcernList);
    }
    List<VendorOneTime> holdPatientDidNotAnswerList = onerxCacheManager
        .getVendorOneTimes(
            vendorId + VendorOnetimeEnum.ORDER_HOLD_PATIENT_DID_NOT_ANSWER.getCacheKey())
        .getVendorOneTimes();
    if (!CollectionUtils.isEmpty(holdPatientDidNotAnswerList)) {
      result.put("holdPatientDidNotAnswerList", holdPatientDidNotAnswerList);
    }
    List<VendorOneTime> holdPatientUnreachableList = onerxCacheManager
        .getVendorOneTimes(
            vendorId + VendorOnetimeEnum.ORDER_HOLD_PATIENT_UNREACHABLE.getCacheKey())
        .getVendorOneTimes();
    if (!CollectionUtils.isEmpty(holdPatientUnreachableList)) {
      result.put("holdPatientUnreachableList", holdPatientUnreachableList);
    }
    List<VendorOneTime> holdInvalidContactNumberList = onerxCacheManager
        .getVendorOneTimes(
            vendorId + VendorOnetimeEnum.ORDER_HOLD_INVALID_CONTACT_NUMBER.getCacheKey())
        .getVendorOneTimes();
    if (!CollectionUtils.isEmpty(holdInvalidContactNumberList)) {
      result.put("holdInvalidContactNumberList", holdInvalidContactNumberList);
    }
    List<VendorOneTime> holdCallNetworkIssueList = onerxCacheManager
        .getVendorOneTimes(
            vendorId + VendorOnetimeEnum.ORDER_HOLD_CALL_NETWORK_ISSUE.getCacheKey())
        .getVendorOneTimes();
    if (!CollectionUtils.isEmpty(holdCallNetworkIssueList)) {
      result.put("holdCallNetworkIssueList", holdCallNetworkIssueList);
    }
    List<VendorOneTime> holdPatientUnavailableList = onerxCacheManager
        .getVendorOneTimes(
            vendorId + VendorOnetimeEnum.ORDER_HOLD_PATIENT_UNAVAILABLE.getCacheKey())
        .getVendorOneTimes();
    if (!CollectionUtils.isEmpty(holdPatientUnavailableList)) {
      result.put("holdPatientUnavailableList", holdPatientUnavailableList);
    }

    List<OneTime> validationFailReasons = onetimeComponent
        .getOnetimes(OnetimeEnum.RX_VALIDATION_FAIL_REASON.getName());
    if (!CollectionUtils.isEmpty(validationFailReasons)) {
      result.put("validationFailReasons", validationFailReasons);
    }
    boolean loadDefaultMedicineFields = commonUtilityComponent
        .getVendorBooleanPropertyOrDefault(vendorId, "@_@allow.defaults.in.medicine.table", true);
    result.put("loadDefaultMedicineFields", loadDefaultMedicineFields);
    boolean sipCallingEnabled =
        (null != vendor && commonUtilityComponent.sipCallingEnabled(vendorId, doctorId));
    result.put("sipCallingEnabled", sipCallingEnabled);
    if (null != vendor) {
      result.put("sipCallingCallerId", getSipCallingCallerId(vendor));
      result.put("sipCallingGatewayName", vendor.getSipGatewayName());
    }
    result.put("vendor", vendor);
    result.put("doctorId", doctorId);
    result.put("roleName", roleId);
    result.put("medicalHistories", medicalHistories);
    result.put("dosages", dosages);
    result.put("allergiesHistory", allergiesHistory);
    result.put("preferences", preferences);
    result.put("frequencies", frequencies);

  }

  // Returns the trimmed caller ID only if it is one of the vendor's configured SIP caller IDs.
  private String getSipDialledFrom(final String vendorId, final String callerId) {
    if (StringUtils.isBlank(callerId)) {
      return null;
    }
    try {
      String callerIdsCsv = onerxCacheManager.getVendor(vendorId).getSipCallingCallerIds();
      if (StringUtils.isNotBlank(callerIdsCsv) && Arrays.stream(callerIdsCsv.split(","))
          .map(String::trim)
          .anyMatch(callerId.trim()::equals)) {
        return callerId.trim();
      }
    } catch (Exception e) {
      log.error("Could not check the SIP caller ID for vendor {}", vendorId, e);
      return null;
    }
    log.warn("Ignoring SIP caller ID {} not configured for vendor {}", callerId, vendorId);
    return null;
  }

  private String getSipCallingCallerId(final VendorDetails vendor) {
    String callerIdsCsv = vendor.getSipCallingCallerIds();
    if (StringUtils.isBlank(callerIdsCsv)) {
      return null;
    }
    List<String> callerIds = Arrays.stream(callerIdsCsv.split(",")).map(String::trim)
        .filter(StringUtils::isNotBlank).collect(Collectors.toList());
    return getVoitekkCallerId(null, callerIds, vendor.getId());
  }

  public byte[] getPrescriptionInByte(final String prescriptionId, final String filename,
      final String vendorId,
      final String doctorId)
      throws UserInputException, ForbiddenAccessException, SystemException {
    return getPrescriptionInByte(prescriptionId, filename);
  }

  public byte[] getPrescriptionInByte(final String prescriptionId, final String filename)
      throws UserInputException, ForbiddenAccessException, SystemException {

    Map<String, Object> contexts = getPrescriptionDetailsContext(prescriptionId);
    PrescriptionDetails prescriptionDetails = (PrescriptionDetails) contexts.get("prescriptionDetails");
    if (!"Approved".equalsIgnoreCase(prescriptionDetails.getStatus())) {
      throw new UserInputException(
          "Prescription is in " + prescriptionDetails.getStatus() + " state. Cannot be downloaded.");
    }

    return getPrxInPdf(contexts, filename);
  }

  public List<byte[]> getPrescriptionImageInBytes(final String prescriptionId,
      final String filename, final String vendorId,
      final String doctorId)
      throws UserInputException, ForbiddenAccessException, SystemException {
    byte[] pdfInBytes = getPrescriptionInByte(prescriptionId, filename, vendorId, doctorId);
    List<byte[]> images = getPrescriptionImageInBytesFromPdfBytes(pdfInBytes);
    try {
      byte[] bannerImage = getBannerImageForVendor(vendorId);
      if(bannerImage != null) {
        images.add(bannerImage);
      }
    } catch (Exception e) {
      log.error("Error while generating banner image byte array",e);
    }
    return images;
  }

  private List<byte[]> getPrescriptionImageInBytesFromPdfBytes(final byte[] pdfInBytes)
      throws SystemException {
    try (PDDocument document = PDDocument.load(pdfInBytes)) {
      PDFRenderer renderer = new PDFRenderer(document);
      List<byte[]> images = new ArrayList<>();
      for (int i = 0; i < document.getNumberOfPages(); i++) {
        BufferedImage image = renderer.renderImageWithDPI(i, 300,
            ImageType.RGB); // DPI = dots per inch
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
          ImageIO.write(image, "jpeg", baos);
          images.add(baos.toByteArray());
        }
      }
      return images;
    } catch (IOException e) {
      log.error("Error while downloading prescription in JPEG images");
      throw new SystemException("Error while downloading jpeg image");
    }
  }

  private void sendApprovedPrescriptionWebhook(final PrescriptionDetails prescriptionDetails)
      throws UserInputException, SystemException, ForbiddenAccessException {
    sendMissingVideoCallLeftWebhooks(prescriptionDetails);
    deleteVideoRoom(prescriptionDetails.getVideoConsultationUrl());

    // Chemist-originated prescriptions: notify the chemist.
    if (StringUtils.isNotBlank(prescriptionDetails.getPharmacyId())) {
      String chemistReason = StringUtils.isNotBlank(prescriptionDetails.getRejectPatientReason())
          ? prescriptionDetails.getRejectPatientReason()
          : prescriptionDetails.getHoldOrRejectionReason();
      this.chemistNotificationComponent.onPrescriptionFinalised(
          prescriptionDetails.getId(), prescriptionDetails.getDoctorId(),
          prescriptionDetails.getStatus(), chemistReason);
    }

    // Resolve the vendor whose webhook configuration is used.
    String vendorId = this.chemistWebhookRoutingComponent.resolveWebhookVendorId(
        prescriptionDetails.getVendorId(), prescriptionDetails.getId(),
        prescriptionDetails.getVendorPrescriptionRefrenceId());
    Webhook webhookConfig = null;
    try {
      webhookConfig = onerxCacheManager.getWebhookByVendorId(vendorId);
    } catch (ResourceNotFoundException e) {
      log.error("Webhook config not found for vendorId = {} ", vendorId, e);
      return;
    }
    if (StringUtils.isNotBlank(webhookConfig.getWebhookUrlForPrescriptionEnd())) {
      sendPrescriptionEndWebhook(prescriptionDetails, webhookConfig);
    }
    if (BooleanUtils.isTrue(webhookConfig.getOrderFlowEnabled())) {
      if (StringUtils.isBlank(webhookConfig.getOrderWebhookEndpoint())) {
        log.info("Order webhook endpoint not configured for {}", vendorId);
        return;
      }
      sendPrescriptionOrderWebhook(prescriptionDetails, webhookConfig);
    }
  }

  private void sendPrescriptionOrderWebhook(final PrescriptionDetails prescriptionDetails,
      final Webhook webhookConfig) {
    String webhookVendorId = webhookConfig.getVendorId();
    // Checking whether its an order initiated prescription.
    String pharmacyOrderId = prescriptionDetails.getVendorPrescriptionRefrenceId();
    Optional<OrderEntity> orderEntityOptional = orderRepository
        .findByVendorIdAndPharmacyOrderId(prescriptionDetails.getVendorId(), pharmacyOrderId);
    if (!orderEntityOptional.isPresent()) {
      log.info("Order details not found while sending webhook for pharmacyOrderId = {}",
          pharmacyOrderId);
      return;
    }
    // All prescription details.
    Map<String, Object> context = null;
    try {
      context = getPrescriptionDetailsContext(prescriptionDetails);
    } catch (Exception e) {
      log.info("Error while loding rx context for pharmacyOrderId = {}", pharmacyOrderId, e);
      return;
    }
    OrderRequest orderRequest = orderMapper.toOrderRequest(orderEntityOptional.get());
    String authServerToken = getAuthorizationToken(webhookVendorId);
    Integer pageCount = null;
    boolean fileUploadSuccess = true;
    // File upload if approved
    if (StringUtils.isNotBlank(orderRequest.getRxUploadUrl()) && "Approved"
        .equalsIgnoreCase(prescriptionDetails.getStatus()) && !"CUSTOMER_RX_APPROVED"
        .equalsIgnoreCase(prescriptionDetails.getValidationStatus())) {
      String contentType = "application/octet-stream";
      byte[] fileContent;
      if ("pdf".equalsIgnoreCase(orderRequest.getUploadFileType())) {
        fileContent = getPrxInPdf(context, "prescription/prescription-short");
        pageCount = getNumberOfPrescriptionPages(fileContent);
      } else {
        fileContent = getPrxInHtml(context, "prescription/prescription-short")
            .getBytes(StandardCharsets.UTF_8);
        contentType = "text/html";
      }
      if (vendorsOptSynchronusFileUpload.contains(webhookVendorId)) {
        // Synchronous upload; its result decides whether the webhook is sent.
        fileUploadSuccess = this.webhookComponent
            .uploadOrderedPrescriptionSync(pharmacyOrderId,
                prescriptionDetails.getId(), webhookVendorId,
                orderRequest.getRxUploadUrl(), fileContent,
                contentType, webhookConfig.getFileUploadAttributeName(), webhookConfig,
                authServerToken, orderRequest.getFileInfoAttributes());
      } else {
        this.webhookComponent
            .uploadOrderedPrescription(pharmacyOrderId, prescriptionDetails.getId(),
                webhookVendorId, orderRequest.getRxUploadUrl(), fileContent, contentType,
                webhookConfig.getFileUploadAttributeName(), webhookConfig,
                authServerToken, orderRequest.getFileInfoAttributes());
      }
    }
    // Only if file upload is success then the webhook has to be sent.
    if (fileUploadSuccess) {
      PatientDetails patientDetails = (PatientDetails) context.get("patientDetail");
      DoctorDetails doctorDetails = (DoctorDetails) context.get("doctorDetails");
      OrderWebhookResponseEntity orderWebhookResponse = orderMapper
          .toOrderWebhookResponseEntity(orderRequest, prescriptionDetails,
              patientDetails, doctorDetails);
      orderWebhookResponse.setPrescriptionPages(pageCount);

      String eventName = WebhookEventEnum.APPROVED.name();
      if ("Canceled".equalsIgnoreCase(prescriptionDetails.getStatus())) {
        eventName = WebhookEventEnum.CANCELED.name();
      } else if ("Rejected".equalsIgnoreCase(prescriptionDetails.getStatus())) {
        eventName = WebhookEventEnum.REJECTED.name();
      }

      this.webhookComponent
          .processPrescriptionWebhookRequest(webhookVendorId
              , orderWebhookResponse,
              webhookConfig.getOrderWebhookEndpoint(),
              prescriptionDetails.getVendorPrescriptionRefrenceId(),
              HttpMethod.POST,
              prescriptionDetails.getId(), webhookConfig,
              authServerToken, eventName);
    }
  }

}
