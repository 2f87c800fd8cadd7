package com.cyralor.onerx.service.component;
import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.prescription.PrescriptionDetails;
import com.cyralor.onerx.model.prescription.PrescriptionSearchResponseEntity;
import com.cyralor.onerx.model.prescription.UpdatePrescriptionStatusRequest;
import com.cyralor.onerx.model.prescription.webhook.PrescriptionEndWebhook;
import com.cyralor.onerx.model.prescription.webhook.Prescriptions;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.model.search.SearchPrescriptionRequest;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.service.constant.OnerxConstants;
import com.cyralor.onerx.service.constant.OrderCancellationReasonEnum;
import com.cyralor.onerx.service.constant.WebhookEventEnum;
import com.cyralor.onerx.service.entity.PatientEntity;
import com.cyralor.onerx.service.entity.PrescriptionEntity;
import com.cyralor.onerx.service.mapper.PrescriptionMapper;
import com.cyralor.onerx.service.pojo.Webhook;
import com.cyralor.onerx.service.repository.PatientRepository;
import com.cyralor.onerx.service.repository.PrescriptionRepository;
import com.cyralor.onerx.service.repository.SqlRepository;
import com.cyralor.onerx.service.repository.notification.Msg91Repository;
import com.cyralor.onerx.service.util.ObjectToExcelConverter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("prescriptionComponent")
@Transactional
public class PrescriptionComponent extends UserContext {
	
	private static final Logger log = LogManager.getLogger(PrescriptionComponent.class);

	@Value("${onerx.api.basepath}")
	private String apiBasePath;
	@Resource(name = "prescriptionRepository")
	private PrescriptionRepository prescriptionRepository;
	@Resource(name = "patientRepository")
	private PatientRepository patientRepository;
	@Resource(name = "prescriptionMapper")
	private PrescriptionMapper prescriptionMapper;
	@Resource(name = "webhookComponent")
	private WebhookComponent webhookComponent;
	@Resource(name = "callAuditComponent")
	private CallAuditComponent callAuditComponent;
	@Resource(name = "callAttemptComponent")
	private CallAttemptComponent callAttemptComponent;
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

	/**
	 * Returns null when the bytes cannot be loaded as a PDF. Callers must handle a null page
	 * count.
	 */
	public Integer getNumberOfPrescriptionPages(byte[] data) {
		Integer pageCount = null;
		try {
			PDDocument document = PDDocument.load(data);
			pageCount = document.getNumberOfPages();
			document.close();
		} catch (Exception e) {
			log.error("Error while calculating the pdf page count. Error Message : {}", e.getMessage());
		}
		return pageCount;
	}

	/**
	 * With file upload configured, only the short PDF is sent. Otherwise a JSON payload carries
	 * URLs and Base64 copies of both the case sheet and the short prescription. The event is
	 * CANCELED for a Canceled status and APPROVED for anything else.
	 */
	private void sendPrescriptionEndWebhook(PrescriptionDetails prescriptionDetails, Webhook webhookConfig)
			throws UserInputException, SystemException, ForbiddenAccessException {
		log.info("preparing payload of sync prescription for prescriptionId = {}", prescriptionDetails.getId());
		String vendorId = prescriptionDetails.getVendorId();
		String webhookVendorId = webhookConfig.getVendorId();
		if (webhookConfig.isFileUpload()) {
			byte[] payload = getPrescriptionInByte(prescriptionDetails.getId(), "prescription/prescription-short",
					vendorId, prescriptionDetails.getDoctorId());
			String filename = prescriptionDetails.getVendorPrescriptionRefrenceId() + ".pdf";
			webhookComponent.uploadPrescriptionWebhookWithRetries(prescriptionDetails.getVendorPrescriptionRefrenceId(),
					prescriptionDetails.getId(), webhookVendorId, webhookConfig, filename, payload, null);
		} else {
			PrescriptionEndWebhook endWebhook = new PrescriptionEndWebhook();
			endWebhook.setPrescriptionDetails(prescriptionDetails);
			Prescriptions prescriptions = new Prescriptions();
			endWebhook.setPrescriptions(prescriptions);
			endWebhook.setStatus("COMPLETED");
			prescriptions.getCaseSheet()
					.setUrl(apiBasePath + "/v1/prescriptions" + "/pdf/" + prescriptionDetails.getId());
			byte[] caseSheet = getPrescriptionInByte(prescriptionDetails.getId(), "prescription/prescription-pdf",
					vendorId, prescriptionDetails.getDoctorId());
			byte[] caseSheetEncoded = Base64.getEncoder().encode(caseSheet);
			prescriptions.getCaseSheet().setPdfBytes(new String(caseSheetEncoded, StandardCharsets.UTF_8));
			prescriptions.getPrescription().setUrl(
					apiBasePath + "/v1/prescriptions" + "/pdf/" + prescriptionDetails.getId() + "/short");
			byte[] presc = getPrescriptionInByte(prescriptionDetails.getId(), "prescription/prescription-short",
					vendorId, prescriptionDetails.getDoctorId());
			byte[] prescriptionEncoded = Base64.getEncoder().encode(presc);
			prescriptions.getPrescription().setPdfBytes(new String(prescriptionEncoded, StandardCharsets.UTF_8));
			String eventName = WebhookEventEnum.APPROVED.name();
			if ("Canceled".equalsIgnoreCase(prescriptionDetails.getStatus())) {
				eventName = WebhookEventEnum.CANCELED.name();
			}
			webhookComponent.processPrescriptionWebhookRequest(webhookVendorId, endWebhook,
					webhookConfig.getWebhookUrlForPrescriptionEnd(),
					prescriptionDetails.getVendorPrescriptionRefrenceId(), HttpMethod.POST, prescriptionDetails.getId(),
					webhookConfig, null, eventName);
		}
	}

	@Deprecated
	public Workbook exportAsExcel(SearchPrescriptionRequest searchPrescriptionRequest)
			throws UserInputException, SystemException {

		// The vendor id from the request is always replaced by the caller's own.
		searchPrescriptionRequest.setVendorId(getVendorId());
		validateOrderBy(searchPrescriptionRequest.getOrderBy());
		DataTableResponse<List<PrescriptionSearchResponseEntity>> searchresult = sqlRepository
				.searchPrescription(searchPrescriptionRequest);
		List<PrescriptionSearchResponseEntity> masterList = searchresult.getData();
		String sheetName = "Prescriptions";
		String title = masterList.isEmpty() ? "No Prescription found." : "Prescription Status & Assignment";
		// An empty result gets one blank row, and the title changes to say nothing was found. This
		// needs the list returned by the repository to be mutable.
		if (masterList.isEmpty()) {
			masterList.add(new PrescriptionSearchResponseEntity());
		}
		try {
			return ObjectToExcelConverter.writeReportToExcelXlsx(masterList, null, null, "Prescriptions", title, false,
					null);
		} catch (Exception ex) {
			throw new SystemException("Error while generating excel.");
		}

	}

	public DataTableResponse<List<PrescriptionSearchResponseEntity>> search(
			SearchPrescriptionRequest searchPrescriptionRequest) throws UserInputException {
		// Unlike exportAsExcel, the request's vendor id is passed through as given.
		validateLimitOffset(searchPrescriptionRequest.getLimit(), searchPrescriptionRequest.getOffset());
		validateOrderBy(searchPrescriptionRequest.getOrderBy());
		return sqlRepository.searchPrescription(searchPrescriptionRequest);
	}

	public String updatePrescriptionStatus(String prescriptionId,
			UpdatePrescriptionStatusRequest updatePrescriptionStatusRequest, String vendorId, String doctorId)
			throws UserInputException, SystemException, ForbiddenAccessException {

		log.info("UpdatePrescriptionStatusRequest received for {}, request = {}", prescriptionId,
				updatePrescriptionStatusRequest);
		PrescriptionEntity prescriptionEntity = prescriptionRepository.findById(prescriptionId).orElse(null);

		// A missing prescription and one held by another doctor raise the same exception, so the
		// caller cannot tell them apart.
		if (prescriptionEntity == null || !StringUtils.equals(prescriptionEntity.getDoctorId(), doctorId)) {
			throw new ResourceNotFoundException("Prescription not Present or not assigned to given doctor.");
		}

		PatientEntity patient = patientRepository.findById(prescriptionEntity.getPatientId()).orElse(null);
		if (patient == null) {
			throw new ResourceNotFoundException("Patient not found");
		}
		// An unassigned prescription is returned unchanged with its current status, so a repeated
		// call from the browser does not apply the update twice.
		if (BooleanUtils.isNotTrue(prescriptionEntity.getAssigned())) {
			log.info(
					"Prescription is already unassigned from current doctor. Duplicate status update call from browser for Prescription id = {}",
					prescriptionId);
			return prescriptionEntity.getStatus();
		}

		if ("Approved".equalsIgnoreCase(prescriptionEntity.getStatus())) {
			log.info("Prescription {} already approved. Please ignore.", prescriptionId);
			throw new UserInputException("Prescription already approved. Please ignore.");
		}

		if ("Canceled".equalsIgnoreCase(prescriptionEntity.getStatus())) {
			log.info("Prescription {} already cancelled. Please ignore.", prescriptionId);
			throw new UserInputException("Prescription already cancelled. Please ignore.");
		}
		
		VendorDetails vendorDetails = onerxCacheManager.getVendor(prescriptionEntity.getVendorId());

		// This checks the stored status, not the requested one.
		if ("Rejected".equals(prescriptionEntity.getStatus()) && !vendorDetails.isAllowRejection())
			throw new UserInputException(
					"Rejection not allowed for " + prescriptionEntity.getVendorId() + ". To allow get in touch with admin.");

		// Only Hold and Rejected are accepted from callers. Canceled is set only internally,
		// below.
		if (!("Rejected".equalsIgnoreCase(updatePrescriptionStatusRequest.getStatus())
				|| "Hold".equalsIgnoreCase(updatePrescriptionStatusRequest.getStatus())))
			throw new UserInputException("Invalid status. Supported status are Hold and Rejected");

		// && binds tighter than ||, so this reads (Hold and reason is not "Patient requested to
		// call later") or (reason is "Invalid / Incorrect Contact Number", whatever the status),
		// and either case throws only while fewer calls than the vendor threshold have been made.
		if (("Hold".equals(updatePrescriptionStatusRequest.getStatus())
				&& !StringUtils.equalsIgnoreCase("Patient requested to call later",
						updatePrescriptionStatusRequest.getReason().trim())
				|| StringUtils.equalsIgnoreCase("Invalid / Incorrect Contact Number",
						updatePrescriptionStatusRequest.getReason().trim()))
				&& prescriptionEntity.getBeforeHoldCallCount() < vendorDetails.getBeforeHoldCallCountThreshold()) {
			throw new UserInputException("Please make at least " + vendorDetails.getBeforeHoldCallCountThreshold()
					+ " calls to the patient before marking the prescription as 'Hold'. Currently, only "
					+ (vendorDetails.getBeforeHoldCallCountThreshold() - prescriptionEntity.getBeforeHoldCallCount())
					+ " call/s have been made");
		}

		// The counter is raised before the limit check and is saved by whichever branch follows.
		// With a limit of 2, the third call-later request cancels the order instead of parking it.
		if (isCallMeLaterHold(updatePrescriptionStatusRequest, prescriptionEntity.getVendorId())) {
			int callLaterCount = prescriptionEntity.getCallLaterCount() + 1;
			prescriptionEntity.setCallLaterCount(callLaterCount);
			int limit = commonUtilityComponent.getCallMeLaterLimit(prescriptionEntity.getVendorId());
			if (callLaterCount <= limit) {
				parkForPatientCallback(prescriptionEntity, updatePrescriptionStatusRequest, vendorId, doctorId);
				return prescriptionEntity.getStatus();
			}
			log.info("Call-me-later limit of {} reached for prescription {}. Cancelling the order.", limit,
					prescriptionId);
			// Rewriting the request to Canceled routes this order past the Hold blocks and into
			// the Rejected/Canceled block, with the call-later-limit reason copied onto the
			// entity.
			updatePrescriptionStatusRequest.setStatus("Canceled");
			updatePrescriptionStatusRequest
					.setReason(OrderCancellationReasonEnum.CANCELLED_DUE_TO_CALL_LATER_LIMIT.getReason());
			
		}

		prescriptionEntity.setStatus(updatePrescriptionStatusRequest.getStatus());
		prescriptionEntity.setHoldOrRejectionReason(updatePrescriptionStatusRequest.getReason());
		prescriptionEntity.setRejectReasonLanguage(updatePrescriptionStatusRequest.getRejectLanguage());
		prescriptionEntity.setRejectPatientReason(updatePrescriptionStatusRequest.getRejectPatientReason());

		prescriptionEntity.setUpdatedTimeMillis(System.currentTimeMillis());
		prescriptionEntity.setUpdateBy(doctorId);
		prescriptionEntity.setFinishingTimeMillis(System.currentTimeMillis());

		if ("Hold".equals(prescriptionEntity.getStatus())) {
			
			// A hold because the doctor is out of network is not counted toward the hold
			// threshold.
			if (!StringUtils.equalsIgnoreCase("Doctor is out of network",
					updatePrescriptionStatusRequest.getReason().trim())) {
				prescriptionEntity.setOnHoldCount(prescriptionEntity.getOnHoldCount() + 1);
			
				// The counted hold has just been incremented, so this message goes out only on the
				// first counted hold for that vendor.
				if(prescriptionEntity.getOnHoldCount() == 1 && "zepto".equalsIgnoreCase(vendorId)) {
					msg91Repository.sendWhatsappForFirstHold(vendorId, patient.getPhone(), "zepto_order_on_hold");
				}
			} else {
				log.info("Doctor's phone is out of network. Hold count will not be updated. prescription Id = {}", prescriptionEntity.getId());
			}
			
			prescriptionEntity.setAssigned(false);
			// Resetting the call count makes the pre-hold call threshold apply afresh on the next
			// hold.
			prescriptionEntity.setBeforeHoldCallCount(0);
			// Switching the status to Canceled here makes the second Hold block below skip, so the
			// order falls through to the Rejected/Canceled block, which saves it, releases the
			// doctor and sends the end webhook.
			if (vendorDetails.isAllowCancelAfterHoldLimit()
					&& prescriptionEntity.getOnHoldCount() >= vendorDetails.getHoldCountThreshold()) {
				prescriptionEntity.setStatus("Canceled");
				log.info("Prescription on hold threshold reached. Prescription will be canceled. orderId ={}",
						prescriptionEntity.getVendorPrescriptionRefrenceId());
				prescriptionEntity
						.setHoldOrRejectionReason(OrderCancellationReasonEnum.CANCELLED_DUE_TO_HOLD_THRESHOLD.getReason());
				prescriptionEntity.setDoctorId(doctorId);
			}

		}
		// The flag is computed after the optional cancel above, so it is only reported for orders
		// still on Hold, where the vendor does not auto-cancel.
		if ("Hold".equals(prescriptionEntity.getStatus())) {
			boolean maxHoldThresholdReached = prescriptionEntity.getOnHoldCount() >= vendorDetails.getHoldCountThreshold();
			if ((!vendorDetails.isAllowCancelAfterHoldLimit() && maxHoldThresholdReached)
					|| OrderCancellationReasonEnum.PATIENT_WANTS_TO_CANCEL_THE_ORDER.getReason()
							.equals(updatePrescriptionStatusRequest.getReason())) {
				assignmentComponent.releaseDoctor(doctorId, vendorId, prescriptionId,
						prescriptionEntity.getVendorPrescriptionRefrenceId());
				prescriptionEntity.setHoldAfterCancellation(true);
				if("amazon".equalsIgnoreCase(vendorId)) {
					// callback notification is five hours after the scheduled start or creation time
					Long notificationTime =
							BooleanUtils.isTrue(prescriptionEntity.getScheduled())
							? Long.valueOf(prescriptionEntity.getScheduleStartTimeMillis() + 18000000L)
							: Long.valueOf(prescriptionEntity.getCreateTimeMillis() + 18000000L);
					String time = DateTimeUtility.milliSecsToDateStringFormat(notificationTime, "hh:mm a");
					String date = DateTimeUtility.milliSecsToDateStringFormat(notificationTime, "dd-MMM-yyyy");
					msg91Repository.sendWhatsappForOrderHoldWithCallBack(prescriptionEntity.getId(),
							"Amazon", time, date,patient.getPhone());
				}
			} else if (!BooleanUtils.isTrue(prescriptionEntity.isCreatedInNonWorkingHour())
					&& !BooleanUtils.isTrue(prescriptionEntity.isHoldAfterCancellation())) {
				assignmentComponent.holdRx(prescriptionEntity.getId(), prescriptionEntity.getVendorId());
			} else {
				prescriptionEntity.setAssigned(true);
			}
			// The entity is saved before the status webhook is sent.
			prescriptionRepository.save(prescriptionEntity);
			String callerId = callAuditComponent.getLatestCallerIdbyPrescriptionId(prescriptionId);
			sendOrderStatusWebhook(prescriptionEntity.getVendorId(), prescriptionEntity.getId(),
					prescriptionEntity.getVendorPrescriptionRefrenceId(), prescriptionEntity.getStatus(),
					prescriptionEntity.getHoldOrRejectionReason(), prescriptionEntity.getUpdatedTimeMillis(),
					getAssignedDoctorFromDoctorId(doctorId, prescriptionEntity.getId()), callerId, maxHoldThresholdReached, isMissedAttempt(updatePrescriptionStatusRequest.getReason())
					?callAttemptComponent.forMissedAttempt(prescriptionEntity):null);

		}

		// The entity is saved before the doctor is released and the webhook is sent, so both see
		// the final status.
		if ("Rejected".equals(prescriptionEntity.getStatus()) || "Canceled".equals(prescriptionEntity.getStatus())) {
			if("Rejected".equals(prescriptionEntity.getStatus()))
				prescriptionEntity.setConsultationChecklist(prescriptionMapper.toChecklistJson(updatePrescriptionStatusRequest.getConsultationChecklist())); 
			prescriptionEntity.setAssigned(false);
			
			prescriptionRepository.save(prescriptionEntity);
			assignmentComponent.releaseDoctor(doctorId, vendorId, prescriptionId,
					prescriptionEntity.getVendorPrescriptionRefrenceId());
			PrescriptionDetails prescriptionDetails = prescriptionMapper.toPrescriptionDetails(prescriptionEntity);
			sendApprovedPrescriptionWebhook(prescriptionDetails);
		}

		return prescriptionEntity.getStatus();

	}

	/**
	 * The hold must carry the exact call-later reason, ignoring case and surrounding spaces, and
	 * the vendor property must be set. The property defaults to false.
	 */
	private boolean isCallMeLaterHold(UpdatePrescriptionStatusRequest updatePrescriptionStatusRequest,
			String vendorId) {
		return "Hold".equalsIgnoreCase(updatePrescriptionStatusRequest.getStatus())
				&& StringUtils.isNotBlank(updatePrescriptionStatusRequest.getReason())
				&& StringUtils.equalsIgnoreCase("Patient requested to call later",
						updatePrescriptionStatusRequest.getReason().trim())
				&& commonUtilityComponent.getVendorBooleanPropertyOrDefault(vendorId, "@_@allow.call.me.later", false);
	}

	/**
	 * The order goes back to Draft as a scheduled job with no doctor, so it can be picked up again
	 * at callback time. A missed attempt is always recorded, and the threshold flag is sent as
	 * false.
	 */
	private void parkForPatientCallback(PrescriptionEntity prescriptionEntity,
			UpdatePrescriptionStatusRequest updatePrescriptionStatusRequest, String vendorId, String doctorId)
			throws UserInputException {
		int delayMinutes = validateCallLaterDelay(updatePrescriptionStatusRequest);
		long now = System.currentTimeMillis();
		// For a 30-minute delay, the start is now + 1,800,000 ms and the end is that start +
		// 21,600,000 ms.
		long callbackAtMillis = now + TimeUnit.MINUTES.toMillis(delayMinutes);
		prescriptionEntity.setStatus("Draft");
		prescriptionEntity.setHoldOrRejectionReason(updatePrescriptionStatusRequest.getReason());
		prescriptionEntity.setScheduled(true);
		prescriptionEntity.setScheduleStartTimeMillis(callbackAtMillis);
		// callback window stays open for six hours
		prescriptionEntity.setScheduleEndTimeMillis(callbackAtMillis + 21600000L);
		prescriptionEntity.setAssigned(false);
		prescriptionEntity.setDoctorId(null);
		prescriptionEntity.setBeforeHoldCallCount(0);
		prescriptionEntity.setUpdateBy(doctorId);
		prescriptionEntity.setUpdatedTimeMillis(now);
		prescriptionEntity.setFinishingTimeMillis(now);
		prescriptionRepository.save(prescriptionEntity);
		assignmentComponent.releaseDoctor(doctorId, vendorId, prescriptionEntity.getId(),
				prescriptionEntity.getVendorPrescriptionRefrenceId());
		log.info("Patient callback scheduled in {} min for prescription {}, callback attempt {}.", delayMinutes,
				prescriptionEntity.getId(), prescriptionEntity.getCallLaterCount());
		String callerId = callAuditComponent.getLatestCallerIdbyPrescriptionId(prescriptionEntity.getId());
		sendOrderStatusWebhook(prescriptionEntity.getVendorId(), prescriptionEntity.getId(),
				prescriptionEntity.getVendorPrescriptionRefrenceId(), prescriptionEntity.getStatus(),
				prescriptionEntity.getHoldOrRejectionReason(), prescriptionEntity.getUpdatedTimeMillis(),
				getAssignedDoctorFromDoctorId(doctorId, prescriptionEntity.getId()), callerId, false,
				callAttemptComponent.forMissedAttempt(prescriptionEntity));
	}
	
	/**
	 * A blank or null reason counts as a missed attempt, because only the two named reasons are
	 * excluded.
	 */
	private static boolean isMissedAttempt(String holdReason) {
		String reason = StringUtils.trimToEmpty(holdReason);
		return !StringUtils.equalsIgnoreCase("Doctor is out of network",reason)
				&& !StringUtils.equalsIgnoreCase(OrderCancellationReasonEnum.PATIENT_WANTS_TO_CANCEL_THE_ORDER.getReason()
						,reason);
	}

	private int validateCallLaterDelay(UpdatePrescriptionStatusRequest updatePrescriptionStatusRequest)
			throws UserInputException {
		Integer delayMinutes = updatePrescriptionStatusRequest.getCallLaterDelayMinutes();
		// A null delay and any value outside the configured list are both rejected.
		if (delayMinutes == null || !OnerxConstants.CALL_ME_LATER_DELAY_MINUTES.contains(delayMinutes)) {
			throw new UserInputException("Please select when the patient should be called back. Allowed values (minutes): "
					+ OnerxConstants.CALL_ME_LATER_DELAY_MINUTES);
		}
		return delayMinutes;
	}

	/**
	 * Returns an empty string both when no auth URL is configured and when any error occurs, so
	 * callers cannot tell the two apart.
	 */
	public String getAuthorizationToken(String vendorId) {
		try {
			VendorDetails vendorDetails = onerxCacheManager.getVendor(vendorId);
			if (vendorDetails.getVendorAuthServerConfig() != null
					&& StringUtils.isNotBlank(vendorDetails.getVendorAuthServerConfig().getAuthUrl())) {
				return getAuthorizationHeaderValueFromVendorOauthServer(vendorDetails.getVendorAuthServerConfig());
			}
		} catch (Exception ex) {
			log.error("Error while getting auth token for vendor {} ", vendorId, ex);
			return "";
		}
		log.info("No Authorization server configuration found for vendor {}", vendorId);
		return "";

	}
}
