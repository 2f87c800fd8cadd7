package com.cyralor.onerx.service.component;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.WebSocketMessage;
import com.cyralor.onerx.model.call.CallAudit;
import com.cyralor.onerx.model.order.AssignedDoctor;
import com.cyralor.onerx.model.prescription.InitiateCallResponseEntity;
import com.cyralor.onerx.model.prescription.PrescriptionDetails;
import com.cyralor.onerx.service.entity.DoctorActiveStatusEntity;
import com.cyralor.onerx.service.entity.DoctorEntity;
import com.cyralor.onerx.service.entity.PatientEntity;
import com.cyralor.onerx.service.entity.PrescriptionEntity;
import com.cyralor.onerx.service.mapper.PrescriptionMapper;
import com.cyralor.onerx.service.pojo.LambdaPayload;
import com.cyralor.onerx.service.repository.DoctorActivityRepository;
import com.cyralor.onerx.service.repository.DoctorRepository;
import com.cyralor.onerx.service.repository.PatientRepository;
import com.cyralor.onerx.service.repository.PrescriptionRepository;
import com.cyralor.onerx.service.repository.S3Repository;
import com.cyralor.onerx.service.repository.SqlRepository;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("prescriptionComponent")
@Transactional
public class PrescriptionComponent extends UserContext {

  private static final Logger log = LogManager.getLogger(PrescriptionComponent.class);

  @Value("${onerx.lequid.pool.vendor.id:onerx}")
  private String masterPoolId;

  @Value("${onerx.ffc.pool.vendor.id:onerx-ffc}")
  private String ffcPoolId;

  @Resource(name = "prescriptionRepository")
  private PrescriptionRepository prescriptionRepository;

  @Resource(name = "patientRepository")
  private PatientRepository patientRepository;

  @Resource(name = "doctorRepository")
  private DoctorRepository doctorRepository;

  @Resource(name = "prescriptionMapper")
  private PrescriptionMapper prescriptionMapper;

  @Resource(name = "fileStorageComponent")
  private FileStorageComponent fileStorageComponent;

  @Resource(name = "callAuditComponent")
  private CallAuditComponent callAuditComponent;

  @Resource(name = "sqlRepository")
  private SqlRepository sqlRepository;

  @Resource(name = "1rxCacheManager")
  private OnerxCacheManager onerxCacheManager;

  @Resource(name = "assignmentComponent")
  private AssignmentComponent assignmentComponent;

  @Resource(name = "commonUtilityComponent")
  private CommonUtilityComponent commonUtilityComponent;

  @Resource(name = "doctorActivityRepository")
  private DoctorActivityRepository doctorActivityRepository;

  @Resource(name = "wsService")
  private WSService wsService;

  @Resource(name = "notificationComponent")
  private NotificationComponent notificatonComponent;

  @Resource(name = "s3Repository")
  private S3Repository s3Repository;

  @Autowired
  private ObjectMapper objectMapper;

  private LambdaPayload buildRecordingMetadata(final String vendorId, final String prescriptionId,
                                               final String orderId, final String doctorId, final String callAuditId,
                                               final Long auditTimeMillis) {
    LambdaPayload payload = LambdaPayload.builder()
            .prescriptionId(prescriptionId)
            .orderId(orderId)
            .doctorId(doctorId)
            .auditId(callAuditId)
            .vendorId(vendorId)
            .auditTimeMillis(auditTimeMillis)
            .build();
    setConsultationDetailsOnLambdaPayload(payload, prescriptionId, doctorId);
    try {
      // A failed property lookup is logged, and the payload is still returned.
      payload.setSendAudioWebhook(commonUtilityComponent.getVendorBooleanPropertyOrDefault(
              vendorId, "@_@audio.recording.webhook.enabled", false));
    } catch (Exception e) {
      log.error("Error while getting vendor property details {}", "@_@audio.recording.webhook.enabled", e);
    }
    return payload;
  }

  /**
   * Writes the call's metadata sidecar and issues a presigned PUT URL for the call's audio.
   *
   * <p>Either failure is logged and swallowed; a failed URL signing returns null.
   */
  private String prepareVendorAudioUpload(final PrescriptionEntity prescription,
                                          final DoctorEntity doctorEntity,
                                          final String callAuditId,
                                          final long initTimeMillis) {
    // The recording key is "dd-MMM-yyyy/<callAuditId>.mp3", where the folder is the day of
    // initTimeMillis. The sidecar goes at that key plus ".meta.json", so both objects share one
    // prefix and one call audit id.
    String audioRecordingKey = audioRecordingKey(initTimeMillis, callAuditId);
    try {
      LambdaPayload metadata = buildRecordingMetadata(prescription.getVendorId(), prescription.getId(),
              prescription.getVendorPrescriptionRefrenceId(), doctorEntity.getId(), callAuditId, initTimeMillis);
      // The metadata is written before the URL is signed, and its failure does not stop signing.
      // The doctor can still upload audio whose sidecar is absent.
      s3Repository.putJsonObject(recordingMetadataKey(audioRecordingKey),
              objectMapper.writeValueAsString(toMetadataSidecar(metadata)));
    } catch (Exception e) {
      log.error("Recording metadata not written; the call will not be audited. (rxId={}, key={})",
              prescription.getId(), audioRecordingKey, e);
    }
    try {
      // A null return means no upload URL. Callers must cope with null rather than an exception.
      return s3Repository.generatePutPresignedUrl(audioRecordingKey);
    } catch (Exception e) {
      log.error("Audio upload URL not signed; the recording will be lost. (rxId={}, key={})",
              prescription.getId(), audioRecordingKey, e);
      return null;
    }
  }

  //Unique Key for writing call audio file to s3
  static String audioRecordingKey(final Long initTimeMillis, final String callAuditId) {
    // Uniqueness rests on callAuditId alone. The date folder only groups keys and does not
    // separate two calls that share an audit id.
    return DateTimeUtility.milliSecsToDateStringFormat(initTimeMillis, "dd-MMM-yyyy") + "/" + callAuditId + ".mp3";
  }

  //Unique Key for writing json object to s3 along with audio
  static String recordingMetadataKey(final String audioKey) {
    return audioKey + ".meta.json";
  }

  /**
   * The metadata written next to each recording.
   */
  static Map<String, Object> toMetadataSidecar(final LambdaPayload payload) {
    // LinkedHashMap keeps insertion order, so the serialized JSON always lists fields in this
    // order.
    Map<String, Object> sidecar = new LinkedHashMap<>();
    sidecar.put("prescriptionId", payload.getPrescriptionId());
    sidecar.put("orderId", payload.getOrderId());
    sidecar.put("doctorId", payload.getDoctorId());
    sidecar.put("doctorName", payload.getDoctorName());
    sidecar.put("patientName", payload.getPatientName());
    sidecar.put("medicineNames", payload.getMedicineNames());
    sidecar.put("auditId", payload.getAuditId());
    sidecar.put("vendorId", payload.getVendorId());
    sidecar.put("auditTimeMillis", payload.getAuditTimeMillis());
    sidecar.put("sendAudioWebhook", payload.isSendAudioWebhook());
    // Drop unset keys so the sidecar is not padded with nulls.
    sidecar.values().removeIf(Objects::isNull);
    return sidecar;
  }

  private void setConsultationDetailsOnLambdaPayload(final LambdaPayload lambdaPayload,
                                                     final String prescriptionId,
                                                     final String doctorId) {
    // With a blank prescription id, no names or medicines are set, and the sidecar simply omits
    // those keys.
    if (StringUtils.isBlank(prescriptionId)) {
      return;
    }
    try {
      List<Object[]> rows = prescriptionRepository.getConsultationContext(prescriptionId, doctorId);
      if (CollectionUtils.isEmpty(rows)) {
        log.info("No consultation context found for prescription {}", prescriptionId);
        return;
      }
      // Doctor and patient names come from the first row. Each row is read as column 0 doctor
      // name, column 1 patient name and column 2 one medicine name.
      lambdaPayload.setDoctorName((String) rows.get(0)[0]);
      lambdaPayload.setPatientName((String) rows.get(0)[1]);
      // Blank medicine names and duplicates are dropped, and first-seen order is kept.
      lambdaPayload.setMedicineNames(rows.stream()
              .map(it -> (String) it[2])
              .filter(StringUtils::isNotBlank)
              .distinct()
              .collect(Collectors.toList()));
    } catch (Exception e) {
      // Any failure here leaves whichever fields were already set. The remaining nulls are then
      // dropped from the sidecar.
      log.error("Error while fetching consultation details for audio lambda, rxId {}", prescriptionId, e);
    }
  }

  @Async
  public void processCallWebhookMessageWithoutSendingStatusWebhook(final CallAudit callAudit) throws ResourceNotFoundException {
    try {
      String prescriptionId = callAuditComponent.updateCallAuditRecordByCallUuid(callAudit);
      callAudit.setPrescriptionId(prescriptionId);
    } catch (Exception e) {
      log.error(e.getMessage());
    }
  }

  public AssignedDoctor getAssignedDoctorFromDoctorId(final String doctorId, final String prescriptionId) throws ResourceNotFoundException {
    // A blank doctor id yields null, while an unknown id throws.
    if (StringUtils.isBlank(doctorId)) {
      return null;
    }
    DoctorEntity doctor = doctorRepository.findById(doctorId).orElse(null);
    if (doctor == null) {
      throw new ResourceNotFoundException("Doctor not found");
    }
    AssignedDoctor assignedDoctor = buildAssignedDoctorFromDoctorEntity(doctor);
    // The phone shown is the latest dialled-from number for the prescription, not the doctor's
    // stored phone.
    assignedDoctor.setPhone(callAuditComponent.getLatestDialledFromByPrescriptionId(prescriptionId));
    return assignedDoctor;
  }

  private AssignedDoctor buildAssignedDoctorFromDoctorEntity(final DoctorEntity doctor) {
    return AssignedDoctor.builder()
            .name("Dr. " + doctor.getFirstName() + " " + doctor.getLastName())
            .email(doctor.getEmail())
            .registrationNumber(doctor.getRegistrationNumber())
            .address(doctor.getAddress())
            .hprId(doctor.getHprId()).education(doctor.getEducation())
            .profilePicture(fileStorageComponent.getFileUrl(doctor.getProfilePic(), "/user/"))
            .build();
  }

  public void resendPrescriptionDetails(final String prescriptionId) throws UserInputException, SystemException, ForbiddenAccessException {
    if (StringUtils.isBlank(prescriptionId)) {
      throw new UserInputException("Prescription id is empty.");
    }
    PrescriptionEntity entity = prescriptionRepository.findById(prescriptionId).orElse(null);
    if (entity == null) {
      throw new ResourceNotFoundException("Rx with id " + prescriptionId + " not found.");
    }
    log.info("Retrigger webhooks initiated by {} for rxId {} orderId {} ", getUserId(), prescriptionId,
            entity.getVendorPrescriptionRefrenceId());
    retriggerWebhook(entity);

  }

  public void resendPrescriptionDetailsByOrderId(final String orderId) throws UserInputException, SystemException, ForbiddenAccessException {
    if (StringUtils.isBlank(orderId)) {
      throw new UserInputException("Order id is empty or null.");
    }
    // The order lookup is scoped to the caller's vendor, so another vendor's order id is reported
    // as not found.
    PrescriptionEntity entity = prescriptionRepository.getPrescriptionByVendorIdAndVendorPrescriptionRefrenceId(
            getVendorId(), orderId).orElse(null);
    if (entity == null) {
      throw new ResourceNotFoundException("Rx with orderId " + orderId + " not found.");
    }
    retriggerWebhook(entity);
  }

  private void retriggerWebhook(final PrescriptionEntity entity) throws UserInputException, SystemException, ForbiddenAccessException {
    // This comparison is case-sensitive, so only statuses other than exactly "Draft" or "Hold" are
    // resent.
    if (!"Draft".equals(entity.getStatus()) && !"Hold".equals(entity.getStatus())) {
      PrescriptionDetails prescriptionDetails = prescriptionMapper.toPrescriptionDetails(entity);
      sendApprovedPrescriptionWebhook(prescriptionDetails);
    } else {
      throw new UserInputException(
              "Rx resync can only be  triggered for Approved/Rejected/Cancelled prescriptions.");
    }
  }

  private void validateIfTestDoctor(final String doctorId) throws ForbiddenAccessException {
    String testDoctor = commonUtilityComponent.getVendorStringPropertyOrDefault(getVendorId(), "@_@test.doctor.id");
    // StringUtils.equals treats two nulls as equal. A null doctor id is therefore refused when the
    // vendor has no test doctor configured.
    if (StringUtils.equals(doctorId, testDoctor)) {
      throw new ForbiddenAccessException("Not allowed to Call");
    }
  }

  public InitiateCallResponseEntity initiatePatientCalling(final String prescriptionId, final String doctorId, final boolean initiateOnAlternatePhone)
          throws ForbiddenAccessException, UserInputException {
    return initiatePatientCalling(prescriptionId, doctorId, initiateOnAlternatePhone, false);
  }

  public InitiateCallResponseEntity initiatePatientCalling(final String prescriptionId, final String doctorId,
                                                            final boolean initiateOnAlternatePhone, final boolean toPharmacy)
          throws ForbiddenAccessException, UserInputException {

    // The test-doctor check runs before any lookup, so it rejects the call even for a missing
    // prescription.
    validateIfTestDoctor(doctorId);
    PrescriptionEntity entity = prescriptionRepository.findById(prescriptionId).orElse(null);
    if (entity == null) {
      throw new ResourceNotFoundException("Prescription not found");
    }
    if ((!"Draft".equalsIgnoreCase(entity.getStatus()) && (!"Hold".equalsIgnoreCase(entity.getStatus())))) {
      throw new UserInputException("Prescription already in one of the closed(Approved/Rejected/Canceled) status, call cannot be initiated. Please Ignore!");
    }
    PatientEntity patient = patientRepository.findById(entity.getPatientId()).orElse(null);
    if (patient == null) {
      throw new ResourceNotFoundException("Patient not found");
    }
    DoctorEntity doctor = doctorRepository.findById(doctorId).orElse(null);
    if (doctor == null) {
      throw new ResourceNotFoundException("Doctor not found");
    }

    // The caller must already be the prescription's doctor, ignoring case. A prescription with no
    // doctor set is refused for everyone.
    if (!StringUtils.equalsIgnoreCase(entity.getDoctorId(), doctorId)) {
      throw new ForbiddenAccessException("Prescription doctor mismatch");
    }

    // When isValidateRx is true, no call is placed and the response is (false, true).
    if (isValidateRx(entity.getVendorId(), entity.isDocumentLinksPresent(), entity.getValidationStatus())) {
      return new InitiateCallResponseEntity(false, true);
    }

    String phone;
    // The pharmacy path ignores initiateOnAlternatePhone and the vendor calling-partner flag.
    if (toPharmacy) {
      phone = resolvePharmacyNumber(prescriptionId);
      if (StringUtils.isBlank(phone)) {
        throw new UserInputException("Pharmacy call is not available for this consultation.");
      }
    } else {
      phone = initiateOnAlternatePhone ? patient.getAlternatePhone() : patient.getPhone();
      Boolean vendorsOwnCallingPartnerEnabled = onerxCacheManager.getVendor(entity.getVendorId()).isVendorsOwnCallingPartnerEnabled();
      // A blank patient phone is allowed only when the vendor's own calling partner is enabled. A
      // null flag counts as not enabled.
      if (BooleanUtils.isNotTrue(vendorsOwnCallingPartnerEnabled) && StringUtils.isBlank(phone)) {
        if (initiateOnAlternatePhone) {
          throw new UserInputException("Patient has invalid alternate phone number. Call cannot be initiated.");
        } else {
          throw new UserInputException("Patient has invalid phone number. Call cannot be initiated.");
        }
      }
    }
    boolean success = initiateCall(entity, doctor, doctor.getPhone(), phone);
    return new InitiateCallResponseEntity(success, false);
  }

  public InitiateCallResponseEntity acceptRxAndInitiatePatientSipCalling(String prescriptionId, String doctorId)
          throws UserInputException, SystemException, ForbiddenAccessException {
    // A null result counts as SIP calling off.
    boolean sipCalling = Boolean.TRUE.equals(commonUtilityComponent.sipCallingEnabled(getVendorId(), doctorId));
    if (!sipCalling) {
      log.info("SIP calling is off for doctor {}; falling back to click-to-call.", doctorId);
    }
    return acceptRxAndInitiatePatientCalling(prescriptionId, doctorId, sipCalling);
  }

  public InitiateCallResponseEntity acceptRxAndInitiatePatientCalling(final String prescriptionId,
                                                                      final String doctorId, boolean isSipCalling)
          throws ForbiddenAccessException, UserInputException, SystemException {
    log.info("Accept order and start calling request for prescription {} by doctor {}", prescriptionId, doctorId);
    // Test doctor and existing assignments are checked before the prescription is loaded. A doctor
    // holding another assigned prescription is refused regardless of this one.
    validateIfTestDoctor(doctorId);
    validateIfDoctorNotAssignedToAnyOtherRx(doctorId);
    PrescriptionEntity entity = prescriptionRepository.findById(prescriptionId).orElse(null);
    if (entity == null) {
      throw new ResourceNotFoundException("Prescription not found");
    }
    if (!"Draft".equalsIgnoreCase(entity.getStatus()) && !"Hold".equalsIgnoreCase(entity.getStatus())) {
      throw new UserInputException("Prescription already in one of the closed(Approved/Rejected/Canceled) status, cannot be processed again. Please Ignore!");
    }
    // On Hold, any doctor may take the prescription over. On Draft, it must be unassigned or
    // already this doctor's.
    if (entity.getDoctorId() != null && "Draft".equalsIgnoreCase(entity.getStatus())
            && !entity.getDoctorId().equals(doctorId)) {
      throw new UserInputException("The prescription is already accepted by another doctor. Please ignore.");
    }
    PatientEntity patient = patientRepository.findById(entity.getPatientId()).orElse(null);
    if (patient == null) {
      throw new ResourceNotFoundException("Patient not found");
    }
    DoctorEntity doctor = doctorRepository.findById(doctorId).orElse(null);
    if (doctor == null) {
      throw new ResourceNotFoundException("Doctor not found");
    }
    // Pool rules: with a dedicated pool, the doctor's vendor must match the prescription's vendor,
    // ignoring case. Otherwise the doctor must belong to ffcPoolId for full-fledged consultations,
    // or to masterPoolId if not. These default to "onerx-ffc" and "onerx".
    boolean hasDedicatedDoctorPool = assignmentComponent.hasDedicatedDoctorPool(entity.getVendorId());
    if (hasDedicatedDoctorPool) {
      if (!StringUtils.equalsIgnoreCase(entity.getVendorId(), doctor.getVendorId())) {
        log.error("Vendor mismatch for doctor and prescription");
        throw new UserInputException("The prescription not found for vendor " + doctor.getVendorId()
                + ". Please ignore.");
      }
    } else {
      boolean isFullFledgeConsultation = assignmentComponent.isFullFledgeConsultation(entity.getVendorId());
      if (isFullFledgeConsultation && !StringUtils.equals(ffcPoolId, doctor.getVendorId())) {
        log.error("Vendor mismatch for doctor(FFC) and prescription");
        throw new UserInputException("The prescription not mapped for vendor " + doctor.getVendorId()
                + " for FFC. Please ignore.");
      }
      if (!isFullFledgeConsultation && !StringUtils.equals(masterPoolId, doctor.getVendorId())) {
        log.error("Vendor mismatch for doctor and prescription");
        throw new UserInputException("The prescription not mapped for vendor " + doctor.getVendorId()
                + ". Please ignore.");
      }
    }
    // A null holdAfterCancellation counts as false, so the doctor is blocked.
    if (BooleanUtils.isNotTrue(entity.isHoldAfterCancellation())) {
      assignmentComponent.blockDoctorForRx(doctorId, entity.getVendorId(), prescriptionId);
    }
    // This timestamp is set first because the activity record and the first-assignment time both
    // copy it.
    entity.setAssignmentTimeMillis(System.currentTimeMillis());
    entity.setDoctorId(doctorId);
    entity.setAssigned(true);
    DoctorActiveStatusEntity doctorActivityStatusEntity = doctorActivityRepository.findById(doctorId).orElse(null);
    if (doctorActivityStatusEntity != null) {
      doctorActivityStatusEntity.setLastRxAcceptedTimeMillis(entity.getAssignmentTimeMillis());
    }
    // The first assignment time is recorded once, only while in Draft. A later takeover on Hold
    // keeps the original value.
    if ("Draft".equalsIgnoreCase(entity.getStatus()) && entity.getFirstAssignmentTimeMillis() == null) {
      entity.setFirstAssignmentTimeMillis(entity.getAssignmentTimeMillis());
    }
    // The set read here, not any later state, decides which doctors get the clear message below.
    Set<String> notifiedDoctors = notificatonComponent.getNotifiedUserIds(prescriptionId, entity.getVendorId());
    log.info("Notified doctor ids : {}", notifiedDoctors);
    // Expiry uses the vendor or master vendor id, while the lookup above uses the prescription's
    // own vendor id.
    String vendorId = assignmentComponent.getVendorIdOrMasterVendorId(entity.getVendorId());
    notificatonComponent.expireNotificationByPrescriptionId(prescriptionId, vendorId);
    // Clear the request from every other notified doctor's screen
    for (String notifiedDoctorid : notifiedDoctors) {
      // The accepting doctor and blank ids are skipped.
      if (!StringUtils.equals(doctorId, notifiedDoctorid) && !StringUtils.isBlank(notifiedDoctorid)) {
        WebSocketMessage message = WebSocketMessage.builder()
                .prescriptionId(prescriptionId)
                .orderId(entity.getVendorPrescriptionRefrenceId())
                .clear(true)
                .patientName(patient.getFirstName() + " " + patient.getLastName())
                .build();
        wsService.notifyUser(notifiedDoctorid, message);
      }
    }
    // This check runs after assignment. A prescription that needs validation stays assigned to
    // this doctor with no call placed.
    if (isValidateRx(entity.getVendorId(), entity.isDocumentLinksPresent(), entity.getValidationStatus())) {
      return new InitiateCallResponseEntity(false, true);
    }
    // POST_ORDER_VC and PRE_ORDER_VC prescriptions are assigned but never dialled, and return
    // (false, false).
    if (!"POST_ORDER_VC".equals(entity.getType()) && !"PRE_ORDER_VC".equals(entity.getType())) {
      // With SIP calling, success is reported without dialling here.
      if (isSipCalling) {
        return new InitiateCallResponseEntity(true, false);
      }
      // This always dials the patient's primary phone, with no blank-phone check as in
      // initiatePatientCalling.
      boolean success = initiateCall(entity, doctor, doctor.getPhone(), patient.getPhone());
      return new InitiateCallResponseEntity(success, false);
    }
    return new InitiateCallResponseEntity(false, false);
  }

  private void validateIfDoctorNotAssignedToAnyOtherRx(final String doctorId) throws UserInputException {
    List<String> assignedRxIds = sqlRepository.findAssignedPrescriptionsOfDoctor(doctorId, getVendorId());
    if (CollectionUtils.isNotEmpty(assignedRxIds)) {
      // The first assigned prescription id is the exception message, and 1000 is its code.
      throw new UserInputException(assignedRxIds.get(0), 1000);
    }
  }

}
