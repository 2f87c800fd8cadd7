package com.cyralor.onerx.service.component;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.WebSocketMessage;
import com.cyralor.onerx.model.call.CallAudit;
import com.cyralor.onerx.model.order.AssignedDoctor;
import com.cyralor.onerx.model.prescription.AssignRxRequest;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.service.constant.OnerxConstants;
import com.cyralor.onerx.service.entity.DoctorEntity;
import com.cyralor.onerx.service.entity.NotificationEntity;
import com.cyralor.onerx.service.entity.PatientEntity;
import com.cyralor.onerx.service.entity.PrescriptionEntity;
import com.cyralor.onerx.service.pojo.KnowlarityC2CRequest;
import com.cyralor.onerx.service.pojo.TwoWayCall;
import com.cyralor.onerx.service.pojo.TwoWayCallResponse;
import com.cyralor.onerx.service.pojo.VendorC2CRequest;
import com.cyralor.onerx.service.pojo.VendorClickToCallConfigurationDetails;
import com.cyralor.onerx.service.pojo.VoitekkC2CRequest;
import com.cyralor.onerx.service.repository.DoctorRepository;
import com.cyralor.onerx.service.repository.PatientRepository;
import com.cyralor.onerx.service.repository.PrescriptionRepository;
import com.cyralor.onerx.service.repository.SqlRepository;
import com.cyralor.onerx.service.repository.notification.CommonC2CRepository;
import com.cyralor.onerx.service.repository.notification.KnowlarityRepository;
import com.cyralor.onerx.service.repository.notification.Msg91Repository;
import com.cyralor.onerx.service.repository.notification.VoitekkRepository;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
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

@Component(value = "prescriptionComponent")
@Transactional
public class PrescriptionComponent extends UserContext {

	private static final Logger log = LogManager.getLogger(PrescriptionComponent.class);

	@Value("${onerx.api.basepath}")
	private String apiBasePath;

	/**
	 * Pool used when the vendor has no dedicated doctor pool.
	 */
	@Value("${onerx.lequid.pool.vendor.id:onerx}")
	private String masterPoolId;

	/**
	 * Pool used when isFullFledgeConsultation is true for the vendor.
	 */
	@Value("${onerx.ffc.pool.vendor.id:onerx-ffc}")
	private String ffcPoolId;

	/**
	 * Off unless configured; gates doctor WhatsApp messages on assignment.
	 */
	@Value("${doctor.whatsapp.enabled:false}")
	private Boolean doctorWhatsappEnabled;

	@Resource(name = "prescriptionRepository")
	private PrescriptionRepository prescriptionRepository;

	@Resource(name = "patientRepository")
	private PatientRepository patientRepository;

	@Resource(name = "doctorRepository")
	private DoctorRepository doctorRepository;

	@Resource(name = "callAuditComponent")
	private CallAuditComponent callAuditComponent;

	@Resource(name = "sqlRepository")
	private SqlRepository sqlRepository;

	@Resource(name = "1rxCacheManager")
	private OnerxCacheManager onerxCacheManager;

	@Resource(name = "msg91Repository")
	private Msg91Repository msg91Repository;

	@Resource(name = "knowlarityRepository")
	private KnowlarityRepository knowlarityRepository;

	@Resource(name = "voitekkRepository")
	private VoitekkRepository voitekkRepository;

	@Resource(name = "assignmentComponent")
	private AssignmentComponent assignmentComponent;

	@Resource(name = "commonUtilityComponent")
	private CommonUtilityComponent commonUtilityComponent;

	@Resource(name = "wsService")
	private WSService wsService;

	@Resource(name = "notificationComponent")
	private NotificationComponent notificatonComponent;

	@Resource(name = "commonC2CRepository")
	private CommonC2CRepository commonC2CRepository;

	/**
	 * Initiate the call to doctor. Returns true, if the call is initiated,
	 * otherwise false.
	 *
	 * @param entity
	 *            prescription being called for
	 * @param doctorEntity
	 *            doctor to call
	 * @param doctorContact
	 *            doctor contact no
	 * @param patientContact
	 *            patient contact no
	 * @return flag
	 * @throws ForbiddenAccessException
	 */
	private boolean initiateCall(PrescriptionEntity entity, DoctorEntity doctorEntity, String doctorContact,
			String patientContact) throws ForbiddenAccessException, UserInputException {
		final String vendorId = entity.getVendorId();
		final Boolean vendorsOwnCallingPartnerEnabled = onerxCacheManager.getVendor(vendorId)
				.isVendorsOwnCallingPartnerEnabled();
		List<VendorClickToCallConfigurationDetails> c2cConfigs = onerxCacheManager
				.getVendorClickToCallConfigurations(vendorId).getCallConfigs();
		if (CollectionUtils.isEmpty(c2cConfigs)) {
			log.error("Call configuration not found");
			throw new UserInputException("Call configuration not found");
		}
		final long initTime = System.currentTimeMillis();
		TwoWayCallResponse twoWayCallResponse = null;
		final VendorClickToCallConfigurationDetails primary = c2cConfigs.get(0);
		if (primary == null) {
			log.error("Call configuration not found");
			throw new UserInputException("Call configuration not found");
		}
		String callingPartner = null;
		String id = null;
		if (BooleanUtils.isTrue(vendorsOwnCallingPartnerEnabled)) {
			// Fails only when the primary has no vendor endpoint and there is no second config to
			// fall back on.
			if (StringUtils.isBlank(primary.getVendorC2cEndPoint()) && c2cConfigs.size() == 1) {
				log.error("Vendor specific Click-to-call api endpoint not configured.");
				throw new UserInputException("Patient Calling not enabled. Please check with 1Rx admin.");
			}
			// A fresh id keys the audio upload and the audit row. A successful-data fallback
			// response replaces it with the partner's call id.
			id = UUID.randomUUID().toString();
			if (StringUtils.isNotBlank(primary.getVendorC2cEndPoint())) {
				callingPartner = vendorId;
				final VendorC2CRequest c2cPayload = VendorC2CRequest.builder().agentNumber(doctorContact)
						.pharmacyOrderId(entity.getVendorPrescriptionRefrenceId())
						.audioUploadUrl(prepareVendorAudioUpload(entity, doctorEntity, id, initTime)).build();
				twoWayCallResponse = commonC2CRepository.makeVendorSpeificC2C(c2cPayload, primary);
			}
			// The fallback is used only when exactly two configs exist; any further entries are
			// ignored. On this branch it also needs a fallback caller id and a patient number. The
			// primary attempt may have been skipped entirely for lack of an endpoint.
			if ((c2cConfigs.size() == 2) && ((twoWayCallResponse == null) || !twoWayCallResponse.isSuccess())
					&& StringUtils.isNotBlank(c2cConfigs.get(1).getCallerId())
					&& StringUtils.isNotBlank(patientContact)) {
				final VendorClickToCallConfigurationDetails fallback = c2cConfigs.get(1);
				callingPartner = fallback.getCallingPartner();
				twoWayCallResponse = callWithConfiguredPartner(fallback, entity.getId(), doctorContact, patientContact,
						vendorId);
				if ((twoWayCallResponse != null) && (twoWayCallResponse.getData() != null)) {
					id = twoWayCallResponse.getData().getId();
				}
			}
		} else {
			callingPartner = primary.getCallingPartner();
			twoWayCallResponse = callWithConfiguredPartner(primary, entity.getId(), doctorContact, patientContact,
					vendorId);
			// Unlike the vendor-own branch, the fallback here does not require a patient number.
			if ((c2cConfigs.size() == 2) && ((twoWayCallResponse == null) || !twoWayCallResponse.isSuccess())
					&& StringUtils.isNotBlank(c2cConfigs.get(1).getCallerId())) {
				final VendorClickToCallConfigurationDetails fallback = c2cConfigs.get(1);
				callingPartner = fallback.getCallingPartner();
				twoWayCallResponse = callWithConfiguredPartner(fallback, entity.getId(), doctorContact, patientContact,
						vendorId);
			}
			if ((twoWayCallResponse != null) && (twoWayCallResponse.getData() != null)) {
				id = twoWayCallResponse.getData().getId();
			}
		}
		// Placeholder kept non-blank so a failed call still gets an audit row. The audit is
		// skipped only when the response carries data with a blank id.
		String callerId = "Call Failed, callerId not available";
		if ((twoWayCallResponse != null) && (twoWayCallResponse.getData() != null)) {
			callerId = twoWayCallResponse.getData().getId();
		}
		final AssignedDoctor ad = buildAssignedDoctorFromDoctorEntity(doctorEntity);
		ad.setPhone(twoWayCallResponse != null ? twoWayCallResponse.getDialledFrom() : null);
		if ((twoWayCallResponse != null) && twoWayCallResponse.isSuccess()) {
			sendOrderStatusWebhook(entity.getVendorId(), entity.getId(), entity.getVendorPrescriptionRefrenceId(),
					"DOCTOR_CALLED", null, System.currentTimeMillis(), ad, twoWayCallResponse.getData().getId(),
					null);
			final CallAudit record = CallAudit.builder().vendorId(entity.getVendorId()).prescriptionId(entity.getId())
					.pharmacyOrderId(entity.getVendorPrescriptionRefrenceId()).doctorId(doctorEntity.getId()).id(id)
					.callUuid(callerId).callerId(twoWayCallResponse.getDialledFrom()).initTimeMillis(initTime)
					.updateTimeMillis(initTime).status("DOCTOR_CALLED").callingPartner(callingPartner).build();
			callAuditComponent.createCallAuditrecord(record);
		} else {
			sendOrderStatusWebhook(entity.getVendorId(), entity.getId(), entity.getVendorPrescriptionRefrenceId(),
					"DOCTOR_CALL_FAILED", "Doctor Call Initiation Failed", System.currentTimeMillis(), ad, callerId,
					null);
			if (StringUtils.isNotBlank(callerId)) {
				final CallAudit record = CallAudit.builder().vendorId(entity.getVendorId()).prescriptionId(entity.getId())
						.pharmacyOrderId(entity.getVendorPrescriptionRefrenceId()).doctorId(doctorEntity.getId())
						.id(id).callUuid(callerId)
						.callerId(twoWayCallResponse != null ? twoWayCallResponse.getDialledFrom() : null)
						.initTimeMillis(initTime).updateTimeMillis(initTime).status("DOCTOR_CALL_FAILED")
						.callingPartner(callingPartner)
						.failureReason(twoWayCallResponse != null ? twoWayCallResponse.getMessage() : null).build();
				callAuditComponent.createCallAuditrecord(record);
			}
		}
		// Call counters move only on a successful initiation; failed attempts leave them
		// unchanged.
		final boolean success = ((twoWayCallResponse != null) && twoWayCallResponse.isSuccess());
		if (success) {
			entity.setBeforeHoldCallCount(entity.getBeforeHoldCallCount() + 1);
			entity.setTotalCallCount(entity.getTotalCallCount() + 1);
		}
		return success;
	}

	public void trackSipCall(final String prescriptionId, final String callAuditId, final String callerId,
			final String doctorId) throws ResourceNotFoundException {
		// A blank audit id returns before any lookup, so call counters are not touched.
		if (StringUtils.isBlank(callAuditId)) {
			log.warn("Skipping SIP call tracking for rx {}: missing callAuditId", prescriptionId);
			return;
		}
		final PrescriptionEntity entity = prescriptionRepository.findById(prescriptionId).orElse(null);
		if (entity == null) {
			throw new ResourceNotFoundException("Prescription not found: " + prescriptionId);
		}
		// Counters are saved before the webhook and audit, so they stay incremented even if a
		// later step throws.
		entity.setBeforeHoldCallCount(entity.getBeforeHoldCallCount() + 1);
		entity.setTotalCallCount(entity.getTotalCallCount() + 1);
		prescriptionRepository.save(entity);
		final String dialledFrom = getSipDialledFrom(entity.getVendorId(), callerId);
		final DoctorEntity doctorEntity = doctorRepository.findById(doctorId).orElse(null);
		// A missing doctor does not stop tracking; the webhook is then sent without doctor
		// details.
		final AssignedDoctor ad = doctorEntity != null ? buildAssignedDoctorFromDoctorEntity(doctorEntity) : null;
		if (ad != null) {
			ad.setPhone(dialledFrom);
		}
		final long initTime = System.currentTimeMillis();
		sendOrderStatusWebhook(entity.getVendorId(), entity.getId(), entity.getVendorPrescriptionRefrenceId(),
				"DOCTOR_CALLED", null, initTime, ad, callAuditId, null);
		// The audit id doubles as the call UUID, and the partner is always recorded as VOITEKK.
		final CallAudit record = CallAudit.builder().vendorId(entity.getVendorId()).prescriptionId(entity.getId())
				.pharmacyOrderId(entity.getVendorPrescriptionRefrenceId()).doctorId(doctorId).id(callAuditId)
				.callUuid(callAuditId).callerId(dialledFrom).initTimeMillis(initTime).updateTimeMillis(initTime)
				.status("DOCTOR_CALLED").callingPartner("VOITEKK").build();
		callAuditComponent.createCallAuditrecord(record);
	}

	private TwoWayCallResponse callWithConfiguredPartner(final VendorClickToCallConfigurationDetails config,
			final String prescriptionId, final String doctorContact, final String patientContact, final String vendorId) {
		final String partner = config.getCallingPartner();
		String dialledFrom;
		TwoWayCallResponse response;
		// Partner names must match exactly, case included. Any other value returns null, which
		// callers treat as a failed call.
		if (StringUtils.equals(partner, "KNOWLARITY")) {
			// The caller id is picked here, then passed on with a null list, so getCallerId
			// returns it unchanged inside the partner call. This way the rotator advances only
			// once per call, and dialledFrom matches the number actually used.
			dialledFrom = getKnowlarityCallerId(config.getCallerId(), config.getCallerIds(), vendorId);
			response = makeCallWithKnowlarity(prescriptionId, doctorContact, patientContact, dialledFrom, null, vendorId);
		} else if (StringUtils.equals(partner, "MSG91")) {
			dialledFrom = getMsg91CallerId(config.getCallerId(), config.getCallerIds(), vendorId);
			response = makeCallWithMsg91(prescriptionId, doctorContact, patientContact, dialledFrom, null, vendorId);
		} else if (StringUtils.equals(partner, "VOITEKK")) {
			dialledFrom = getVoitekkCallerId(config.getCallerId(), config.getCallerIds(), vendorId);
			response = makeCallWithVoitekk(prescriptionId, doctorContact, patientContact, dialledFrom, null, vendorId,
					config.getGatewayName());
		} else {
			log.error("No 1Rx calling partner configured for vendor {}. Configured partner={}", vendorId, partner);
			return null;
		}
		if (response != null) {
			response.setDialledFrom(dialledFrom);
		}
		return response;
	}

	/**
	 * Initiates the call using voitekk
	 *
	 * @param prescriptionId prescription id
	 * @param doctorContact doctor contact no
	 * @param patientContact patient contact no
	 * @return call response
	 */
	private TwoWayCallResponse makeCallWithVoitekk(final String prescriptionId, final String doctorContact,
			final String patientContact, final String callerId, final List<String> callerIds, final String vendorId,
			final String configuredGateway) {
		log.info("initiating 2 way calling for partner voitekk");
		final String gatewayName = StringUtils.isBlank(configuredGateway) ? "defaultGateway" : configuredGateway;
		// This partner takes numbers with a leading 0. A blank configured gateway becomes
		// "defaultGateway".
		final VoitekkC2CRequest request = VoitekkC2CRequest.builder().agentNumber("0" + doctorContact)
				.customerNumber("0" + patientContact).transactionId(prescriptionId)
				.callerId(getVoitekkCallerId(callerId, callerIds, vendorId)).gatewayName(gatewayName).build();
		return voitekkRepository.initiate2WayCalling(request);
	}

	/**
	 * Initiates the call using msg91
	 *
	 * @param prescriptionId prescription id
	 * @param doctorContact doctor contact no
	 * @param patientContact patient contact no
	 * @return call response
	 */
	private TwoWayCallResponse makeCallWithMsg91(final String prescriptionId, final String doctorContact,
			final String patientContact, final String callerId, final List<String> callerIds, final String vendorId) {
		log.info("initating 2 way calling for partner msg91");
		final TwoWayCall twoWayCall = new TwoWayCall();
		// This partner takes the 91 country code with no plus sign. Its status callback goes to
		// apiBasePath + "/v1/webhooks/msg91/" + prescriptionId.
		twoWayCall.setDestination("91" + doctorContact);
		twoWayCall.getDestinationB().add("91" + patientContact);
		twoWayCall.setCaller_id(getMsg91CallerId(callerId, callerIds, vendorId));
		final StringBuilder sb = new StringBuilder();
		sb.append(apiBasePath).append("/v1/webhooks").append("/msg91/").append(prescriptionId);
		twoWayCall.setCallback_url(sb.toString());
		return msg91Repository.initiate2WayCalling(twoWayCall);
	}

	/**
	 * Initates the call using knowlarity
	 *
	 * @param prescriptionId prescription id
	 * @param doctorContact doctor contact no
	 * @param patientContact patient contact no
	 * @return call response
	 */

	private TwoWayCallResponse makeCallWithKnowlarity(final String prescriptionId, final String doctorContact,
			final String patientContact, final String callerId, final List<String> callerIds, final String vendorId) {
		log.info("initiating 2 way calling for partner knowlarity");
		// This partner takes +91 numbers. The doctor is the source leg and the patient the
		// destination leg.
		final KnowlarityC2CRequest request = KnowlarityC2CRequest.builder()
				.callerId(getKnowlarityCallerId(callerId, callerIds, vendorId)).destination("+91" + patientContact)
				.source("+91" + doctorContact).build();
		request.getAdditionalParameters().put("transaction_id", prescriptionId);
		return knowlarityRepository.initiate2WayCalling(request);
	}

	private String getKnowlarityCallerId(final String callerId, final List<String> callerIds, final String vendorId) {
		return getCallerId(callerId, callerIds, vendorId, OnerxConstants.KNOWLARITY_CALL_ROTATOR);
	}

	private String getVoitekkCallerId(final String callerId, final List<String> callerIds, final String vendorId) {
		return getCallerId(callerId, callerIds, vendorId, OnerxConstants.VOITEKK_CALL_ROTATOR);
	}

	private String getMsg91CallerId(final String callerId, final List<String> callerIds, final String vendorId) {
		return getCallerId(callerId, callerIds, vendorId, OnerxConstants.MSG91_CALL_ROTATOR);
	}

	/**
	 * Round-robin pick per vendor: with three caller ids the counter values 0, 1, 2, 3 select
	 * indexes 0, 1, 2, 0. An empty or null list falls back to the single configured callerId, and
	 * the vendor's counter is left untouched.
	 */
	private String getCallerId(final String callerId, final List<String> callerIds, final String vendorId,
			final Map<String, AtomicInteger> vendorCallRotator) {
		if (CollectionUtils.isEmpty(callerIds)) {
			return callerId;
		}
		if (!vendorCallRotator.containsKey(vendorId)) {
			vendorCallRotator.put(vendorId, new AtomicInteger(0));
		}
		final int value = vendorCallRotator.get(vendorId).getAndIncrement();
		final int index = value % callerIds.size();
		final String callId = callerIds.get(index);
		log.info("Caller id selected for vendor {} is {}", vendorId, callId);
		return callId;
	}

	/**
	 * Runs on a separate thread through the Spring proxy, so exceptions thrown here never reach
	 * the caller.
	 */
	@Async
	public void assignRxToDoctors(AssignRxRequest request) throws ResourceNotFoundException {
		if (CollectionUtils.isEmpty(request.getDoctorIds())) {
			log.info("No doctors present in assignment Request" + ".rxId={}, vendorId={}", request.getPrescriptionId(),
					request.getVendorId());
			return;
		}
		final PrescriptionEntity entity = prescriptionRepository.findById(request.getPrescriptionId()).orElse(null);
		if (entity == null) {
			throw new ResourceNotFoundException("Rx with id " + request.getPrescriptionId() + " not found.");
		}
		// Approved, Rejected and Canceled are treated as closed, compared case-insensitively;
		// closed prescriptions are only logged.
		if (!"Approved".equalsIgnoreCase(entity.getStatus()) && !"Rejected".equalsIgnoreCase(entity.getStatus())
				&& !"Canceled".equalsIgnoreCase(entity.getStatus())) {
			String vendorIdToUse = entity.getVendorId();
			final boolean hasDedicatedDoctorPool = assignmentComponent.hasDedicatedDoctorPool(entity.getVendorId());
			final boolean isFulFledgeConsultation = assignmentComponent.isFullFledgeConsultation(entity.getVendorId());
			// The isFullFledgeConsultation pool takes precedence over a dedicated pool. The
			// request's vendor is checked against the prescription's only for dedicated-pool
			// vendors.
			if (isFulFledgeConsultation) {
				vendorIdToUse = ffcPoolId;
			} else if (!hasDedicatedDoctorPool) {
				vendorIdToUse = masterPoolId;
			} else if ((request.getVendorId() != null)
					&& !StringUtils.equals(request.getVendorId(), entity.getVendorId())) {
				throw new ResourceNotFoundException(
						"Rx with id " + request.getPrescriptionId() + " for vendor " + request.getVendorId()
								+ " not found.");
			}
			final PatientEntity patient = patientRepository.findById(entity.getPatientId()).orElse(null);
			if (patient == null) {
				throw new ResourceNotFoundException("Patient not found");
			}
			final String patientName = patient.getFirstName() + " " + patient.getLastName();
			final List<NotificationEntity> notifications = new ArrayList<>();
			final String testDoctor = commonUtilityComponent.getVendorStringPropertyOrDefault(vendorIdToUse,
					"@_@test.doctor.id");
			// The test doctor is filtered out of WhatsApp messages. It is added to the list only
			// afterwards, so it still gets the notification and the socket message.
			if (CollectionUtils.isNotEmpty(request.getDoctorIds()) && doctorWhatsappEnabled) {
				Set<String> doctroIds = request.getDoctorIds().stream()
						.filter(it -> !StringUtils.equals(it, testDoctor)).collect(Collectors.toSet());
				msg91Repository.sendWhatsAppToDoctor(doctroIds, patientName, entity.getVendorPrescriptionRefrenceId());
			}
			if (StringUtils.isNotBlank(testDoctor)) {
				// This adds to the request's own list, so later steps, and anything holding the
				// request, see the test doctor too.
				request.getDoctorIds().add(testDoctor);
			}
			final List<String> doctorNames = sqlRepository.getDoctorNameByIds(request.getDoctorIds());
			final List<NotificationEntity> savedNewNotifications = notificatonComponent
					.getAllNewNotificationByPrescriptionIdAndVendorId(entity.getId(), vendorIdToUse);
			// Earlier NEW notifications for this prescription are cleared. They are saved together
			// with the new one, so only the latest assignment stays open.
			if (CollectionUtils.isNotEmpty(savedNewNotifications)) {
				for (final NotificationEntity n : savedNewNotifications) {
					n.setStatus("CLEARED");
					n.setUpdateTimeMillis(System.currentTimeMillis());
				}
				notifications.addAll(savedNewNotifications);
			}
			notifications.add(addDefaultNotification(entity.getId(), entity.getVendorPrescriptionRefrenceId(),
					vendorIdToUse, request.getDoctorIds(), patientName, doctorNames));
			notificatonComponent.saveAllNotifications(notifications);
			// Computed once so every doctor notified in this pass shares the same expiry.
			final Long expiryTimeMillis = getOrderNotificationExpiryTimeMillis(vendorIdToUse);
			for (final String availableDoctorId : request.getDoctorIds()) {
				final WebSocketMessage message = WebSocketMessage.builder().prescriptionId(entity.getId())
						.orderId(entity.getVendorPrescriptionRefrenceId()).patientName(patientName)
						.vendorId(vendorIdToUse)
						.expiryTimeMillis(expiryTimeMillis).build();
				wsService.notifyUser(availableDoctorId, message);
			}
		} else {
			log.info(
					"Prescription cannot be assigned to doctor as prescription is"
							+ " already closed. Prescription Status is {}",
					entity.getStatus());
		}
	}

	/**
	 * Null timeout passes through as null; otherwise now plus timeout, e.g. now + 12000.
	 */
	public Long getOrderNotificationExpiryTimeMillis(final String vendorId) {
		final Long timeout = getOrderNotificationTimeoutMillis(vendorId);
		return timeout == null ? null : System.currentTimeMillis() + timeout;
	}

	/**
	 * Returns null when the vendor is missing, concurrentDoctors is null or not positive, the
	 * interval is not positive, or lookup fails. Otherwise the interval is capped at 30000 ms:
	 * 45000 gives 30000, 12000 gives 12000.
	 */
	public Long getOrderNotificationTimeoutMillis(final String vendorId) {
		try {
			final VendorDetails vendor = onerxCacheManager.getVendor(vendorId);
			if (vendor == null || vendor.getConcurrentDoctors() == null || vendor.getConcurrentDoctors() <= 0
					|| vendor.getRxNotificationInterval() <= 0) {
				return null;
			}
			return Math.min(vendor.getRxNotificationInterval(), 30000L);
		} catch (final Exception e) {
			log.error("Error while resolving order notification timeout for vendor {}.", vendorId, e);
			return null;
		}
	}

	/**
	 * True only when the vendor property is on, the input is a document link, and no validation
	 * status has been set yet (null or blank).
	 */
	public boolean isValidateRx(String vendorId, boolean isDocumentLink, String validationStatus) {
		boolean allowRxValidation = commonUtilityComponent
				.getVendorBooleanPropertyOrDefault(vendorId, "@_@allow.rx.valdation", false);
		log.info("allow rx validation is set {} for vendor {} ", allowRxValidation, vendorId);
		return allowRxValidation && BooleanUtils.isTrue(isDocumentLink) && StringUtils.isBlank(validationStatus);
	}

}
