package com.cyralor.onerx.service.component;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.call.VideoRecordingItem;
import com.cyralor.onerx.model.order.AssignedDoctor;
import com.cyralor.onerx.model.order.PreferredConsultationTime;
import com.cyralor.onerx.model.prescription.CancelRxRequest;
import com.cyralor.onerx.model.prescription.CreatePrescriptionRequest;
import com.cyralor.onerx.model.prescription.PrescriptionDetails;
import com.cyralor.onerx.model.prescription.SkuOrderHistory;
import com.cyralor.onerx.model.prescription.UpdatePrescriptionStatusRequest;
import com.cyralor.onerx.service.chemist.component.ChemistComponent;
import com.cyralor.onerx.service.entity.PatientEntity;
import com.cyralor.onerx.service.entity.PrescriptionEntity;
import com.cyralor.onerx.service.entity.VideoCallAuditEntity;
import com.cyralor.onerx.service.mapper.PrescriptionMapper;
import com.cyralor.onerx.service.pojo.CreateRoomRequest;
import com.cyralor.onerx.service.pojo.CreateRoomResponse;
import com.cyralor.onerx.service.pojo.RecordingItem;
import com.cyralor.onerx.service.pojo.RecordingListResponse;
import com.cyralor.onerx.service.pojo.prescription.ScheduledPrescriptionDetail;
import com.cyralor.onerx.service.repository.PatientRepository;
import com.cyralor.onerx.service.repository.PrescriptionRepository;
import com.cyralor.onerx.service.repository.SqlRepository;
import com.cyralor.onerx.service.repository.VideoCallAuditRepository;
import com.cyralor.onerx.service.repository.WebhookAuditHistoryRepository;
import com.cyralor.onerx.service.repository.video.VideoCallingRepository;
import com.cyralor.onerx.service.util.OneRxUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("prescriptionComponent")
@Transactional
public class PrescriptionComponent extends UserContext {

	private final static Logger log = LogManager.getLogger(PrescriptionComponent.class);

	private static final ConcurrentHashMap<String, Boolean> CALLBACK_REQUEST_RX = new ConcurrentHashMap<>();

	@Value("${sku.order.history.threshold.days:30}")
	private int skuHistoryThresholdDays;

	@Value("${video.call.duration.in.seconds:86400}")
	private int videoCallDurationInSeconds;

	@Resource(name = "prescriptionRepository")
	private PrescriptionRepository prescriptionRepository;

	@Resource(name = "patientRepository")
	private PatientRepository patientRepository;

	@Resource(name = "prescriptionMapper")
	private PrescriptionMapper prescriptionMapper;

	@Resource(name = "patientComponent")
	private PatientComponent patientComponent;

	@Resource(name = "sqlRepository")
	private SqlRepository sqlRepository;

	@Resource(name = "assignmentComponent")
	private AssignmentComponent assignmentComponent;

	@Resource(name = "chemistComponent")
	private ChemistComponent chemistComponent;

	@Resource(name = "videoCallingRepository")
	private VideoCallingRepository videoCallingRepository;

	@Resource(name = "videoCallAuditRepository")
	private VideoCallAuditRepository videoCallAuditRepository;

	@Resource(name = "videoCallAuditComponent")
	private VideoCallAuditComponent videoCallAuditComponent;

	@Resource(name = "webhookAuditHistoryEntity")
	private WebhookAuditHistoryRepository webhookAuditHistoryRepository;

	@Autowired
	private ObjectMapper objectMapper;

	private void sendMissingVideoCallLeftWebhooks(final PrescriptionDetails prescriptionDetails) {
		if (StringUtils.isBlank(prescriptionDetails.getVideoConsultationUrl())) {
			return;
		}
		try {
			AssignedDoctor assignedDoctor = null;
			for (String[] pair : new String[][]{{"PATIENT_JOINED", "PATIENT_LEFT"}, {"DOCTOR_JOINED", "DOCTOR_LEFT"}}) {
				long joined = webhookAuditHistoryRepository.countByPrescriptionIdAndEventName(prescriptionDetails.getId(), pair[0]);
				long left = webhookAuditHistoryRepository.countByPrescriptionIdAndEventName(prescriptionDetails.getId(), pair[1]);
				if (joined > left) {
					if (assignedDoctor == null) {
						assignedDoctor = getAssignedDoctorFromDoctorId(prescriptionDetails.getDoctorId(), prescriptionDetails.getId());
					}
					log.info("Sending {} for rx {} on finalisation; the video call was still open", pair[1], prescriptionDetails.getId());
					if ("DOCTOR_LEFT".equals(pair[1])) {
						videoCallAuditComponent.updateDoctorCallTiming(prescriptionDetails.getVideoConsultationUrl(), "DOCTOR_LEFT");
					}
					sendOrderStatusWebhook(prescriptionDetails.getVendorId(), prescriptionDetails.getId(),
							prescriptionDetails.getVendorPrescriptionRefrenceId(), pair[1], null,
							Long.valueOf(System.currentTimeMillis()), assignedDoctor, null, null);
				}
			}
		} catch (Exception e) {
			log.error("Error while sending video call left webhooks for rx {}", prescriptionDetails.getId(), e);
		}
	}

	private void deleteVideoRoom(final String url) {
		if (StringUtils.isBlank(url)) {
			return;
		}
		String roomName = url.replace("https://rooms.example/", "");
		videoCallingRepository.deleteRoom(roomName);
	}

	public List<VideoRecordingItem> getVideoHistory(final String prescriptionId) throws UserInputException, SystemException {
		if (StringUtils.isBlank(prescriptionId)) {
			throw new UserInputException("Prescription Id cannot be null or blank");
		}
		PrescriptionEntity entity = prescriptionRepository.findById(prescriptionId).orElse(null);
		String loggedinUserVendorId = getVendorId();
		// A chemist may view onerx-ffc prescriptions fulfilled by its own pharmacy
		boolean isChemistAuthorized = entity != null && loggedinUserVendorId.startsWith("chemist-") &&
				chemistComponent.findByVendorId(loggedinUserVendorId)
						.map(c -> c.getId().equals(entity.getPharmacyId()) && "onerx-ffc".equals(entity.getVendorId()))
						.orElse(false);
		if (entity == null || !("ROOT".equalsIgnoreCase(loggedinUserVendorId)
				|| entity.getVendorId().equalsIgnoreCase(loggedinUserVendorId) || isChemistAuthorized)) {
			throw new ResourceNotFoundException("Prescription not found.");
		}

		if (!"POST_ORDER_VC".equals(entity.getType()) && !"PRE_ORDER_VC".equals(entity.getType())) {
			throw new UserInputException("No Video consultation attached to the given prescription.");
		}

		String roomName = OneRxUtil.getRoomNameFromDailyUrl(entity.getVideoConsultationUrl());
		if (StringUtils.isBlank(roomName)) {
			throw new UserInputException("No Video consultation room attached to the given prescription.");
		}

		RecordingListResponse recordingListResponse = videoCallingRepository.searchRecordingsByRoomName(roomName);
		List<VideoRecordingItem> items = new ArrayList<>();
		for (RecordingItem recordingItem : recordingListResponse.getData()) {
			VideoRecordingItem item = new VideoRecordingItem();
			BeanUtils.copyProperties(recordingItem, item);
			items.add(item);
		}

		return items;
	}

	public String getVideoFile(final String prescriptionId, final String videoId) throws SystemException {
		return videoCallingRepository.getVideoAccessUrl(videoId, 15 * 60);
	}

	public void performRxValidation(final String prescriptionId, final UpdatePrescriptionStatusRequest updatePrescriptionStatusRequest, final String vendorId,
			final String doctorId) throws UserInputException, ForbiddenAccessException, SystemException {
		log.info("performRxValidation received for {}, request = {}", prescriptionId, updatePrescriptionStatusRequest);
		PrescriptionEntity prescriptionEntity = prescriptionRepository.findById(prescriptionId).orElse(null);
		if (prescriptionEntity == null || !StringUtils.equals(prescriptionEntity.getDoctorId(), doctorId)) {
			throw new ResourceNotFoundException("Prescription not Present or not assigned to given doctor.");
		}
		if (BooleanUtils.isNotTrue(prescriptionEntity.getAssigned())) {
			// Duplicate calls from browser
			log.info("Prescription is already unassigned from current doctor. Duplicate status update call from browser for Prescription id = {}", prescriptionId);
			return;
		} else if ("Approved".equalsIgnoreCase(prescriptionEntity.getStatus()) || "Canceled".equalsIgnoreCase(prescriptionEntity.getStatus())) {
			log.info("Prescription {} already {}. Please ignore.", prescriptionId, prescriptionEntity.getStatus());
			throw new UserInputException("Prescription already " + prescriptionEntity.getStatus().toLowerCase() + ". Please ignore.");
		} else if ("CUSTOMER_RX_REJECTED".equalsIgnoreCase(updatePrescriptionStatusRequest.getStatus()) || "CUSTOMER_RX_APPROVED".equalsIgnoreCase(updatePrescriptionStatusRequest.getStatus())) {
			long currentTime = System.currentTimeMillis();
			AssignedDoctor assignedDoctor = getAssignedDoctorFromDoctorId(prescriptionEntity.getDoctorId(), prescriptionEntity.getId());
			if ("CUSTOMER_RX_APPROVED".equalsIgnoreCase(updatePrescriptionStatusRequest.getStatus())) {
				prescriptionEntity.setStatus("Approved");
				prescriptionEntity.setValidationStatus("CUSTOMER_RX_APPROVED");
				prescriptionEntity.setApprovedTimeMillis(currentTime);
				prescriptionEntity.setRxValidationEndTimeMillis(currentTime);
				prescriptionEntity.setUpdatedTimeMillis(currentTime);
				prescriptionEntity.setUpdateBy(doctorId);
				prescriptionEntity.setFinishingTimeMillis(currentTime);

				sendOrderStatusWebhook(prescriptionEntity.getVendorId(), prescriptionEntity.getId(), prescriptionEntity.getVendorPrescriptionRefrenceId(),
						"CUSTOMER_RX_APPROVED", null, Long.valueOf(currentTime), assignedDoctor, null, null);
				PrescriptionDetails prescriptionDetails = prescriptionMapper.toPrescriptionDetails(prescriptionEntity);
				sendApprovedPrescriptionWebhook(prescriptionDetails);
				assignmentComponent.releaseDoctor(prescriptionEntity.getDoctorId(), prescriptionEntity.getVendorId(),
						prescriptionEntity.getId(), prescriptionEntity.getVendorPrescriptionRefrenceId());
			} else if ("CUSTOMER_RX_REJECTED".equalsIgnoreCase(updatePrescriptionStatusRequest.getStatus())) {
				prescriptionEntity.setValidationStatus("CUSTOMER_RX_REJECTED");
				prescriptionEntity.setRxValidationEndTimeMillis(currentTime);
				prescriptionEntity.setUpdatedTimeMillis(currentTime);
				prescriptionEntity.setUpdateBy(doctorId);
				prescriptionEntity.setValidationFailReason(updatePrescriptionStatusRequest.getReason());

				sendOrderStatusWebhook(prescriptionEntity.getVendorId(), prescriptionEntity.getId(), prescriptionEntity.getVendorPrescriptionRefrenceId(),
						"CUSTOMER_RX_REJECTED", prescriptionEntity.getValidationFailReason(), Long.valueOf(currentTime), assignedDoctor, null, null);
			}
		} else {
			throw new UserInputException("Invalid status. Supported status are approve(CUSTOMER_RX_APPROVED) or reject(CUSTOMER_RX_REJECTED)");
		}
	}

	public List<SkuOrderHistory> getSkuOrderHistoryByPatientId(final Set<String> molecules, final String patientId, final String currentRxId,
			final String vendorId) throws ResourceNotFoundException {
		if (CollectionUtils.isEmpty(molecules)) {
			return Collections.emptyList();
		}
		PatientEntity entity = patientRepository.findById(patientId).orElse(null);
		if (entity == null) {
			throw new ResourceNotFoundException("Patient not found");
		}
		return getSkuOrderHistory(molecules, entity.getPhone(), currentRxId, vendorId);
	}

	public List<SkuOrderHistory> getSkuOrderHistory(final Set<String> molecules, final String phone, final String currentRxId, final String vendorId) {
		log.info("getting skuOrder history");
		if (CollectionUtils.isEmpty(molecules) || StringUtils.isBlank(phone)) {
			return Collections.emptyList();
		}
		return sqlRepository.getOrderedSkuSinceLastXDays(skuHistoryThresholdDays, vendorId, molecules, phone, currentRxId);
	}

	@Transactional
	public void adminRxCancellation(final String prescriptionId, final CancelRxRequest cancelRxRequest)
			throws UserInputException, ForbiddenAccessException, SystemException {
		String userId = getUserId();
		log.info("Admin cancel request recieved. Request : {}, userId {}", cancelRxRequest, userId);
		if (cancelRxRequest == null) {
			throw new UserInputException("Invalid request. Prescription cancel reuest payload cannot be null or empty.");
		}
		if (!StringUtils.equals(prescriptionId, cancelRxRequest.getPrescriptionId())) {
			throw new UserInputException("Invalid request. Prescription id mismatch.");
		}
		if (StringUtils.isBlank(cancelRxRequest.getReason())) {
			throw new UserInputException("Cancellation reason cannot be null or empty");
		}
		PrescriptionEntity prxEntity = prescriptionRepository.findById(prescriptionId).orElse(null);
		if (prxEntity == null) {
			throw new ResourceNotFoundException("No Prescription found with prescription Id " + prescriptionId);
		}
		String vendorId = getVendorId();
		if (!StringUtils.equals("ROOT", vendorId) && !StringUtils.equals(prxEntity.getVendorId(), vendorId)) {
			throw new ResourceNotFoundException("No Prescription found with prescription Id " + prescriptionId + " and vendor " + vendorId);
		}
		if ("Hold".equals(prxEntity.getStatus()) || "Draft".equals(prxEntity.getStatus())) {
			prxEntity.setStatus("Canceled");
			prxEntity.setUpdateBy(userId);
			prxEntity.setUpdatedTimeMillis(System.currentTimeMillis());
			prxEntity.setHoldOrRejectionReason(cancelRxRequest.getReason());
			prescriptionRepository.save(prxEntity);
			PrescriptionDetails prescriptionDetails = prescriptionMapper.toPrescriptionDetails(prxEntity);
			sendApprovedPrescriptionWebhook(prescriptionDetails);
		} else {
			throw new UserInputException(
					"The prescription with id " + prescriptionId + " cannot be cancelled. Its in " + prxEntity.getStatus().toLowerCase() + " state and cannot be canceled");
		}
	}

	public void executeScheduledPrescriptions(final long startTimeMillis, final long endTimeMillis) {
		List<ScheduledPrescriptionDetail> scheduledPrescriptions = sqlRepository.getAllScheduledPrescriptions(startTimeMillis, endTimeMillis);
		for (ScheduledPrescriptionDetail spd : scheduledPrescriptions) {
			try {
				PrescriptionEntity prxEntity = prescriptionRepository.findById(spd.getPrescriptionId()).orElse(null);
				if (prxEntity == null) {
					continue;
				}
				prxEntity.setCreateTimeMillis(System.currentTimeMillis());
				prescriptionRepository.save(prxEntity);
				assignDoctorToPrescription(spd.getPrescriptionId(), spd.getVendorId(), spd.getPharmacyOrderId(), spd.getPatientName());
			} catch (SystemException e) {
				log.error("assignDoctorToPrescription error for scheduled prescriptions {} vendorId {} ", spd.getPrescriptionId(), spd.getVendorId());
			}
		}
	}

	public void adminActivateScheduledRx(final String prescriptionId) throws UserInputException, ForbiddenAccessException, SystemException {
		PrescriptionEntity entity = prescriptionRepository.findById(prescriptionId).orElse(null);
		if (entity == null) {
			throw new ResourceNotFoundException("Prescription not found.");
		}
		checkAuthorizationContext(prescriptionId, entity.getVendorId());
		if (BooleanUtils.isTrue(entity.getScheduled()) && entity.getStatus().equals("Draft") && entity.getDoctorId() == null) {
			log.info("adminActivateScheduledRx called on {} by {}", prescriptionId, getUserId());
			PatientEntity patientEntity = patientRepository.findById(entity.getPatientId()).orElse(null);
			if (patientEntity == null) {
				throw new ResourceNotFoundException("Prescription patient not found.");
			}
			try {
				assignDoctorToPrescription(entity.getId(), entity.getVendorId(), entity.getVendorPrescriptionRefrenceId(),
						patientEntity.getFirstName() + " " + patientEntity.getLastName());
			} catch (SystemException e) {
				log.error("assignDoctorToPrescription error for adminActivateScheduledRx prescriptions {} vendorId {} ", entity.getId(), entity.getVendorId());
				throw new SystemException(e.getMessage());
			}
		} else {
			throw new UserInputException("Only unassigned, scheduled draft orders can be activated");
		}
	}

	public void processRxCallbackRequest(final String prescriptionId) throws UserInputException, SystemException {
		if (CALLBACK_REQUEST_RX.containsKey(prescriptionId)) {
			log.info("Callback request already processed for rxId = " + prescriptionId);
			return;
		}
		PrescriptionEntity prxEntity = prescriptionRepository.findById(prescriptionId).orElse(null);
		if (prxEntity == null) {
			throw new ResourceNotFoundException("No Prescription found with id  " + prescriptionId);
		}
		if ("Approved".equalsIgnoreCase(prxEntity.getStatus()) || "Rejected".equalsIgnoreCase(prxEntity.getStatus())) {
			throw new UserInputException("Prescription is in  " + prxEntity.getStatus() + ". Cannot be called back as its in closed state.");
		} else if ("Draft".equalsIgnoreCase(prxEntity.getStatus())) {
			throw new UserInputException("Prescription is in  " + prxEntity.getStatus() + ". Cannot be called back as its yet to be picked by doctor.");
		} else {
			log.info("Callback request received for prescription Id {} order Id {} vendorId {}", prescriptionId, prxEntity.getVendorPrescriptionRefrenceId(),
					prxEntity.getVendorId());
			prxEntity.setStatus("Draft");
			prxEntity.setOnHoldCount(0);
			prxEntity.setHoldOrRejectionReason(null);
			prxEntity.setDoctorId(null);
			prxEntity.setCreatedInNonWorkingHour(false);
			prxEntity.setHoldAfterCancellation(false);
			prescriptionRepository.save(prxEntity);
			String patientName = patientComponent.getPatientName(prxEntity.getPatientId());
			if (assignmentComponent.isAsyncSupported(prxEntity.getVendorId())) {
				assignDoctorToPrescription(prxEntity.getId(), prxEntity.getVendorId(), prxEntity.getVendorPrescriptionRefrenceId(), patientName);
			} else {
				String docId = assignmentComponent.getSyncAssignedDoctor(prxEntity.getVendorId());
				prxEntity.setAssignmentTimeMillis(System.currentTimeMillis());
				prxEntity.setDoctorId(docId);
				prxEntity.setAssigned(true);
			}
			CALLBACK_REQUEST_RX.put(prescriptionId, true);
			sendWhatsappToAdmin(patientName, prxEntity.getVendorPrescriptionRefrenceId(), prxEntity.getVendorId());
		}
	}

	@Async
	public void updateMedicineDetails(final PrescriptionDetails savedPrescriptionDetails, final CreatePrescriptionRequest cpr) {
		PrescriptionEntity prxEntity = prescriptionRepository.findById(savedPrescriptionDetails.getId()).orElse(null);
		prescriptionMapper.updateMedicineDetails(cpr, prxEntity);
		prescriptionRepository.save(prxEntity);
	}

	public String generateVideoCallingUrl(final String orderId, final String vendorId,
										  final PreferredConsultationTime preferredConsultationTime) {
		long startTime = System.currentTimeMillis();
		long endTime = System.currentTimeMillis();
		if (preferredConsultationTime != null) {
			startTime = preferredConsultationTime.getStartTimeInMillis() != null
					? preferredConsultationTime.getStartTimeInMillis() : startTime;
			endTime = preferredConsultationTime.getEndTimeInMillis() != null ? preferredConsultationTime.getEndTimeInMillis() : endTime;
		}
		try {
			CreateRoomRequest payload = new CreateRoomRequest();
			// Add video duration for the calling url
			payload.getProperties().put("exp", endTime / 1000 + videoCallDurationInSeconds);
			payload.getProperties().put("nbf", startTime / 1000);
			payload.getProperties().put("geo", "ap-south-1");
			CreateRoomResponse createRoomRespose = videoCallingRepository.createRoom(payload);
			createVideoCallAuditEntity(createRoomRespose, orderId, vendorId);
			return createRoomRespose.getUrl();
		} catch (Exception e) {
			log.error("Error while creating vc room", e);
		}
		return null;
	}

	private void createVideoCallAuditEntity(final CreateRoomResponse createRoomResponse, final String orderId, final String vendorId) {
		VideoCallAuditEntity entity = VideoCallAuditEntity.builder()
				.id(createRoomResponse.getId()).initTimeMillis(System.currentTimeMillis())
				.pharmacyOrderId(orderId).roomName(createRoomResponse.getName()).url(createRoomResponse.getUrl())
				.vendorId(vendorId).build();
		try {
			String roomDetais = objectMapper.writeValueAsString(createRoomResponse);
			entity.setRoomDetails(roomDetais);
		} catch (Exception e) {
			log.error("Error while converting json response to test", e);
		}
		videoCallAuditRepository.save(entity);
	}
}
