package com.cyralor.onerx.service.component;
import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.WebSocketMessage;
import com.cyralor.onerx.model.call.CallAudit;
import com.cyralor.onerx.model.order.AssignedDoctor;
import com.cyralor.onerx.model.order.CallAttempt;
import com.cyralor.onerx.model.order.OrderRequest;
import com.cyralor.onerx.model.order.OrderStatusResponseEntity;
import com.cyralor.onerx.model.order.OrderedMedicine;
import com.cyralor.onerx.model.prescription.CreatePrescriptionRequest;
import com.cyralor.onerx.model.prescription.PrescriptionDetails;
import com.cyralor.onerx.model.prescription.PrescriptionMedicineDetails;
import com.cyralor.onerx.service.chemist.component.ChemistWebhookRoutingComponent;
import com.cyralor.onerx.service.constant.NotificationType;
import com.cyralor.onerx.service.constant.OrderCancellationReasonEnum;
import com.cyralor.onerx.service.entity.OrderEntity;
import com.cyralor.onerx.service.entity.PrescriptionEntity;
import com.cyralor.onerx.service.mapper.OrderMapper;
import com.cyralor.onerx.service.mapper.PrescriptionMapper;
import com.cyralor.onerx.service.pojo.LambdaPayload;
import com.cyralor.onerx.service.pojo.Webhook;
import com.cyralor.onerx.service.repository.LambdaRepository;
import com.cyralor.onerx.service.repository.OrderRepository;
import com.cyralor.onerx.service.repository.PrescriptionRepository;
import com.cyralor.onerx.service.repository.SqlRepository;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.openhtmltopdf.util.XRLog;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.AbstractContext;
import org.thymeleaf.context.Context;

@Component("prescriptionComponent")
@Transactional
public class PrescriptionComponent extends UserContext {

	private static final Logger log = LogManager.getLogger(PrescriptionComponent.class);
	/**
	 * Banner bytes are cached per vendor id for the life of the JVM, with no eviction. Only
	 * fetched images are stored. A vendor with no banner filename is looked up again on every
	 * call.
	 */
	private static final ConcurrentHashMap<String, byte[]> BANNER_CACHE = new ConcurrentHashMap<>();
	@Value("${knowlarity.authorization.key}")
	private String knowlarityAuthorizationKeyValue;

	/**
	 * Defaults to 10 seconds. Zero or a negative value uploads every recording, including failed
	 * calls.
	 */
	@Value("${call.recording.upload.min.duration.seconds:10}")
	private int recordingUploadMinDurationSeconds;

	@Value("${msg91.auth.key}")
	private String msg91AuthKeyValue;

	@Value("${aws.bucket.name}")
	private String bucketName;

	@Value("${banner.file.retrieve.location}")
	private String bannerFileLocationUrlPrefix;

	@Autowired
	private TemplateEngine templateEngine;
	@Resource(name = "prescriptionRepository")
	private PrescriptionRepository prescriptionRepository;
	@Resource(name = "prescriptionMapper")
	private PrescriptionMapper prescriptionMapper;
	@Resource(name = "webhookComponent")
	private WebhookComponent webhookComponent;
	@Resource(name = "callAuditComponent")
	private CallAuditComponent callAuditComponent;
	
	@Resource(name = "sqlRepository")
	private SqlRepository sqlRepository;
	@Resource(name = "1rxCacheManager")
	private OnerxCacheManager onerxCacheManager;
	
	@Resource(name = "commonUtilityComponent")
	private CommonUtilityComponent commonUtilityComponent;
	@Resource(name = "orderRepository")
	private OrderRepository orderRepository;
	@Resource(name = "orderMapper")
	private OrderMapper orderMapper;

	@Resource(name = "wsService")
	private WSService wsService;
	@Resource(name = "chemistWebhookRoutingComponent")
	private ChemistWebhookRoutingComponent chemistWebhookRoutingComponent;

	@Resource(name = "lambdaRepository")
	private LambdaRepository lambdaRepository;

	public void sendOrderStatusWebhook(final String vendorId, final String prescriptionId, final String orderId,
			final String status, final String reason, final Long updateTimeMillis,
			final AssignedDoctor assignedDoctor,final String callerId, final Boolean maxHoldThresholdReached) {
		// Delegates with no call attempt in the payload.
		sendOrderStatusWebhook(vendorId, prescriptionId, orderId, status, reason, updateTimeMillis,
				assignedDoctor, callerId, maxHoldThresholdReached, null);
	}

	public void sendOrderStatusWebhook(final String vendorId, final String prescriptionId, final String orderId,
			final String status, final String reason, final Long updateTimeMillis,
			final AssignedDoctor assignedDoctor,
			final String callerId, final Boolean maxHoldThresholdReached,
			final CallAttempt callAttempt) {
		// The routed vendor id can differ from the order's vendorId. The config, the token and the
		// webhook all use the routed id.
		final String webhookVendorId =
				chemistWebhookRoutingComponent.resolveWebhookVendorId(vendorId, prescriptionId, orderId);

		final Webhook webhookConfig;
		try {
			webhookConfig = onerxCacheManager.getWebhookByVendorId(webhookVendorId);
		} catch (final ResourceNotFoundException e) {
			log.error("Webhook config not found for vendorId = {} ", webhookVendorId, e);
			// A missing config ends the call quietly. No exception reaches the caller.
			return;
		}

		String authServerToken=getAuthorizationToken(webhookVendorId);

		// A null orderFlowEnabled counts as disabled.
		if (BooleanUtils.isTrue(webhookConfig.getOrderFlowEnabled())) {
			if (StringUtils.isBlank(webhookConfig.getOrderStatusWebhookEndpoint())) {
				log.info("Order status webhook endpoint not configured for {}", webhookVendorId);
				return;
			}
			log.info("Sending order status webhook for rx with id {} for vendor {}", prescriptionId, webhookVendorId);
			// status must be non-null, because it is upper-cased for the payload.
			final OrderStatusResponseEntity statusWebhookPayload =
					OrderStatusResponseEntity.builder().pharmacyOrderId(orderId)
							.myrxPrescriptionReferenceId(prescriptionId).status(status.toUpperCase())
							.reason(reason).updateTimeMillis(updateTimeMillis).doctor(assignedDoctor)
							.callerId(callerId).maxHoldThresholdReached(maxHoldThresholdReached)
							.callAttempt(callAttempt).build();

			// Both spellings are accepted in any case. Only cancellations carry a cancel code, and
			// that code is derived from reason.
			if ("Canceled".equalsIgnoreCase(status) || "CANCELLED".equalsIgnoreCase(status)) {
				statusWebhookPayload.setOrderCancelCode(OrderCancellationReasonEnum.getNameFromReason(reason));
			}

			webhookComponent.processPrescriptionWebhookRequest(webhookVendorId, statusWebhookPayload,
					webhookConfig.getOrderStatusWebhookEndpoint(), orderId, HttpMethod.PUT, prescriptionId,
					webhookConfig,authServerToken,status);
		}
	}

	public byte[] downloadPrescriptionByVendorPrescriptionReferenceId(final String vendorPrescriptionReferenceId,
			final String filename) throws UserInputException, ForbiddenAccessException, SystemException {
		final Map<String, Object> contexts = prepareContext(vendorPrescriptionReferenceId);
		return getPrxInPdf(contexts, filename);
	}

	public String downloadHtmlPrescriptionByVendorPrescriptionReferenceId(final String vendorPrescriptionReferenceId,
			final String filename) throws ForbiddenAccessException, UserInputException, SystemException {
		final Map<String, Object> contexts = prepareContext(vendorPrescriptionReferenceId);
		return getPrxInHtml(contexts, filename);
	}

	public List<byte[]> downloadJpegPrescriptionByVendorPrescriptionReferenceId(
			final String vendorPrescriptionReferenceId, final String filename)
			throws UserInputException, ForbiddenAccessException, SystemException {
		final Map<String, Object> contexts = prepareContext(vendorPrescriptionReferenceId);
		// Appending the banner requires the returned page list to be mutable.
		final List<byte[]> images = getPrescriptionImageInBytesFromPdfBytes(getPrxInPdf(contexts, filename));
		final String vendorId = getVendorId();
		// Banner failures are logged and swallowed, so the prescription pages are still returned
		// without the banner.
		try {
			byte[] bannerImage = getBannerImageForVendor(vendorId);
			if (bannerImage != null) {
				images.add(bannerImage);
			}
		} catch (final Exception e) {
			log.error("Error while generating banner image byte array", e);
		}

		return images;
	}

	public byte[] getBannerImageForVendor(final String vendorId) throws Exception {
		// ConcurrentHashMap rejects null keys, so vendorId must be non-null here. Entries are
		// never removed, so the check-then-get pair cannot miss. Two concurrent misses for the
		// same vendor both fetch, and the last put wins.
		if (BANNER_CACHE.containsKey(vendorId)) {
			return BANNER_CACHE.get(vendorId);
		} else {
			final String filename = commonUtilityComponent.getVendorStringPropertyOrDefault(vendorId,
					"@_@marketing.banner.image.filename");

			if (StringUtils.isNotBlank(filename)) {
				final String imageUrl = bannerFileLocationUrlPrefix + filename;
				final URL url = new URL(imageUrl);

				try (InputStream in = url.openStream();
						final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
					byte[] buffer = new byte[1024];
					int bytesRead;

					while ((bytesRead = in.read(buffer)) != -1) {
						baos.write(buffer, 0, bytesRead);
					}

					final byte[] imageFileData = baos.toByteArray();

					BANNER_CACHE.put(vendorId, imageFileData);
					return imageFileData;
				}
			} else {
				return null;
			}
		}
	}

	private Map<String, Object> prepareContext(final String vendorPrescriptionReferenceId)
			throws ForbiddenAccessException, UserInputException, SystemException {
		final String vendorId = getVendorId();
		Optional<PrescriptionEntity> prxEntity = prescriptionRepository
				.getPrescriptionByVendorIdAndVendorPrescriptionRefrenceId(vendorId, vendorPrescriptionReferenceId);
		if (!prxEntity.isPresent()) {
			throw new ResourceNotFoundException(
					"No Prescription found for the order with order code " + vendorPrescriptionReferenceId);
		}
		// Ownership is checked before approval, so a caller from another vendor gets the
		// authorization failure instead of learning the prescription's status.
		checkAuthorizationContext(vendorPrescriptionReferenceId, prxEntity.get().getVendorId());

		// The comparison is exact and case-sensitive, unlike the case-insensitive status checks in
		// processCallWebhookMessage.
		if (!"Approved".equals(prxEntity.get().getStatus())) {
			throw new UserInputException("Prescription  with order code " + vendorPrescriptionReferenceId
					+ " is yet to be approved.");
		}
		return getPrescriptionDetailsContext(prxEntity.get().getId());
	}

	private byte[] getPrxInPdf(final Map<String, Object> contexts, final String filename) {
		final String html = getPrxInHtml(contexts, filename);
		// XRLog logging is a static, process-wide switch, so this silences the renderer's logging
		// for every caller, not only this render.
		XRLog.setLoggingEnabled(false);// to disable logger
		try (final ByteArrayOutputStream os = new ByteArrayOutputStream()) {
			final PdfRendererBuilder builder = new PdfRendererBuilder();
			// "/" is the base URI against which relative resources in the HTML resolve.
			builder.withHtmlContent(html, "/");
			builder.useFastMode();
			builder.toStream(os);
			builder.run();
			// On IOException the caller receives null rather than an exception.
			return os.toByteArray();
		} catch (final IOException ex) {
			log.error("Unable to generate PDF!", ex);
			return null;
		}
	}

	private String getPrxInHtml(final Map<String, Object> contexts, final String filename) {
		final Context ctx = new Context();
		// The cast lets the method reference bind to setVariable, so every context entry becomes a
		// template variable.
		contexts.forEach(((AbstractContext) ctx)::setVariable);
		return this.templateEngine.process(resolvePrintTemplate(filename, contexts), ctx);
	}

	/**
	 * Only the short template can be redirected, to a per-prescription template named by the
	 * "rxPrintTemplate" context value. For example, "compact" resolves to "prescription/compact".
	 * A blank value or a non-String value keeps the requested template.
	 */
	private String resolvePrintTemplate(final String requestedTemplate, final Map<String, Object> contexts) {
		if ("prescription/prescription-short".equals(requestedTemplate)) {
			final Object rxPrintTemplate = contexts.get("rxPrintTemplate");
			if (rxPrintTemplate instanceof String && StringUtils.isNotBlank((String) rxPrintTemplate)) {
				return "prescription/" + rxPrintTemplate;
			}
		}
		return requestedTemplate;
	}

	public String getNextDraftOrHoldPrescriptionId(final String doctorId, final String vendorId,
			final String referencePrescriptionId) {

		// With no reference, the first draft or hold prescription is returned. Otherwise the next
		// one after the reference is returned, wrapping to the first when none follows.
		if (StringUtils.isBlank(referencePrescriptionId)) {
			return prescriptionRepository.getNextDraftOrHoldPrescriptionId(vendorId, doctorId);
		}
		String prescriptionId =
				prescriptionRepository.getNextDraftOrHoldPrescriptionIdAfterCurrentPrx(vendorId, doctorId,
						referencePrescriptionId);
		// no prescription after the reference one: fall back to the first
		if (StringUtils.isBlank(prescriptionId)) {
			prescriptionId = prescriptionRepository.getNextDraftOrHoldPrescriptionId(vendorId, doctorId);
		}
		return prescriptionId;
	}

	@Async
	@Deprecated
	public void syncOrderedMedicineWithRx(final String vendorId) {
		Webhook webhookConfig = null;
		try {
			webhookConfig = onerxCacheManager.getWebhookByVendorId(vendorId);
		} catch (final ResourceNotFoundException e) {
			log.error("Webhook config not found for vendorId = {} ", vendorId, e);
			return;
		}
		final Map<String, String> map = sqlRepository.getOrderedMedicineRxMap(vendorId);
		if (MapUtils.isNotEmpty(map)) {
			for (final Map.Entry<String, String> mapentry : map.entrySet()) {
				final String prxId = mapentry.getKey();
				final String orderId = mapentry.getValue();
				// Entries are handled one by one. Any failure, including a missing order or
				// prescription, is logged and the loop moves on to the next entry.
				try {
					final OrderEntity orderEntity =
							orderRepository.findByVendorIdAndPharmacyOrderId(vendorId, orderId).orElse(null);

					final OrderRequest orderRequest = orderMapper.toOrderRequest(orderEntity);

					PrescriptionEntity prescriptionEntity = prescriptionRepository.findById(prxId).orElse(null);
					PrescriptionDetails pd = prescriptionMapper.toPrescriptionDetails(prescriptionEntity);
					// Medicines are matched by exact name. Order lines whose name is absent from
					// the prescription are appended, stamped with the prescription's creator and
					// create time.
					Set<String> rxMedicines = pd.getMedicines().stream().map(it -> it.getMedicineName())
							.collect(Collectors.toSet());

					for (final OrderedMedicine om : orderRequest.getMedicines()) {
						if (!rxMedicines.contains(om.getName())) {

							PrescriptionMedicineDetails pcm = PrescriptionMedicineDetails.builder()
									.medicineName(om.getName()).composition(om.getComposition())
								.createBy(prescriptionEntity.getCreateBy())
								.createTimeMillis(prescriptionEntity.getCreateTimeMillis()).dosage(om.getDosage())
									.preference(om.getPreference()).days(om.getDays()).frequency(om.getFrequency())
									.quantity(om.getQuantity()).type(om.getType()).chronic(om.getChronic()).build();

							pd.getMedicines().add(pcm);
						}

					}

					CreatePrescriptionRequest prescriptionRequest = new CreatePrescriptionRequest();
					// Only properties whose names match are copied from pd. updatePrx then applies
					// the request onto the managed entity.
					BeanUtils.copyProperties(pd, prescriptionRequest);
					prescriptionMapper.updatePrx(prescriptionRequest, prescriptionEntity);
					prescriptionRepository.save(prescriptionEntity);
					// The short-template PDF is regenerated and uploaded only when the vendor's
					// webhook config enables file upload.
					if (webhookConfig.isFileUpload()) {
						byte[] payload =
								getPrescriptionInByte(prescriptionEntity.getId(), "prescription/prescription-short",
										vendorId, prescriptionEntity.getDoctorId());
						String filename = prescriptionEntity.getVendorPrescriptionRefrenceId() + ".pdf";
						String authServerToken = getAuthorizationToken(vendorId);
						webhookComponent.uploadPrescriptionWebhookWithRetries(
								prescriptionEntity.getVendorPrescriptionRefrenceId(), prescriptionEntity.getId(),
								vendorId, webhookConfig, filename, payload,authServerToken);
					}
					
					log.info("Medicine details synced between order and prescription, orderId={} , rxId={}", orderId,
							prxId);
				} catch (UserInputException | ForbiddenAccessException | SystemException e) {
					log.error("Error while processing order orderId=." + orderId, e);
				} catch (Exception e) {
					log.error("Error while processing order orderId=." + orderId, e);
				}
			}
		}
	}

	// pushing call webhook
	@Async
	public void processCallWebhookMessage(final CallAudit callAudit)
			throws ResourceNotFoundException, ForbiddenAccessException {
		final String prescriptionId;
		try {
			// updateCallAuditRecord returns the prescription id. Any failure here stops all
			// further processing, so no webhook is sent, and only the exception message is logged.
			prescriptionId = callAuditComponent.updateCallAuditRecord(callAudit);
			callAudit.setPrescriptionId(prescriptionId);
		} catch (final Exception e) {
			log.error(e.getMessage());
			return;
		}
		final PrescriptionEntity prescription =
				prescriptionRepository.findById(callAudit.getPrescriptionId()).orElse(null);
		if (prescription == null) {
			log.error("prescription details not found for prescription id {}", callAudit.getPrescriptionId());
			return;
		}

		// A null showWrapUpTimer counts as disabled.
		final Boolean wrapTimeEnabled = onerxCacheManager.getVendor(prescription.getVendorId()).isShowWrapUpTimer();
		// The vendor id must be set before invokeLambda, because the upload payload reads it from
		// callAudit.
		callAudit.setVendorId(prescription.getVendorId());

		// The recording decision is independent of the webhook below. The webhook is sent whether
		// or not the recording is uploaded.
		final String skipReason =
				recordingUploadSkipReason(callAudit, recordingUploadMinDurationSeconds);
		if (skipReason == null) {
			invokeLambda(callAudit);
		} else {
			log.info("Recording not uploaded for call audit {} on prescription {}: {}",
					callAudit.getId(), callAudit.getPrescriptionId(), skipReason);
		}

		final AssignedDoctor assignedDoctor = getAssignedDoctorFromDoctorId(prescription.getDoctorId(),
				prescription.getId());
		boolean notify = true;

		// A prescription already approved, rejected or canceled suppresses only the wrap-up timer
		// notification. The call-status webhook is still sent.
		if ("Approved".equalsIgnoreCase(prescription.getStatus())
				|| "Rejected".equalsIgnoreCase(prescription.getStatus())
				|| "Canceled".equalsIgnoreCase(prescription.getStatus())) {
			notify = false;
		}

		// getStatus must be non-null. Any status other than completed or failed is reported as
		// DOCTOR_CALL_CANCELLED.
		if (callAudit.getStatus().equalsIgnoreCase("completed")) {
			sendOrderStatusWebhook(prescription.getVendorId(), prescription.getId(),
					prescription.getVendorPrescriptionRefrenceId(), "DOCTOR_CALL_COMPLETED", null,
					System.currentTimeMillis(),
					assignedDoctor, callAudit.getId(), null);

			if (BooleanUtils.isTrue(wrapTimeEnabled) && notify) {
				// callEndTime must be in "yyyy-MM-dd HH:mm:ss" form to yield the timer start in
				// milliseconds.
				final WebSocketMessage message =
						WebSocketMessage.builder().prescriptionId(prescription.getId())
								.orderId(prescription.getVendorPrescriptionRefrenceId())
								.type(NotificationType.START_WRAPUP_TIMER.name()).time(DateTimeUtility
										.milliSecsFromDateString(callAudit.getCallEndTime(), "yyyy-MM-dd HH:mm:ss"))
								.build();
				wsService.notifyUser(prescription.getDoctorId(), message);
			}
		} else if (callAudit.getStatus().equalsIgnoreCase("failed")) {
			sendOrderStatusWebhook(prescription.getVendorId(), prescription.getId(),
					prescription.getVendorPrescriptionRefrenceId(), "DOCTOR_CALL_FAILED",
					callAudit.getFailureReason(), System.currentTimeMillis(), assignedDoctor,
					callAudit.getId(), null);
		} else {
			sendOrderStatusWebhook(prescription.getVendorId(), prescription.getId(),
					prescription.getVendorPrescriptionRefrenceId(), "DOCTOR_CALL_CANCELLED",
					callAudit.getFailureReason(), System.currentTimeMillis(), assignedDoctor,
					callAudit.getId(), null);
		}

	}

	/**
	 * Returns the reason a call recording is not uploaded, or {@code null} when
	 * it should be uploaded. A non-positive minimum disables all filtering.
	 * Failed calls are skipped, as are completed calls shorter than
	 * {@code minDurationSeconds}; a null duration on a completed call is
	 * treated as qualifying.
	 */
	static String recordingUploadSkipReason(final CallAudit callAudit, final int minDurationSeconds) {
		if (minDurationSeconds <= 0)
			return null;
		if ("Failed".equalsIgnoreCase(callAudit.getStatus()))
			return "call failed (never connected)";
		final Integer duration = callAudit.getDuration();
		// With the default minimum of 10, a completed call lasting 7 s is skipped with "connected
		// 7 s, below 10 s", while one lasting exactly 10 s is uploaded. Statuses other than Failed
		// and Completed are always uploaded.
		if ("Completed".equalsIgnoreCase(callAudit.getStatus()) && duration != null
				&& duration < minDurationSeconds)
			return "connected " + duration + " s, below " + minDurationSeconds + " s";
		return null;
	}

	private void invokeLambda(final CallAudit callAudit) {
		// checking if the url is valid (not blank and not "NONE")
		if (!StringUtils.isBlank(callAudit.getAudioFileUrl()) && !"NONE".equalsIgnoreCase(callAudit.getAudioFileUrl())) {
			final LambdaPayload lambdaPayload = buildRecordingMetadata(
					callAudit.getVendorId(), callAudit.getPrescriptionId(), callAudit.getPharmacyOrderId(),
					callAudit.getDoctorId(), callAudit.getId(), callAudit.getInitTimeMillis());
			lambdaPayload.setUrl(callAudit.getAudioFileUrl());
			// Partner names are matched exactly and case-sensitively. Any other partner's
			// recording is fetched with no auth header.
			if ("KNOWLARITY".equals(callAudit.getCallingPartner())) {
				lambdaPayload.setAuthHeaderKeyName("Authorization");
				lambdaPayload.setAuthHeaderKeyValue(knowlarityAuthorizationKeyValue);
			} else if ("MSG91".equals(callAudit.getCallingPartner())) {
				lambdaPayload.setAuthHeaderKeyName("authkey");
				lambdaPayload.setAuthHeaderKeyValue(msg91AuthKeyValue);
			}
			lambdaPayload.setBucketName(bucketName);
			// The object key is built from the call's init time and audit id.
			lambdaPayload.setFilename(
					audioRecordingKey(callAudit.getInitTimeMillis(), callAudit.getId()));
			log.info("Audio File lambda invoked at {}", System.currentTimeMillis());
			lambdaRepository.invokeLambda("audio-upload-to-s3", lambdaPayload);
		} else {
			log.info("lambda not invoked as the audio file url is invalid. url: {}", callAudit.getAudioFileUrl());
		}
	}
}
