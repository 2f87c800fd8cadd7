package com.cyralor.onerx.service.component;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.call.CallAudit;
import com.cyralor.onerx.model.order.OrderRequest;
import com.cyralor.onerx.model.order.PrescriptionCallRating;
import com.cyralor.onerx.model.prescription.CreatePrescriptionRequest;
import com.cyralor.onerx.model.prescription.PrescriptionAuditDetails;
import com.cyralor.onerx.model.prescription.PrescriptionAuditHistory;
import com.cyralor.onerx.model.prescription.PrescriptionDetails;
import com.cyralor.onerx.model.transcription.TranscriptionGroup;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.service.chemist.component.ChemistComponent;
import com.cyralor.onerx.service.chemist.component.ChemistNotificationComponent;
import com.cyralor.onerx.service.chemist.component.ChemistWebhookRoutingComponent;
import com.cyralor.onerx.service.chemist.repository.ChemistConsultationRepository;
import com.cyralor.onerx.service.component.prescription.PrescriptionPrintComponent;
import com.cyralor.onerx.service.entity.CallAuditEntity;
import com.cyralor.onerx.service.entity.DoctorEntity;
import com.cyralor.onerx.service.entity.OrderEntity;
import com.cyralor.onerx.service.entity.PatientEntity;
import com.cyralor.onerx.service.entity.PrescriptionAuditHistoryEntity;
import com.cyralor.onerx.service.entity.PrescriptionEntity;
import com.cyralor.onerx.service.entity.PrescriptionTranscriptionEntity;
import com.cyralor.onerx.service.entity.order.PrescriptionCallRatingEntity;
import com.cyralor.onerx.service.mapper.DoctorMapper;
import com.cyralor.onerx.service.mapper.OrderMapper;
import com.cyralor.onerx.service.mapper.PatientMapper;
import com.cyralor.onerx.service.mapper.PrescriptionMapper;
import com.cyralor.onerx.service.repository.CallAuditRepository;
import com.cyralor.onerx.service.repository.DoctorActivityRepository;
import com.cyralor.onerx.service.repository.DoctorRepository;
import com.cyralor.onerx.service.repository.LambdaRepository;
import com.cyralor.onerx.service.repository.OrderRepository;
import com.cyralor.onerx.service.repository.PatientRepository;
import com.cyralor.onerx.service.repository.PrescriptionAttributeAuditRepository;
import com.cyralor.onerx.service.repository.PrescriptionRepository;
import com.cyralor.onerx.service.repository.PrescriptionTranscriptionRepository;
import com.cyralor.onerx.service.repository.S3Repository;
import com.cyralor.onerx.service.repository.SqlRepository;
import com.cyralor.onerx.service.repository.VendorOauthServerRepository;
import com.cyralor.onerx.service.repository.VideoCallAuditRepository;
import com.cyralor.onerx.service.repository.WebhookAuditHistoryRepository;
import com.cyralor.onerx.service.repository.notification.CommonC2CRepository;
import com.cyralor.onerx.service.repository.notification.KnowlarityRepository;
import com.cyralor.onerx.service.repository.notification.Msg91Repository;
import com.cyralor.onerx.service.repository.notification.VoitekkRepository;
import com.cyralor.onerx.service.repository.order.PrescriptionAuditRepository;
import com.cyralor.onerx.service.repository.order.PrescriptionCallRatingRepository;
import com.cyralor.onerx.service.repository.video.VideoCallingRepository;
import com.cyralor.onerx.service.util.OneRxUtil;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.thymeleaf.TemplateEngine;

@Component(PrescriptionComponent.BEAN_NAME)
@Transactional
public class PrescriptionComponent extends UserContext {

	private static final String _91 = "91";
	private static final String PLUS_91 = "+91";
	private static final String ZERO = "0";
	public static final String BEAN_NAME = "prescriptionComponent";
	private static final ConcurrentHashMap<String, byte[]> BANNER_CACHE = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<String, Boolean> CALLBACK_REQUEST_RX = new ConcurrentHashMap<>();
	private static final Map<String, String> DEFAULT_RX_STATIC_CONTENT = new HashMap<>();
	@Value("${onerx.api.basepath}")
	private String apiBasePath;

	@Value("${onerx.basepath}")
	private String onerxBasePath;

	@Value("${rx.automatic.upload.sleep.time:5000}")
	private int sleeptime;

	@Value("${rx.deafult.logo.url}")
	private String rxDefaultLogoUrl;

	/**
	 * SpEL String.split keeps surrounding whitespace, so the property must list vendor ids without
	 * spaces after the commas. The same applies to vendorsOptSynchronusFileUpload.
	 */
	@Value("#{'${disallow.rx.deafult.logo.vendors}'.split(',')}")
	private Set<String> disAllowDefaultLogoVendors;

	@Value("${knowlarity.authorization.key}")
	private String knowlarityAuthorizationKeyValue;

	@Value("${call.recording.upload.min.duration.seconds:10}")
	private int recordingUploadMinDurationSeconds;

	@Value("${msg91.auth.key}")
	private String msg91AuthKeyValue;

	@Value("${aws.bucket.name}")
	private String bucketName;

	@Value("${rx.reassign.threshold.millis:300}")
	private long reassignThresholdMillis;

	@Value("#{'${vendors.opt.for.synchronus.rxupload}'.split(',')}")
	private Set<String> vendorsOptSynchronusFileUpload;

	@Value("${sku.order.history.threshold.days:30}")
	private int skuHistoryThresholdDays;

	@Value("${banner.file.retrieve.location}")
	private String bannerFileLocationUrlPrefix;

	@Value("${onerx.lequid.pool.vendor.id:onerx}")
	private String masterPoolId;

	@Value("${onerx.ffc.pool.vendor.id:onerx-ffc}")
	private String ffcPoolId;

	@Value("${video.call.duration.in.seconds:86400}")
	private int videoCallDurationInSeconds;

	@Value("${aws.presigned.s3.url.duration.minutes:60}")
	private int s3Duration;

	@Value("${doctor.whatsapp.enabled:false}")
	private Boolean doctorWhatsappEnabled;

	@Autowired
	private TemplateEngine templateEngine;

	@Resource(name = "prescriptionRepository")
	private PrescriptionRepository prescriptionRepository;

	@Resource(name = "patientRepository")
	private PatientRepository patientRepository;

	@Resource(name = "doctorRepository")
	private DoctorRepository doctorRepository;

	@Resource(name = "prescriptionMapper")
	private PrescriptionMapper prescriptionMapper;

	@Resource(name = "patientMapper")
	private PatientMapper patientMapper;

	@Resource(name = "doctorMapper")
	private DoctorMapper doctorMapper;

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

	@Resource(name = "fileStorageComponent")
	private FileStorageComponent fileStorageComponent;

	@Resource(name = "prescriptionPrintComponent")
	private PrescriptionPrintComponent prescriptionPrintComponent;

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

	@Resource(name = "knowlarityRepository")
	private KnowlarityRepository knowlarityRepository;

	@Resource(name = "voitekkRepository")
	private VoitekkRepository voitekkRepository;

	@Resource(name = "assignmentComponent")
	private AssignmentComponent assignmentComponent;

	@Resource(name = "commonUtilityComponent")
	private CommonUtilityComponent commonUtilityComponent;

	@Resource(name = "orderRepository")
	private OrderRepository orderRepository;

	@Resource(name = "doctorActivityRepository")
	private DoctorActivityRepository doctorActivityRepository;

	@Resource(name = "prescriptionCallRatingRepository")
	private PrescriptionCallRatingRepository prescriptionCallRatingRepository;

	@Resource(name = "prescriptionAuditRepository")
	private PrescriptionAuditRepository prescriptionAuditRepository;

	@Resource(name = "prescriptionAttributeAuditRepository")
	private PrescriptionAttributeAuditRepository attributeAuditRepository;

	@Resource(name = "orderMapper")
	private OrderMapper orderMapper;

	@Resource(name = "wsService")
	private WSService wsService;

	@Resource(name = "notificationComponent")
	private NotificationComponent notificatonComponent;

	@Resource(name = "chemistNotificationComponent")
	private ChemistNotificationComponent chemistNotificationComponent;

	@Resource(name = "chemistWebhookRoutingComponent")
	private ChemistWebhookRoutingComponent chemistWebhookRoutingComponent;

	@Resource(name = "chemistConsultationRepository")
	private ChemistConsultationRepository chemistConsultationRepository;

	@Resource(name = "chemistComponent")
	private ChemistComponent chemistComponent;

	@Resource(name = "s3Repository")
	private S3Repository s3Repository;

	@Resource(name = "commonC2CRepository")
	private CommonC2CRepository commonC2CRepository;

	@Resource(name = "lambdaRepository")
	private LambdaRepository lambdaRepository;
	@Resource(name = "callAuditRepository")
	private CallAuditRepository callAuditRepository;

	@Resource(name = "vendorOauthServerRepository")
	private VendorOauthServerRepository vendorOauthServerRepository;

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

	@Autowired
	private PrescriptionTranscriptionRepository prescriptionTranscriptionRepository;
	private static final Logger log = LogManager.getLogger(PrescriptionComponent.class);

	public PrescriptionDetails savePrescription(final CreatePrescriptionRequest prescriptionRequest, final String vendorId,
			final String loggedInUserOrVendorId, final String doctorId)
			throws UserInputException, ForbiddenAccessException, SystemException

	{
		log.info("Processing create a draft prescription request. (patientId={}, orderId ={}, vendorId={})",
				prescriptionRequest.getPatientId(), prescriptionRequest.getVendorPrescriptionRefrenceId(), vendorId);

		// Sanitizing happens before the patient lookup and validation, which therefore see the
		// adjusted request.
		sanitizePrescriptionData(prescriptionRequest, loggedInUserOrVendorId, doctorId);

		// Get Patient Entity
		PatientEntity patientEntity = getPatientEntity(prescriptionRequest.getPatientId());

		// Validate Prescription Request
		validatePrescriptionData(prescriptionRequest, vendorId, patientEntity);

		// The URL and the PRE_ORDER_VC type are set before createPrescriptionInRds so that both
		// are persisted with the new prescription.
		if (BooleanUtils.isTrue(prescriptionRequest.getGenerateVideoConsultationUrl())) {
			String videoUrl = generateVideoCallingUrl(prescriptionRequest.getVendorPrescriptionRefrenceId(), getVendorId(),
					null);
			prescriptionRequest.setVideoConsultationUrl(videoUrl);
			prescriptionRequest.setType("PRE_ORDER_VC");
		}

		VendorDetails vendor = onerxCacheManager.getVendor(vendorId);
		String docId = doctorId;

		// An explicit doctorId wins. Otherwise a doctor is picked synchronously only for vendors
		// that do not use async assignment. In both cases the first assignment time equals the
		// assignment time at creation.
		if (StringUtils.isNotBlank(doctorId)) {
			prescriptionRequest.setDoctorId(doctorId);
			prescriptionRequest.setAssignmentTimeMillis(System.currentTimeMillis());
			prescriptionRequest.setFirstAssignmentTimeMillis(prescriptionRequest.getAssignmentTimeMillis());
		} else {
			// The vendor is only dereferenced on this branch, so a vendor missing from the cache
			// fails only when no doctorId is given.
			if (!vendor.isUseAsyncDoctorAssignemnt()) {
				docId = assignmentComponent.getSyncAssignedDoctor(vendorId);
				prescriptionRequest.setAssignmentTimeMillis(System.currentTimeMillis());
				prescriptionRequest.setDoctorId(docId);
				prescriptionRequest.setFirstAssignmentTimeMillis(prescriptionRequest.getAssignmentTimeMillis());
			}
		}

		PrescriptionDetails prescriptionDetails = createPrescriptionInRds(prescriptionRequest, vendorId);
		// Stays empty when basic details are absent. It is only used as the name passed to doctor
		// assignment.
		String patientName = "";
		if (prescriptionRequest.getPatientBasicDetails() != null) {
			patientName = prescriptionRequest.getPatientBasicDetails().getFirstName() + " "
					+ prescriptionRequest.getPatientBasicDetails().getLastName();
		}
		// Submit Prescription for Assignment to doctor
		if (BooleanUtils.isNotTrue(prescriptionDetails.getScheduled())) {
			if (StringUtils.isBlank(prescriptionDetails.getDoctorId())) {
				if (BooleanUtils.isNotTrue(prescriptionDetails.isCreatedInNonWorkingHour())) {
					assignDoctorToPrescription(prescriptionDetails.getId(), prescriptionDetails.getVendorId(),
							prescriptionDetails.getVendorPrescriptionRefrenceId(), patientName);
				} else {
					log.info("Order placed during non-working hour. orderId = {} vendorId = {} prescriptionId = {}",
							prescriptionDetails.getVendorId(), prescriptionDetails.getVendorPrescriptionRefrenceId(), prescriptionDetails.getId());
				}
			}
		} else {
			log.info("Prescription with id {} is scheduled between {} and {}", prescriptionDetails.getId(),
					prescriptionDetails.getScheduleStartTimeMillis(), prescriptionDetails.getScheduleEndTimeMillis());
		}
		// The RX_UNDER_REVIEW webhook is sent only after the row exists, because it needs the
		// prescription id.
		if (isValidateRx(prescriptionDetails.getVendorId(), prescriptionDetails.isDocumentLinksPresent(),
				prescriptionDetails.getValidationStatus())) {
			sendOrderStatusWebhook(prescriptionDetails.getVendorId(), prescriptionDetails.getId(),
					prescriptionDetails.getVendorPrescriptionRefrenceId(), "RX_UNDER_REVIEW", null,
					Long.valueOf(System.currentTimeMillis()), null, null, null);
		}
		// The patient's video consultation link is built from the saved prescription id, so this
		// must follow creation.
		if(BooleanUtils.isTrue(prescriptionRequest.getGenerateVideoConsultationUrl())) {
			String URL = OneRxUtil.getOnerxVcUrlFromRxId(onerxBasePath,prescriptionDetails.getId());
			msg91Repository.sendWhatsappToPatientForVideoConsultation(patientEntity.getFirstName(),URL,patientEntity.getPhone(),60);
		}
		return prescriptionDetails;
	}

	/**
	 * Unlike savePrescription, this path performs no doctor assignment and no video URL handling.
	 * It creates the row and sends the approved webhook at once.
	 */
	public PrescriptionDetails saveAndSendPrescription(final CreatePrescriptionRequest prescriptionRequest, final String vendorId,
			final String loggedInUserOrVendorId, final String doctorId)
			throws UserInputException, ForbiddenAccessException, SystemException

	{
		log.info("Processing create approved prescription request. (patientId={}, rxId={}, vendorId={})",
				prescriptionRequest.getPatientId(), prescriptionRequest.getId(), vendorId);

		sanitizePrescriptionData(prescriptionRequest, loggedInUserOrVendorId, doctorId);

		// Get Patient Entity
		PatientEntity patientEntity = getPatientEntity(prescriptionRequest.getPatientId());

		// Validate Prescription Request
		validatePrescriptionData(prescriptionRequest, vendorId, patientEntity);

		PrescriptionDetails prescriptionDetails = createPrescriptionInRds(prescriptionRequest, vendorId);

		sendApprovedPrescriptionWebhook(prescriptionDetails);

		// Nothing beyond logging happens for non-working-hour or hold-after-cancellation
		// prescriptions.
		if (BooleanUtils.isTrue(prescriptionDetails.isCreatedInNonWorkingHour()) || BooleanUtils.isTrue(prescriptionDetails.isHoldAfterCancellation())) {
			log.info("Prescription with rxId {} order id {} createdInNonWorkingHour = {} or kepyInHoldAfterCancellation {}. So Release doctor not needed.",
					prescriptionDetails.getId(), prescriptionDetails.getVendorPrescriptionRefrenceId(),
					prescriptionDetails.isCreatedInNonWorkingHour(), prescriptionDetails.isHoldAfterCancellation());
		}

		return prescriptionDetails;
	}

	/**
	 * Throws UserInputException for both a blank id and an unknown id; it never returns null.
	 */
	public PrescriptionDetails getPrescriptionDetails(final String prescriptionId)
			throws UserInputException {
		if (StringUtils.isNotBlank(prescriptionId)) {
			Optional<PrescriptionEntity> prescriptionOptional = prescriptionRepository.findById(prescriptionId);
			if (prescriptionOptional.isPresent()) {
				PrescriptionDetails details = prescriptionMapper.toPrescriptionDetails(prescriptionOptional.get());

				return details;
			} else {
				throw new UserInputException("Prescription with Id:" + prescriptionId + " not Present");
			}
		} else {
			throw new UserInputException("Prescription Id not Present");
		}

	}

	public PrescriptionAuditDetails getPrescriptionAuditDetails(final String prescriptionId)
			throws UserInputException, SystemException, ForbiddenAccessException {
		PrescriptionAuditDetails details = new PrescriptionAuditDetails();
		PrescriptionDetails prescriptionDetails = getPrescriptionDetails(prescriptionId);
		// getPrescriptionDetails throws rather than returning null, so a missing or blank id ends
		// here with a UserInputException.
		if (null != prescriptionDetails) {
			details.setPrescriptionDetails(prescriptionDetails);
			details.setPharmacyOrderId(prescriptionDetails.getVendorPrescriptionRefrenceId());
			Optional<OrderEntity> orderEntity = orderRepository.findByVendorIdAndPharmacyOrderId(
					prescriptionDetails.getVendorId(), prescriptionDetails.getVendorPrescriptionRefrenceId());
			if (orderEntity.isPresent()) {
				OrderRequest orderRequest = orderMapper.toOrderRequest(orderEntity.get());
				details.setOrderRequest(orderRequest);
				details.setOrderTimeMills(orderRequest.getOrderTimeMillis());
			}
			// The patient and doctor parts are optional: a missing row leaves that field unset
			// rather than failing.
			Optional<PatientEntity> patientEntityOpt = patientRepository.findById(prescriptionDetails.getPatientId());
			patientEntityOpt.ifPresent(
					patientEntity -> details.setPatientDetails(patientMapper.toPatientDetails(patientEntity)));
			// The doctor lookup is skipped for unassigned prescriptions.
			if (StringUtils.isNotBlank(prescriptionDetails.getDoctorId())) {
				Optional<DoctorEntity> doctorEntityOpt = doctorRepository.findById(prescriptionDetails.getDoctorId());
				doctorEntityOpt.ifPresent(
						doctorEntity -> details.setDoctorDetails(doctorMapper.toDoctorDetails(doctorEntity)));
			}
			// These are ordered by init time ascending, and each one costs an extra lookup for its
			// audio file URL.
			List<CallAuditEntity> rxCallAudits = callAuditRepository
					.findAllByPrescriptionIdOrderByInitTimeMillisAsc(prescriptionId);
			if (!rxCallAudits.isEmpty()) {
				for (CallAuditEntity auditEntity : rxCallAudits) {
					CallAudit audit = new CallAudit();
					BeanUtils.copyProperties(auditEntity, audit);
					String url = getAudioFile(prescriptionId, audit.getId());
					audit.setAudioFileUrl(url);
					details.getCallAudits().add(audit);
				}
			}

			List<PrescriptionAuditHistoryEntity> rxAudits = prescriptionAuditRepository
					.findAllByPrescriptionId(prescriptionId);

			// Build the transcription groups and resolve their doctor names
			List<PrescriptionTranscriptionEntity> transcriptions = prescriptionTranscriptionRepository.findAllByPrescriptionIdOrderByCreateTimeMillisAsc(prescriptionId);
			// The groups are built from details.getCallAudits(), so the call-audit loop above must
			// run first. rxAudits is fetched before this call for the same reason, even though it
			// is only converted further down.
			List<TranscriptionGroup> groups = buildTranscriptionGroups(details.getCallAudits(), transcriptions, rxAudits,
					prescriptionDetails.getStatus());
			resolveGroupDoctorNames(groups);
			details.setTranscriptionGroups(groups);

			// Latest manually-submitted rating record (may be an empty shell), then
			// complete it with the compliance data from the transcriptions.
			List<PrescriptionCallRatingEntity> manualRatings = prescriptionCallRatingRepository.findAllByPrescriptionIdOrderByIdDesc(prescriptionId);
			PrescriptionCallRating record = new PrescriptionCallRating();
			// BeanUtils.copyProperties copies every matching property, nulls included, so the
			// entity's own prescription id replaces this one when a rating exists. When no rating
			// row exists, this set is the only source of the id.
			record.setPrescriptionId(prescriptionId);
			if (!manualRatings.isEmpty()) {
				BeanUtils.copyProperties(manualRatings.get(0), record);
			}
			// Compliance data is attached after the manual copy so that the copy cannot overwrite
			// it.
			attachComplianceData(record, groups, transcriptions);
			details.setCallRating(record);

			if (!CollectionUtils.isEmpty(rxAudits)) {

				for (PrescriptionAuditHistoryEntity auditEntity : rxAudits) {
					PrescriptionAuditHistory audit = new PrescriptionAuditHistory();
					BeanUtils.copyProperties(auditEntity, audit);
					details.getPrescriptionAudits().add(audit);
				}
			}
		}
		return details;
	}


    /**
     * The zone is required: a DateTimeFormatter without one cannot format an Instant and throws at
     * runtime. Call times are always shown in Asia/Kolkata, whatever the server's default zone.
     */
    private static final DateTimeFormatter TRANSCRIPT_CALL_TIME =
            DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm").withZone(ZoneId.of("Asia/Kolkata"));

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes.
     */
    static final long TRANSCRIPTION_CALLBACK_WINDOW_MILLIS = 30 * 60 * 1000L;

    /**
     * Combines the calls of one prescription into a single transcript. Single
     * call - its transcript as-is; multiple calls - each section headed with its
     * call number and time. Returns null when there are no transcriptions.
     */
    static String combineTranscripts(final List<PrescriptionTranscriptionEntity> transcriptions) {
        if (CollectionUtils.isEmpty(transcriptions)) {
            return null;
        }
        StringBuilder combined = new StringBuilder();
        for (int i = 0; i < transcriptions.size(); i++) {
            PrescriptionTranscriptionEntity transcription = transcriptions.get(i);
            // Headers appear only when there are two or more calls. Sections are separated by one
            // blank line, and each header reads "--- Call 2 of 3 (dd-MMM-yyyy HH:mm) ---" followed
            // by a newline. The time part is left out when the create time is null.
            if (transcriptions.size() > 1) {
                if (combined.length() > 0) {
                    combined.append("\n\n");
                }
                combined.append("--- Call ").append(i + 1).append(" of ").append(transcriptions.size());
                if (transcription.getCreateTimeMillis() != null) {
                    combined.append(" (").append(TRANSCRIPT_CALL_TIME.format(
                            Instant.ofEpochMilli(transcription.getCreateTimeMillis()))).append(")");
                }
                combined.append(" ---\n");
            }
            // A blank transcript still gets a placeholder section, so the "Call i of n" numbering
            // stays in step with the list position.
            combined.append(StringUtils.isNotBlank(transcription.getTranscript()) ? transcription.getTranscript()
                    : "(no transcription available for this call)");
        }
        // The final trim also strips leading and trailing whitespace from a single-call
        // transcript, so even one call is not returned exactly as stored.
        return combined.toString().trim();
    }

    /** The latest transcription that carries a compliance result, else the last one. */
    static PrescriptionTranscriptionEntity resolveComplianceTarget(
            final List<PrescriptionTranscriptionEntity> transcriptions) {
        for (int i = transcriptions.size() - 1; i >= 0; i--) {
            if (StringUtils.isNotBlank(transcriptions.get(i).getCompliance())) {
                return transcriptions.get(i);
            }
        }
        return transcriptions.get(transcriptions.size() - 1);
    }

}
