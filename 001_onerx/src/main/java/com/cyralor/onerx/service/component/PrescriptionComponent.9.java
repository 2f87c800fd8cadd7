package com.cyralor.onerx.service.component;
import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.WebSocketMessage;
import com.cyralor.onerx.model.call.CallAudit;
import com.cyralor.onerx.model.order.AudioVideoAuditDetails;
import com.cyralor.onerx.model.order.ReopenOrderRequest;
import com.cyralor.onerx.model.prescription.PrescriptionDetails;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.service.constant.OrderCancellationReasonEnum;
import com.cyralor.onerx.service.entity.CallAuditEntity;
import com.cyralor.onerx.service.entity.DoctorEntity;
import com.cyralor.onerx.service.entity.NotificationEntity;
import com.cyralor.onerx.service.entity.PrescriptionEntity;
import com.cyralor.onerx.service.mapper.PrescriptionMapper;
import com.cyralor.onerx.service.pojo.VendorAuthServerConfig;
import com.cyralor.onerx.service.repository.CallAuditRepository;
import com.cyralor.onerx.service.repository.DoctorRepository;
import com.cyralor.onerx.service.repository.PrescriptionRepository;
import com.cyralor.onerx.service.repository.S3Repository;
import com.cyralor.onerx.service.repository.SqlRepository;
import com.cyralor.onerx.service.repository.VendorOauthServerRepository;
import com.cyralor.onerx.service.repository.notification.Msg91Repository;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("prescriptionComponent")
@Transactional
public class PrescriptionComponent extends UserContext {

  private static final Logger log = LogManager.getLogger(PrescriptionComponent.class);

  @Value("${rx.reassign.threshold.millis:300}")
  private long reassignThresholdMillis;
  @Value("${onerx.lequid.pool.vendor.id:onerx}")
  private String masterPoolId;
  @Value("${onerx.ffc.pool.vendor.id:onerx-ffc}")
  private String ffcPoolId;

  @Value("${aws.presigned.s3.url.duration.minutes:60}")
  private int s3Duration;

  @Resource(name = "prescriptionRepository")
  private PrescriptionRepository prescriptionRepository;

  @Resource(name = "doctorRepository")
  private DoctorRepository doctorRepository;

  @Resource(name = "prescriptionMapper")
  private PrescriptionMapper prescriptionMapper;

  @Resource(name = "callAuditComponent")
  private CallAuditComponent callAuditComponent;

  @Resource(name = "sqlRepository")
  private SqlRepository sqlRepository;

  @Resource(name = "1rxCacheManager")
  private OnerxCacheManager onerxCacheManager;

  @Resource(name = "msg91Repository")
  private Msg91Repository msg91Repository;

  @Resource(name = "assignmentComponent")
  private AssignmentComponent assignmentComponent;

  @Resource(name = "commonUtilityComponent")
  private CommonUtilityComponent commonUtilityComponent;

  @Resource(name = "wsService")
  private WSService wsService;

  @Resource(name = "notificationComponent")
  private NotificationComponent notificatonComponent;

  @Resource(name = "s3Repository")
  private S3Repository s3Repository ;

  @Resource(name = "callAuditRepository")
  private CallAuditRepository callAuditRepository ;

  @Resource(name = "vendorOauthServerRepository")
  private VendorOauthServerRepository vendorOauthServerRepository;

  private NotificationEntity addDefaultNotification(final String rxId, final String orderId,
      final String vendorId, final Set<String> availableDoctorIds, final String patientName, final List<String> doctorNames) {
    String notifiedUserIds = CollectionUtils.isNotEmpty(availableDoctorIds) ? String.join(",", availableDoctorIds) : null;
    String notifiedUsers = CollectionUtils.isNotEmpty(doctorNames) ? String.join(",", doctorNames) : null;

    return NotificationEntity.builder()
        .createTimeMillis(System.currentTimeMillis())
        .message("New prescription request received.")
        .prescriptionId(rxId).vendorPrescriptionRefrenceId(orderId).vendorId(vendorId)
        .userId(null).notifiedUserIds(notifiedUserIds).notifiedUsers(notifiedUsers)
        .patientName(patientName).status("NEW")
        .build();
  }

  public void assignDoctorToPrescription(final String prescriptionId, final String rxVendorId,
      final String vendorPrescriptionRefrenceId, final String patientName) throws SystemException {
    boolean useAsyncDoctorAssignemnt = assignmentComponent.isAsyncSupported(rxVendorId);
    log.debug("Vendor support async assignment {}", useAsyncDoctorAssignemnt);

    if (useAsyncDoctorAssignemnt) {
      String vendorId = assignmentComponent.getVendorIdOrMasterVendorId(rxVendorId);
      List<NotificationEntity> notifications = new ArrayList<>();
      Set<String> availableDoctorIds = assignmentComponent.getAsyncAssignedDoctor(vendorId, prescriptionId);

      log.info("Available doctorIds {} for prescriptionId {}", availableDoctorIds, prescriptionId);
      if (CollectionUtils.isEmpty(availableDoctorIds)) {
        availableDoctorIds = new HashSet<>();
      }
      String testDoctor = commonUtilityComponent.getVendorStringPropertyOrDefault(vendorId, "@_@test.doctor.id");
      if (StringUtils.isNotBlank(testDoctor)) {
        availableDoctorIds.add(testDoctor);
      }
      List<String> doctorNames = sqlRepository.getDoctorNameByIds(availableDoctorIds);
      notifications.add(addDefaultNotification(prescriptionId, vendorPrescriptionRefrenceId,
          vendorId, availableDoctorIds, patientName, doctorNames));
      notificatonComponent.saveAllNotifications(notifications);
      Long expiryTimeMillis = getOrderNotificationExpiryTimeMillis(vendorId);
      for (String availableDoctorId : availableDoctorIds) {
        WebSocketMessage message = WebSocketMessage.builder()
            .prescriptionId(prescriptionId).orderId(vendorPrescriptionRefrenceId)
            .patientName(patientName).vendorId(vendorId).expiryTimeMillis(expiryTimeMillis)
            .build();
        wsService.notifyUser(availableDoctorId, message);
      }
      sendWhatsappToAdmin(patientName, vendorPrescriptionRefrenceId, vendorId);
    }
  }

  public void sendWhatsappToAdmin(String patientName, String orderId, String vendorId) {
    try {
      boolean adminWhatsappEnabled = commonUtilityComponent.getVendorBooleanPropertyOrDefault(vendorId,
          "@_@send.whatsapp.to.admin", false);
      if (BooleanUtils.isTrue(adminWhatsappEnabled)) {
        List<String> adminContacts = commonUtilityComponent.getVendorStringPropertyListValueOrDefault(vendorId, "@_@admin.whatsapp.contacts");
        if (CollectionUtils.isNotEmpty(adminContacts)) {
          msg91Repository.sendWhatsAppToAdmin(patientName, orderId, adminContacts);
        }
      }
    } catch (Exception re) {
      log.error("Exception while sending whatsapp to admin.", re);
    }
  }

  @Async
  public void cancelPrescriptionBecauseOfDoctorUnavailbility(final String prescriptionId)
      throws UserInputException, SystemException, ForbiddenAccessException {
    PrescriptionEntity prescriptionEntity = prescriptionRepository.findById(prescriptionId)
        .orElse(null);
    if (prescriptionEntity == null) {
      throw new ResourceNotFoundException("Prescription not found");
    }
    if (!"Approved".equalsIgnoreCase(prescriptionEntity.getStatus()) && !"Rejected".equalsIgnoreCase(prescriptionEntity.getStatus()) && !"Canceled".equalsIgnoreCase(prescriptionEntity.getStatus())) {
      VendorDetails vendor = onerxCacheManager.getVendor(prescriptionEntity.getVendorId());

      if(vendor.isAllowCancelAfterDrUnavailable()) {
        prescriptionEntity.setStatus("Canceled");
        if (StringUtils.isBlank(prescriptionEntity.getDoctorId())) {
          prescriptionEntity.setHoldOrRejectionReason(OrderCancellationReasonEnum.CANCELLED_DUE_TO_DOCTOR_UNAVILABILITY.getReason());
        } else {
          prescriptionEntity.setHoldOrRejectionReason(OrderCancellationReasonEnum.CANCELLED_AS_ORDER_NOT_CLOSED_BY_DOCTOR.getReason());
        }
      } else {
        prescriptionEntity.setHoldAfterCancellation(true);
        if (StringUtils.isBlank(prescriptionEntity.getDoctorId())) {
          prescriptionEntity.setHoldOrRejectionReason("Hold due to doctor unavailability");
          prescriptionEntity.setStatus("Draft");
        } else {
          prescriptionEntity.setHoldOrRejectionReason("Hold as assigned doctor not closed the order");
          prescriptionEntity.setStatus("Hold");
        }
      }
      prescriptionEntity.setAssigned(false);
      prescriptionEntity.setUpdatedTimeMillis(System.currentTimeMillis());
      prescriptionEntity.setUpdateBy("System");
      prescriptionRepository.save(prescriptionEntity);
      notificatonComponent.expireNotificationByPrescriptionId(prescriptionId, prescriptionEntity.getVendorId());

      if(vendor.isAllowCancelAfterDrUnavailable()) {
        PrescriptionDetails prescriptionDetails = prescriptionMapper.toPrescriptionDetails(prescriptionEntity);
        sendApprovedPrescriptionWebhook(prescriptionDetails);
      }
    } else {
      log.info("Prescription cannot be cancelled. Prescription Status is {}", prescriptionEntity.getStatus());
      String vendorId = assignmentComponent.getVendorIdOrMasterVendorId(prescriptionEntity.getVendorId());
      notificatonComponent.expireNotificationByPrescriptionId(prescriptionId, vendorId);
    }
  }

  @Transactional
  public void reassignPrescriptionFromUI(final Map<String, String> reassignMapping)
      throws ForbiddenAccessException, UserInputException, SystemException {
    for (Map.Entry<String, String> entry : reassignMapping.entrySet()) {
      PrescriptionEntity prescriptionEntity = prescriptionRepository.findById(entry.getKey())
          .orElse(null);
      if (prescriptionEntity == null) {
        throw new ResourceNotFoundException("Prescription with id " + entry.getKey() + " not found.");
      }
      DoctorEntity doctorEntity = doctorRepository.findById(entry.getValue())
          .orElse(null);
      if (doctorEntity == null) {
        throw new ResourceNotFoundException("Doctor with id " + entry.getValue() + " not found.");
      }
      checkAuthorizationContext(entry.getKey(), prescriptionEntity.getVendorId());
      VendorDetails vendor = onerxCacheManager.getVendor(prescriptionEntity.getVendorId());
      if (!vendor.isAllowRxReassign()) {
        throw new UserInputException(
            "Reassignment is not supported for " + prescriptionEntity.getVendorId());
      }

      boolean hasDedicatedDoctorPool = assignmentComponent.hasDedicatedDoctorPool(prescriptionEntity.getVendorId());
      if (hasDedicatedDoctorPool) {
        if (!StringUtils.equalsIgnoreCase(prescriptionEntity.getVendorId(), doctorEntity.getVendorId())) {
          log.error("Vendor mismatch for doctor and prescription");
          throw new UserInputException("The prescription not found for vendor "
              + doctorEntity.getVendorId() + ". Please ignore.");
        }
      } else { //pool
        boolean isFullFledgeConsultation = assignmentComponent.isFullFledgeConsultation(
            prescriptionEntity.getVendorId());
        if(isFullFledgeConsultation && !StringUtils.equals(ffcPoolId, doctorEntity.getVendorId())) {
          log.error("Vendor mismatch for doctor(FFC) and prescription");
          throw new UserInputException(
              "The prescription not mapped for vendor " + doctorEntity.getVendorId()
                  + " for FFC. Please ignore.");
        }

        if (!isFullFledgeConsultation && !StringUtils.equals(masterPoolId, doctorEntity.getVendorId())) {
          log.error("Vendor mismatch for doctor and prescription");
          throw new UserInputException(
              "The prescription not mapped for vendor " + doctorEntity.getVendorId()
                  + ". Please ignore.");
        }
      }

      if (!prescriptionEntity.getStatus().equals("Draft") && !prescriptionEntity.getStatus()
          .equals("Hold")) {
        throw new UserInputException(
            "Reassignment is supported only for HOLD and DRAFT order. For Cancelled Orders you can reprioritize using prioritize api. For Rejected or Approved orders this is not applicable. ");
      }
      List<CallAuditEntity> list = callAuditRepository.findAllByPrescriptionIdAndVendorIdOrderByInitTimeMillisAsc(
          prescriptionEntity.getId(), prescriptionEntity.getVendorId());
      if (CollectionUtils.isNotEmpty(list)) {
        List<CallAuditEntity> filteredList = list.stream().filter(
                it -> it.getInitTimeMillis() != null && (it.getInitTimeMillis() + reassignThresholdMillis) > System.currentTimeMillis())
            .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(filteredList)) {
          throw new UserInputException(
              "Reassignment cannot be done as doctor activley looking into this prescription since last 5 minutes.");
        }
      }

      prescriptionEntity.setAssignmentTimeMillis(System.currentTimeMillis());
      if (prescriptionEntity.getFirstAssignmentTimeMillis() == null) {
        prescriptionEntity.setFirstAssignmentTimeMillis(System.currentTimeMillis());
      }
      prescriptionEntity.setDoctorId(entry.getValue());
      prescriptionEntity.setAssigned(true);
      prescriptionRepository.save(prescriptionEntity);

      try {
        assignmentComponent.blockDoctorForRx(prescriptionEntity.getDoctorId(), prescriptionEntity.getVendorId(),prescriptionEntity.getId());
      } catch (Exception e) {
        log.error("Error while blocking doctor. Reason {}", e.getMessage());
      }
    }
  }

  public List<CallAudit> getAllCallHistoryByPrescription(final String prescriptionId,
      final String vendorId) throws UserInputException {
    PrescriptionEntity prxEntity = prescriptionRepository.findById(prescriptionId).orElse(null);
    if (prxEntity == null) {
      throw new ResourceNotFoundException(
          "No Prescription found for the order with Prescription id " + prescriptionId);
    }
    return callAuditComponent.getAllByRxIdAndVendorId(prescriptionId, prxEntity.getVendorId(), true);
  }

  public String getAudioFile(final String prescriptionId, final String audioId) throws ResourceNotFoundException, ForbiddenAccessException, SystemException {
    CallAudit callAudit = callAuditComponent.getCallAuditUrlAndCallingPartner(audioId, prescriptionId);
    String fileName = audioRecordingKey(callAudit.getInitTimeMillis(), callAudit.getId());
    String url = s3Repository.generateGetPresignedUrl(fileName);
    if (StringUtils.isNotBlank(url)) {
      return url;
    } else {
      callAudit.setVendorId(getVendorId());
      invokeLambda(callAudit);
      return callAudit.getAudioFileUrl();
    }
  }

  public List<AudioVideoAuditDetails> getPrescriptionAudioFileUrlsByOrderId(final String pharmacyOrderId) throws UserInputException {
    List<AudioVideoAuditDetails> result = new ArrayList<>();
    String loggedInVendor = getVendorId();
    if(StringUtils.isBlank(loggedInVendor)) {
      throw new UserInputException("Calls Audits are not available to the user");
    }

    Optional<PrescriptionEntity> prescriptionOpt = prescriptionRepository.findByVendorPrescriptionRefrenceIdAndVendorId(pharmacyOrderId, loggedInVendor);
    if(!prescriptionOpt.isPresent()) {
      throw new ResourceNotFoundException("Invalid pharmacyOrderId or prescription not created yet");
    }

    List<CallAudit> callAudits = callAuditComponent.getAllByRxIdAndVendorId(prescriptionOpt.get().getId(), loggedInVendor, true);
    if(CollectionUtils.isNotEmpty(callAudits)) {
      for (CallAudit callAudit : callAudits) {
        String dateInString = DateTimeUtility.milliSecsToDateStringFormat(callAudit.getInitTimeMillis(), "dd-MMM-yyyy");
        String fileName = dateInString+"/"+callAudit.getId()+".mp3";
        String url = s3Repository.generateGetPresignedUrl(fileName);
        if (StringUtils.isNotBlank(url)) {
          result.add(AudioVideoAuditDetails.builder().callAuditId(callAudit.getId()).downloadUrl(url).expiryInMinutes(s3Duration).build());
        }
      }
    }
    return result;
  }

  private String getAuthorizationHeaderValueFromVendorOauthServer(final VendorAuthServerConfig vendorAuthServerConfig) {
    if(vendorAuthServerConfig == null){
      return null;
    }
    try {

      return vendorOauthServerRepository.getAutorizationToken(vendorAuthServerConfig);
    } catch (SystemException e) {
      log.error("Failed to get authorization header token for {}", vendorAuthServerConfig.getVendorId());
      return null;
    }
  }

  public void reopenOrder(final String vendorPrescriptionRefrenceId, final ReopenOrderRequest reopenRequest) throws UserInputException, SystemException{
    log.info("Received Reopen request for order {}",vendorPrescriptionRefrenceId);
    String vendorId = "ROOT".equals(getVendorId())?reopenRequest.getVendorId():getVendorId();

    PrescriptionEntity prxEntity = prescriptionRepository.getPrescriptionByVendorIdAndVendorPrescriptionRefrenceId(vendorId, vendorPrescriptionRefrenceId).orElse(null);
    if (prxEntity == null) {
      throw new ResourceNotFoundException(
          "No Prescription found for the order with order code " + vendorPrescriptionRefrenceId);
    }
    if(!"Draft".equals(prxEntity.getStatus())&& !"Hold".equals(prxEntity.getStatus())) {

      try {
        prxEntity.setStatus("Draft");
        prxEntity.setReopenReason(reopenRequest.getReasonToReopen());
        prxEntity.setUpdatedTimeMillis(System.currentTimeMillis());
        prxEntity.setUpdateBy(getUserId());
        prxEntity.setDoctorId(null);
        prxEntity.setAssigned(false);
        prxEntity.setHoldOrRejectionReason(null);
        prxEntity.setOnHoldCount(0);
        prxEntity.setValidationStatus(null);
        prescriptionRepository.save(prxEntity);
      }catch (Exception e){
        log.error("Error while reopening order {}",vendorPrescriptionRefrenceId,e);

        throw new SystemException("Something went wrong while reopening order.");
      }
    }
    else{
      throw new UserInputException("The prescription for order code " + vendorPrescriptionRefrenceId
          + " has already been "+prxEntity.getStatus().toLowerCase()+" and cannot be reopened");
    }

  }

}
