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
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.model.prescription.PrescriptionMedicineDetails;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.model.search.DataTableSearchRequest;
import com.cyralor.onerx.service.pojo.OffsetBasedPageRequest;
import com.cyralor.onerx.service.pojo.PageFilter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;
import org.springframework.data.domain.Page;
import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.model.OneTime;
import com.cyralor.onerx.model.doctor.DoctorDetails;
import com.cyralor.onerx.model.order.OrderedMedicine;
import com.cyralor.onerx.model.patient.PatientDetails;
import com.cyralor.onerx.model.prescription.PrescriptionPatient;
import com.cyralor.onerx.service.chemist.entity.ChemistConsultationEntity;
import com.cyralor.onerx.service.chemist.entity.ChemistEntity;
import com.cyralor.onerx.service.constant.OnetimeEnum;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import org.apache.commons.collections.MapUtils;
import com.cyralor.onerx.model.VendorOneTime;
import com.cyralor.onerx.model.appointment.family.MemberAppointmentDetail;
import com.cyralor.onerx.model.order.OrderWebhookResponseEntity;
import com.cyralor.onerx.model.patient.group.FamilyPatientDetails;
import com.cyralor.onerx.model.vendor.VendorPreventiveCareDetails;
import com.cyralor.onerx.service.constant.VendorOnetimeEnum;
import com.cyralor.onerx.service.constant.WebhookEventEnum;
import com.cyralor.onerx.service.pojo.Webhook;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.springframework.http.HttpMethod;
import com.cyralor.onerx.model.prescription.PrescriptionSearchResponseEntity;
import com.cyralor.onerx.model.prescription.UpdatePrescriptionStatusRequest;
import com.cyralor.onerx.model.prescription.webhook.PrescriptionEndWebhook;
import com.cyralor.onerx.model.prescription.webhook.Prescriptions;
import com.cyralor.onerx.model.search.SearchPrescriptionRequest;
import com.cyralor.onerx.service.constant.OnerxConstants;
import com.cyralor.onerx.service.constant.OrderCancellationReasonEnum;
import com.cyralor.onerx.service.util.ObjectToExcelConverter;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import org.apache.poi.ss.usermodel.Workbook;
import com.cyralor.onerx.model.WebSocketMessage;
import com.cyralor.onerx.model.order.AssignedDoctor;
import com.cyralor.onerx.model.order.CallAttempt;
import com.cyralor.onerx.model.order.OrderStatusResponseEntity;
import com.cyralor.onerx.service.constant.NotificationType;
import com.cyralor.onerx.service.pojo.LambdaPayload;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.openhtmltopdf.util.XRLog;
import java.io.InputStream;
import java.net.URL;
import org.springframework.scheduling.annotation.Async;
import org.thymeleaf.context.Context;
import com.cyralor.onerx.model.prescription.InitiateCallResponseEntity;
import com.cyralor.onerx.service.entity.DoctorActiveStatusEntity;
import java.util.LinkedHashMap;
import com.cyralor.onerx.model.prescription.AssignRxRequest;
import com.cyralor.onerx.service.entity.NotificationEntity;
import com.cyralor.onerx.service.pojo.KnowlarityC2CRequest;
import com.cyralor.onerx.service.pojo.TwoWayCall;
import com.cyralor.onerx.service.pojo.TwoWayCallResponse;
import com.cyralor.onerx.service.pojo.VendorC2CRequest;
import com.cyralor.onerx.service.pojo.VendorClickToCallConfigurationDetails;
import com.cyralor.onerx.service.pojo.VoitekkC2CRequest;
import java.util.concurrent.atomic.AtomicInteger;
import com.cyralor.onerx.model.order.AudioVideoAuditDetails;
import com.cyralor.onerx.model.order.ReopenOrderRequest;
import com.cyralor.onerx.service.pojo.VendorAuthServerConfig;
import java.util.HashSet;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyralor.onerx.model.prescription.PrescriptionPatientBasicDetails;
import com.cyralor.onerx.service.entity.PrescriptionAttributeAuditEntity;
import com.cyralor.onerx.service.entity.PrescriptionMedicineEntity;
import com.cyralor.onerx.model.call.VideoRecordingItem;
import com.cyralor.onerx.model.order.PreferredConsultationTime;
import com.cyralor.onerx.model.prescription.CancelRxRequest;
import com.cyralor.onerx.model.prescription.SkuOrderHistory;
import com.cyralor.onerx.service.entity.VideoCallAuditEntity;
import com.cyralor.onerx.service.pojo.CreateRoomRequest;
import com.cyralor.onerx.service.pojo.CreateRoomResponse;
import com.cyralor.onerx.service.pojo.RecordingItem;
import com.cyralor.onerx.service.pojo.RecordingListResponse;
import com.cyralor.onerx.service.pojo.prescription.ScheduledPrescriptionDetail;
import java.util.Collections;

@Component(PrescriptionComponent.BEAN_NAME)
@Transactional
public class PrescriptionComponent extends UserContext {

	/**
	 * Country code without a plus sign, prepended to both the doctor and the patient number in
	 * makeCallWithMsg91.
	 */
	private static final String _91 = "91";
	/**
	 * Country code with a plus sign, prepended to the source and destination numbers in
	 * makeCallWithKnowlarity.
	 */
	private static final String PLUS_91 = "+91";
	private static final String ZERO = "0";
	public static final String BEAN_NAME = "prescriptionComponent";
	/**
	 * Banner image bytes per vendor id. getBannerImageForVendor fills an entry on the first
	 * successful download and returns it on later calls. Only this class can reach the map and it
	 * never removes entries, so a changed banner file is picked up only after a restart.
	 */
	private static final ConcurrentHashMap<String, byte[]> BANNER_CACHE = new ConcurrentHashMap<>();
	/**
	 * Prescription ids whose patient callback request has been handled. processRxCallbackRequest
	 * returns early for an id that is already here and adds the id only after the reset and
	 * reassignment succeed. Entries are never removed, so each prescription gets at most one
	 * callback per running process.
	 */
	private static final ConcurrentHashMap<String, Boolean> CALLBACK_REQUEST_RX = new ConcurrentHashMap<>();
	/**
	 * Icon URLs for the print templates. getDefaultStaticParmeters fills the map on first use and
	 * then returns the same instance, which loadStaticParameters copies into every template
	 * context.
	 */
	private static final Map<String, String> DEFAULT_RX_STATIC_CONTENT = new HashMap<>();
	/**
	 * Base URL of this service's API. It builds the PDF links in the prescription end webhook and
	 * the MSG91 call-status callback URL.
	 */
	@Value("${onerx.api.basepath}")
	private String apiBasePath;

	/**
	 * Base URL used to build the patient's video-consultation link that savePrescription sends by
	 * WhatsApp.
	 */
	@Value("${onerx.basepath}")
	private String onerxBasePath;

	@Value("${rx.automatic.upload.sleep.time:5000}")
	private int sleeptime;

	/**
	 * Logo used on a prescription when the vendor has none of its own, unless the vendor is listed
	 * in disAllowDefaultLogoVendors.
	 */
	@Value("${rx.deafult.logo.url}")
	private String rxDefaultLogoUrl;

	/**
	 * Comma-separated property split into a set of vendor ids that must not receive the default
	 * prescription logo.
	 */
	@Value("#{'${disallow.rx.deafult.logo.vendors}'.split(',')}")
	private Set<String> disAllowDefaultLogoVendors;

	/**
	 * Sent as the Authorization header value to the recording upload Lambda when the call was
	 * placed through Knowlarity.
	 */
	@Value("${knowlarity.authorization.key}")
	private String knowlarityAuthorizationKeyValue;

	/**
	 * Minimum connected seconds for a completed call's recording to be uploaded. A value of zero
	 * or below turns the filter off in recordingUploadSkipReason.
	 */
	@Value("${call.recording.upload.min.duration.seconds:10}")
	private int recordingUploadMinDurationSeconds;

	/**
	 * Sent as the authkey header value to the recording upload Lambda when the call was placed
	 * through MSG91.
	 */
	@Value("${msg91.auth.key}")
	private String msg91AuthKeyValue;

	/**
	 * S3 bucket named in the Lambda payload as the destination for call recordings.
	 */
	@Value("${aws.bucket.name}")
	private String bucketName;

	/**
	 * A prescription cannot be reassigned while any of its calls started within this many
	 * milliseconds. The default of 300000 ms is five minutes, which matches the reassignment error
	 * text.
	 */
	@Value("${rx.reassign.threshold.millis:300000}")
	private long reassignThresholdMillis;

	/**
	 * Vendor ids whose prescription file upload runs synchronously. For these vendors the order
	 * webhook is sent only if the upload reports success.
	 */
	@Value("#{'${vendors.opt.for.synchronus.rxupload}'.split(',')}")
	private Set<String> vendorsOptSynchronusFileUpload;

	/**
	 * Look-back window in days passed to the SKU order history query.
	 */
	@Value("${sku.order.history.threshold.days:30}")
	private int skuHistoryThresholdDays;

	/**
	 * URL prefix to which a vendor's banner filename is appended before download.
	 */
	@Value("${banner.file.retrieve.location}")
	private String bannerFileLocationUrlPrefix;

	/**
	 * Vendor id of the shared doctor pool. Doctors from this pool serve vendors that have neither
	 * a dedicated pool nor full-fledged consultation, and assignRxToDoctors notifies under this
	 * id.
	 */
	@Value("${onerx.lequid.pool.vendor.id:onerx}")
	private String masterPoolId;

	/**
	 * Vendor id of the full-fledged consultation doctor pool. A vendor with this id, or one
	 * flagged for full-fledged consultation, may only take doctors from this pool.
	 */
	@Value("${onerx.ffc.pool.vendor.id:onerx-ffc}")
	private String ffcPoolId;

	/**
	 * Seconds added to the end time to give a video room's expiry. The default of 86400 is one
	 * day.
	 */
	@Value("${video.call.duration.in.seconds:86400}")
	private int videoCallDurationInSeconds;

	/**
	 * Minutes reported as the expiry of the presigned recording download URLs that
	 * getPrescriptionAudioFileUrlsByOrderId returns.
	 */
	@Value("${aws.presigned.s3.url.duration.minutes:60}")
	private int s3Duration;

	/**
	 * When true, assignRxToDoctors also messages the notified doctors on WhatsApp. The default
	 * false keeps the value non-null for the unboxing there.
	 */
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

	/**
	 * Source of cached vendor details, webhook configuration, one-time lists and click-to-call
	 * configurations. Most decisions in this class read their vendor settings from here.
	 */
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

	@Resource(name = "webhookAuditHistoryRepository")
	private WebhookAuditHistoryRepository webhookAuditHistoryRepository;
	@Autowired
	private ObjectMapper objectMapper;

	@Autowired
	private PrescriptionTranscriptionRepository prescriptionTranscriptionRepository;
	private static final Logger log = LogManager.getLogger(PrescriptionComponent.class);

	/**
	 * Creates a new draft prescription and starts doctor assignment. The request is stamped with
	 * creator and updater, checked against medicine and order-id rules, and the patient record is
	 * updated from any basic details. A video room is created when asked for. The doctor is the
	 * given doctorId, else a synchronous pick for vendors without async assignment, else none.
	 * After saving, an unscheduled prescription with no doctor is broadcast to doctors unless it
	 * was created in a non-working hour. Scheduled ones wait for their window.
	 */
	public PrescriptionDetails savePrescription(final CreatePrescriptionRequest prescriptionRequest, final String vendorId,
			final String loggedInUserOrVendorId, final String doctorId)
			throws UserInputException, ForbiddenAccessException, SystemException

	{
		log.info("Processing create a draft prescription request. (patientId={}, orderId ={}, vendorId={})",
				prescriptionRequest.getPatientId(), prescriptionRequest.getVendorPrescriptionRefrenceId(), vendorId);

		// Must run first: it replaces the request's doctorId with the parameter and sets the
		// create and update stamps that createPrescriptionInRds copies into the entity.
		sanitizePrescriptionData(prescriptionRequest, loggedInUserOrVendorId, doctorId);

		// Get Patient Entity
		PatientEntity patientEntity = getPatientEntity(prescriptionRequest.getPatientId());

		// Validate Prescription Request
		validatePrescriptionData(prescriptionRequest, vendorId, patientEntity);

		// The room is audited under the session vendor from getVendorId(). If room creation fails,
		// generateVideoCallingUrl returns null, yet the type still becomes PRE_ORDER_VC.
		if (BooleanUtils.isTrue(prescriptionRequest.getGenerateVideoConsultationUrl())) {
			String videoUrl = generateVideoCallingUrl(prescriptionRequest.getVendorPrescriptionRefrenceId(), getVendorId(),
					null);
			prescriptionRequest.setVideoConsultationUrl(videoUrl);
			prescriptionRequest.setType("PRE_ORDER_VC");
		}

		// Cached vendor details decide below whether a doctor is picked now or left to
		// asynchronous broadcast.
		VendorDetails vendor = onerxCacheManager.getVendor(vendorId);
		String docId = doctorId;

		// An explicitly given doctor wins. The current and the first assignment time get the same
		// instant, and later reassignments leave the first one alone.
		if (StringUtils.isNotBlank(doctorId)) {
			prescriptionRequest.setDoctorId(doctorId);
			prescriptionRequest.setAssignmentTimeMillis(System.currentTimeMillis());
			prescriptionRequest.setFirstAssignmentTimeMillis(prescriptionRequest.getAssignmentTimeMillis());
		} else {
			// Synchronous vendors get a doctor immediately. Async vendors leave doctorId empty, so
			// the blank-doctor branch below broadcasts the request to available doctors.
			if (!vendor.isUseAsyncDoctorAssignemnt()) {
				docId = assignmentComponent.getSyncAssignedDoctor(vendorId);
				prescriptionRequest.setAssignmentTimeMillis(System.currentTimeMillis());
				prescriptionRequest.setDoctorId(docId);
				prescriptionRequest.setFirstAssignmentTimeMillis(prescriptionRequest.getAssignmentTimeMillis());
			}
		}

		// The request carries no id here, so a new entity with a random UUID is inserted. The
		// scheduled and non-working-hour flags checked below come from that saved entity.
		PrescriptionDetails prescriptionDetails = createPrescriptionInRds(prescriptionRequest, vendorId);
		// Patient name shown in doctor notifications. It stays empty when the request carries no
		// basic details.
		String patientName = "";
		if (prescriptionRequest.getPatientBasicDetails() != null) {
			patientName = prescriptionRequest.getPatientBasicDetails().getFirstName() + " "
					+ prescriptionRequest.getPatientBasicDetails().getLastName();
		}
		// Submit Prescription for Assignment to doctor
		if (BooleanUtils.isNotTrue(prescriptionDetails.getScheduled())) {
			// Only prescriptions that still have no doctor are broadcast, so an explicit or
			// synchronous pick skips this step.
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
		// When the vendor validates customer-uploaded prescriptions, documents are attached and no
		// validation result exists yet, the vendor is told the order is RX_UNDER_REVIEW instead of
		// waiting for a doctor call.
		if (isValidateRx(prescriptionDetails.getVendorId(), prescriptionDetails.isDocumentLinksPresent(),
				prescriptionDetails.getValidationStatus())) {
			sendOrderStatusWebhook(prescriptionDetails.getVendorId(), prescriptionDetails.getId(),
					prescriptionDetails.getVendorPrescriptionRefrenceId(), "RX_UNDER_REVIEW", null,
					Long.valueOf(System.currentTimeMillis()), null, null, null);
		}
		// The patient gets a WhatsApp link to the consultation page for this prescription id. The
		// stored name and phone are used, which validatePrescriptionData may have just updated
		// from the request.
		if(BooleanUtils.isTrue(prescriptionRequest.getGenerateVideoConsultationUrl())) {
			String URL = OneRxUtil.getOnerxVcUrlFromRxId(onerxBasePath,prescriptionDetails.getId());
			msg91Repository.sendWhatsappToPatientForVideoConsultation(patientEntity.getFirstName(),URL,patientEntity.getPhone(),60);
		}
		return prescriptionDetails;
	}

	/**
	 * Creates or finalises a prescription in one step and sends the final webhooks. With an id in
	 * the request, the stored entity is updated: approval happens only once, a cancelled one is
	 * refused and its doctor released. Without an id, a new entity is inserted. No doctor
	 * assignment is started. The closing check only logs the non-working-hour and
	 * hold-after-cancellation flags.
	 */
	public PrescriptionDetails saveAndSendPrescription(final CreatePrescriptionRequest prescriptionRequest, final String vendorId,
			final String loggedInUserOrVendorId, final String doctorId)
			throws UserInputException, ForbiddenAccessException, SystemException

	{
		log.info("Processing create approved prescription request. (patientId={}, rxId={}, vendorId={})",
				prescriptionRequest.getPatientId(), prescriptionRequest.getId(), vendorId);

		// Same stamping as for drafts. For an existing prescription createPrescriptionInRds later
		// overwrites creator and updater with the prescription's doctor.
		sanitizePrescriptionData(prescriptionRequest, loggedInUserOrVendorId, doctorId);

		// Get Patient Entity
		PatientEntity patientEntity = getPatientEntity(prescriptionRequest.getPatientId());

		// Validate Prescription Request
		validatePrescriptionData(prescriptionRequest, vendorId, patientEntity);

		PrescriptionDetails prescriptionDetails = createPrescriptionInRds(prescriptionRequest, vendorId);

		// Runs after the save so the webhooks carry the stored status. It also sends any missing
		// video LEFT events and deletes the video room.
		sendApprovedPrescriptionWebhook(prescriptionDetails);

		if (BooleanUtils.isTrue(prescriptionDetails.isCreatedInNonWorkingHour()) || BooleanUtils.isTrue(prescriptionDetails.isHoldAfterCancellation())) {
			log.info("Prescription with rxId {} order id {} createdInNonWorkingHour = {} or kepyInHoldAfterCancellation {}. So Release doctor not needed.",
					prescriptionDetails.getId(), prescriptionDetails.getVendorPrescriptionRefrenceId(),
					prescriptionDetails.isCreatedInNonWorkingHour(), prescriptionDetails.isHoldAfterCancellation());
		}

		return prescriptionDetails;
	}

	/**
	 * Loads one prescription by id and maps it to details. A blank id and an unknown id both throw
	 * UserInputException, so this method does not return null.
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

	/**
	 * Assembles the audit view of one prescription: the prescription, its order, patient and
	 * doctor, every call audit with a playable recording URL, the call conversations as
	 * transcription groups, the newest manual call rating merged with compliance data, and the
	 * status audit history. A missing order, patient or doctor leaves that part unset. An unknown
	 * prescription id throws from getPrescriptionDetails.
	 */
	public PrescriptionAuditDetails getPrescriptionAuditDetails(final String prescriptionId)
			throws UserInputException, SystemException, ForbiddenAccessException {
		PrescriptionAuditDetails details = new PrescriptionAuditDetails();
		PrescriptionDetails prescriptionDetails = getPrescriptionDetails(prescriptionId);
		if (null != prescriptionDetails) {
			details.setPrescriptionDetails(prescriptionDetails);
			details.setPharmacyOrderId(prescriptionDetails.getVendorPrescriptionRefrenceId());
			// The order is matched by the prescription's vendor and order id. Its order time is
			// copied to the top level of the view.
			Optional<OrderEntity> orderEntity = orderRepository.findByVendorIdAndPharmacyOrderId(
					prescriptionDetails.getVendorId(), prescriptionDetails.getVendorPrescriptionRefrenceId());
			if (orderEntity.isPresent()) {
				OrderRequest orderRequest = orderMapper.toOrderRequest(orderEntity.get());
				details.setOrderRequest(orderRequest);
				details.setOrderTimeMills(orderRequest.getOrderTimeMillis());
			}
			Optional<PatientEntity> patientEntityOpt = patientRepository.findById(prescriptionDetails.getPatientId());
			patientEntityOpt.ifPresent(
					patientEntity -> details.setPatientDetails(patientMapper.toPatientDetails(patientEntity)));
			if (StringUtils.isNotBlank(prescriptionDetails.getDoctorId())) {
				Optional<DoctorEntity> doctorEntityOpt = doctorRepository.findById(prescriptionDetails.getDoctorId());
				doctorEntityOpt.ifPresent(
						doctorEntity -> details.setDoctorDetails(doctorMapper.toDoctorDetails(doctorEntity)));
			}
			// Calls come back ordered by start time. getAudioFile returns a presigned S3 URL, or
			// triggers the upload Lambda and returns the partner's original URL when the recording
			// is not yet in S3.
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

			// Status history is loaded once and used twice: to infer each conversation's status
			// and to fill the audit list at the end.
			List<PrescriptionAuditHistoryEntity> rxAudits = prescriptionAuditRepository
					.findAllByPrescriptionId(prescriptionId);

			// Build the transcription groups and resolve their doctor names
			List<PrescriptionTranscriptionEntity> transcriptions = prescriptionTranscriptionRepository.findAllByPrescriptionIdOrderByCreateTimeMillisAsc(prescriptionId);
			// Groups are built from the CallAudit objects just added to the view. The builder also
			// writes each call's group index and transcript onto those same objects, so the call
			// list in the view shows them.
			List<TranscriptionGroup> groups = buildTranscriptionGroups(details.getCallAudits(), transcriptions, rxAudits,
					prescriptionDetails.getStatus());
			// Doctor names are looked up after grouping so each distinct doctor is fetched once.
			resolveGroupDoctorNames(groups);
			details.setTranscriptionGroups(groups);

			// Latest manually-submitted rating record (may be an empty shell), then
			// complete it with the compliance data from the transcriptions.
			List<PrescriptionCallRatingEntity> manualRatings = prescriptionCallRatingRepository.findAllByPrescriptionIdOrderByIdDesc(prescriptionId);
			// Ratings are sorted by id descending, so index 0 is the newest. With no rating yet,
			// the record holds only the prescription id, so the view always has a rating object to
			// fill.
			PrescriptionCallRating record = new PrescriptionCallRating();
			record.setPrescriptionId(prescriptionId);
			if (!manualRatings.isEmpty()) {
				BeanUtils.copyProperties(manualRatings.get(0), record);
			}
			// Runs after the copy, so the decision transcript and the parsed compliance result are
			// added on top of whatever the manual rating held.
			attachComplianceData(record, groups, transcriptions);
			details.setCallRating(record);

			// Each history row is copied into the view as is, in repository order.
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
     * Formats call times as dd-MMM-yyyy HH:mm in the Asia/Kolkata zone, whatever the server's
     * default zone is.
     */
    private static final DateTimeFormatter TRANSCRIPT_CALL_TIME =
            DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm").withZone(ZoneId.of("Asia/Kolkata"));

    /**
     * Thirty minutes in milliseconds (30 × 60 × 1000 = 1800000), the same gap isSameConversation
     * uses as a literal.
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
            // Headers appear only when there are two or more transcriptions. A single
            // transcription is returned without any header.
            if (transcriptions.size() > 1) {
                // A blank line separates sections, with none before the first.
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
            // A placeholder keeps the numbering readable when a call has no transcript text.
            combined.append(StringUtils.isNotBlank(transcription.getTranscript()) ? transcription.getTranscript()
                    : "(no transcription available for this call)");
        }
        // Trim removes only surrounding whitespace. With two entries the result starts with the
        // "--- Call 1 of 2" header line.
        return combined.toString().trim();
    }

    /** The latest transcription that carries a compliance result, else the last one. */
    static PrescriptionTranscriptionEntity resolveComplianceTarget(
            final List<PrescriptionTranscriptionEntity> transcriptions) {
        // Walks from newest to oldest, so the latest entry with compliance wins. The fallback
        // reads the last element, so the list must not be empty; an empty list throws
        // IndexOutOfBoundsException.
        for (int i = transcriptions.size() - 1; i >= 0; i--) {
            if (StringUtils.isNotBlank(transcriptions.get(i).getCompliance())) {
                return transcriptions.get(i);
            }
        }
        return transcriptions.get(transcriptions.size() - 1);
    }

	/**
	 * Fills the rating's transcript and compliance from the transcription data. The transcript is
	 * the decision group's merged text, else all transcriptions combined. Compliance is parsed
	 * from the JSON stored on the decision transcription; a parse failure is logged and leaves
	 * compliance unset.
	 */
	private void attachComplianceData(final PrescriptionCallRating prescriptionCallRating,
			final List<TranscriptionGroup> transcriptionGroups,
			final List<PrescriptionTranscriptionEntity> transcriptions) {
		// buildTranscriptionGroups flags one group as the decision group, so at most one
		// transcript is copied here.
		for (final TranscriptionGroup group : transcriptionGroups) {
			if (group.isDecision() && !StringUtils.isBlank(group.getTranscript())) {
				prescriptionCallRating.setTranscript(group.getTranscript());
			}
		}
		// Combining every transcription is the fallback used only when neither the decision group
		// nor the copied manual rating supplied a transcript.
		if (StringUtils.isBlank(prescriptionCallRating.getTranscript()) && !CollectionUtils.isEmpty(transcriptions)) {
			prescriptionCallRating.setTranscript(combineTranscripts(transcriptions));
		}
		// A decision transcription without compliance JSON leaves compliance untouched. The return
		// only leaves the lambda.
		resolveDecisionTranscript(transcriptionGroups, transcriptions).ifPresent(transcription -> {
			if (StringUtils.isBlank(transcription.getCompliance())) {
				return;
			}
			// The stored JSON is written by saveComplianceDataToDb from the same ComplianceResult
			// type, so the round trip keeps its shape.
			try {
				final PrescriptionCallRating.ComplianceResult compliance = objectMapper
						.readValue(transcription.getCompliance(), PrescriptionCallRating.ComplianceResult.class);
				prescriptionCallRating.setCompliance(compliance);
			} catch (final Exception e) {
				log.warn("Failed to parse compliance data for rx: {}", transcription.getPrescriptionId(), e);
			}
		});
	}

	/**
	 * Groups the calls of a prescription into conversations, in order of call time:
	 * consecutive calls from the same doctor within 30 minutes of each other form one
	 * group. Each group gets its calls' transcripts merged (with a header per call when
	 * it has more than one call), a status inferred from the audit history, and exactly
	 * one group is marked as the decision group.
	 */
	 List<TranscriptionGroup> buildTranscriptionGroups(final List<CallAudit> calls,
			final List<PrescriptionTranscriptionEntity> transcriptions,
			final List<PrescriptionAuditHistoryEntity> rxAuditEntries, final String prescriptionStatus) {

		final List<TranscriptionGroup> transcriptionGroups = new ArrayList<>();
		// No calls means no groups, even if transcriptions exist. Callers then fall back to the
		// flat transcription list.
		if (CollectionUtils.isEmpty(calls)) {
			return transcriptionGroups;
		}
		// Transcriptions are matched to calls by call audit id. With duplicates, the later one in
		// the list is used.
		final Map<String, PrescriptionTranscriptionEntity> transcriptsByCallAuditId = transcriptsByAuditId(
				transcriptions);

		// The input is copied before sorting, so the caller's list keeps its order. Calls without
		// a start time sort last.
		final List<CallAudit> sortedCalls = new ArrayList<>(calls);
		sortedCalls.sort(Comparator.comparing(CallAudit::getInitTimeMillis, Comparator.nullsLast(Comparator.naturalOrder())));

		// A new conversation starts whenever the doctor changes, a call time is missing or the gap is too long.
		final List<List<CallAudit>> conversations = new ArrayList<>();
		// Example: doctor A at 10:00 and 10:20, A again at 11:00, then B at 11:05 give three
		// groups, [10:00, 10:20], [11:00] and [11:05]. The 40-minute gap splits the first two and
		// the doctor change splits the last.
		List<CallAudit> current = new ArrayList<>();
		CallAudit previous = null;
		for (final CallAudit call : sortedCalls) {
			if (previous != null && !isSameConversation(previous, call)) {
				conversations.add(current);
				current = new ArrayList<>();
			}
			current.add(call);
			previous = call;
		}
		// The conversation still open after the loop is added. Since calls is non-empty, there is
		// at least one group.
		conversations.add(current);

		for (int index = 0; index < conversations.size(); index++) {
			final List<CallAudit> conversationCalls = conversations.get(index);
			final TranscriptionGroup group = new TranscriptionGroup();
			// The group index equals the group's position in the list and is also stored on each
			// of its calls.
			group.setGroupIndex(index);
			group.setDoctorId(conversationCalls.get(0).getDoctorId());
			group.setCallCount(conversationCalls.size());
			group.setFirstCallTimeMillis(conversationCalls.get(0).getInitTimeMillis());
			group.setLastCallTimeMillis(conversationCalls.get(conversationCalls.size() - 1).getInitTimeMillis());

			final StringBuilder merged = new StringBuilder();
			int transcribedCalls = 0;
			for (int i = 0; i < conversationCalls.size(); i++) {
				final CallAudit call = conversationCalls.get(i);
				group.getCallAuditIds().add(call.getId());
				// This changes the caller's CallAudit objects, because sortedCalls holds the same
				// instances.
				call.setTranscriptionGroup(index);
				final PrescriptionTranscriptionEntity transcription = transcriptsByCallAuditId.get(call.getId());
				final String callTranscript = transcription == null ? null : transcription.getTranscript();
				if (!StringUtils.isBlank(callTranscript)) {
					call.setTranscript(callTranscript);
					transcribedCalls++;
				}
				// Per-call headers only for multi-call groups, so a single call's transcript reads
				// as is.
				if (conversationCalls.size() > 1) {
					if (merged.length() > 0) {
						merged.append("\n\n");
					}
					merged.append(callHeader(i + 1, conversationCalls.size(), call)).append("\n");
				}
				merged.append(StringUtils.isBlank(callTranscript) ? "(no transcription available for this call)"
						: callTranscript);
			}
			group.setTranscribedCallCount(transcribedCalls);
			// A group in which no call was transcribed gets a null transcript rather than
			// placeholder text. The third decision rule below relies on that.
			group.setTranscript(transcribedCalls > 0 ? merged.toString() : null);
			// Status inferred from the history: the earliest action by this doctor at or after the
			// group's first call.
			group.setStatus(resolveGroupStatus(group, rxAuditEntries));
			transcriptionGroups.add(group);
		}

		// The decision group: the last one with an approved or rejected status, else the
		// last group if it has no status and the prescription has a decision status, else
		// the last group with a transcript, else the last group.
		TranscriptionGroup decision = null;
		// Keeps overwriting, so the latest group with an Approved or Rejected status wins.
		for (final TranscriptionGroup group : transcriptionGroups) {
			if (isDecisionStatus(group.getStatus())) {
				decision = group;
			}
		}
		// Only the latest group can take on the prescription's own Approved or Rejected status,
		// and only when its history shows no action of its own.
		if (decision == null) {
			final TranscriptionGroup latest = transcriptionGroups.get(transcriptionGroups.size() - 1);
			if (latest.getStatus() == null && isDecisionStatus(prescriptionStatus)) {
				latest.setStatus(prescriptionStatus);
				decision = latest;
			}
		}
		// Third rule: the latest group that has any transcript.
		if (decision == null) {
			for (final TranscriptionGroup group : transcriptionGroups) {
				if (group.getTranscript() != null) {
					decision = group;
				}
			}
		}
		if (decision == null) {
			decision = transcriptionGroups.get(transcriptionGroups.size() - 1);
		}
		// One group is flagged. attachComplianceData and resolveDecisionTranscript depend on that.
		decision.setDecision(true);
		return transcriptionGroups;
	}

	/**
	 * Same doctor and within 30 minutes of the previous call: the call continues the
	 * conversation in progress; anything else starts a new one.
	 */
	private static boolean isSameConversation(final CallAudit previous, final CallAudit call) {
		if (!Objects.equals(previous.getDoctorId(), call.getDoctorId())) {
			return false;
		}
		// A missing start time on either call always starts a new conversation.
		if (previous.getInitTimeMillis() == null || call.getInitTimeMillis() == null) {
			return false;
		}
		// 1800000 ms is 30 minutes. A gap of exactly 30 minutes still continues the conversation;
		// 30 minutes and one millisecond starts a new one.
		return call.getInitTimeMillis() - previous.getInitTimeMillis() <= 1800000L;
	}

	/**
	 * Case-insensitive match on Approved or Rejected. Null or any other status is not a decision.
	 */
	private static boolean isDecisionStatus(final String status) {
		return "Approved".equalsIgnoreCase(status) || "Rejected".equalsIgnoreCase(status);
	}

	/**
	 * Infers a conversation's status from the prescription history: the earliest
	 * audit with a status by that doctor at or after the conversation's first call.
	 * Null when the history holds no such action.
	 */
	private static String resolveGroupStatus(final TranscriptionGroup group,
			final List<PrescriptionAuditHistoryEntity> rxAuditEntries) {
		// No history, or a group without a doctor, gives no inferred status.
		if (CollectionUtils.isEmpty(rxAuditEntries) || group.getDoctorId() == null) {
			return null;
		}
		// A group without a first call time matches any action from the epoch onward.
		final long conversationStart = group.getFirstCallTimeMillis() == null ? 0 : group.getFirstCallTimeMillis();
		PrescriptionAuditHistoryEntity match = null;
		long matchTime = Long.MAX_VALUE;
		for (final PrescriptionAuditHistoryEntity audit : rxAuditEntries) {
			// Actions by other doctors, or history rows without a status, are ignored.
			if (!group.getDoctorId().equals(audit.getDoctorId()) || StringUtils.isBlank(audit.getStatus())) {
				continue;
			}
			// The approval time is preferred over the update time as the moment the action
			// happened.
			final Long actionTime = audit.getApprovedTimeMillis() != null ? audit.getApprovedTimeMillis()
					: audit.getUpdatedTimeMillis();
			// Keeps the earliest qualifying action. Example: for a conversation starting at 10:00,
			// rows at 10:05 (Hold) and 10:40 (Approved) by the same doctor give Hold.
			if (actionTime != null && actionTime >= conversationStart && actionTime < matchTime) {
				matchTime = actionTime;
				match = audit;
			}
		}
		return match == null ? null : match.getStatus();
	}

	/**
	 * Banner placed above each call's dictation in a conversation's transcript: its
	 * position in the conversation, when it happened, its duration and status.
	 */
	private static String callHeader(final int index, final int total, final CallAudit call) {
		// Example: the second of three calls, 45 s long, with status completed, gives "----- Call
		// 2 of 3 | <time> | 45 s | completed -----". Missing time, duration or status parts are
		// left out.
		final StringBuilder header = new StringBuilder("----- Call ").append(index).append(" of ").append(total);
		if (call.getInitTimeMillis() != null) {
			header.append(" | ").append(TRANSCRIPT_CALL_TIME.format(Instant.ofEpochMilli(call.getInitTimeMillis())));
		}
		if (call.getDuration() != null) {
			header.append(" | ").append(call.getDuration()).append(" s");
		}
		if (StringUtils.isNotBlank(call.getStatus())) {
			header.append(" | ").append(call.getStatus());
		}
		return header.append(" -----").toString();
	}

	/**
	 * Indexes transcriptions by call audit id. A null list gives an empty map and entries without
	 * an audit id are skipped. With duplicate ids the later entry replaces the earlier, so with
	 * create-time order the newest wins.
	 */
	private static Map<String, PrescriptionTranscriptionEntity> transcriptsByAuditId(
			final List<PrescriptionTranscriptionEntity> transcriptions) {
		final Map<String, PrescriptionTranscriptionEntity> transcriptsByCallAuditId = new HashMap<>();
		if (transcriptions != null) {
			for (final PrescriptionTranscriptionEntity transcription : transcriptions) {
				if (transcription.getAuditId() != null) {
					transcriptsByCallAuditId.put(transcription.getAuditId(), transcription);
				}
			}
		}
		return transcriptsByCallAuditId;
	}

	/**
	 * Sets each group's doctor name, fetching each distinct doctor once through a local map.
	 * Lookup errors and unknown doctors are stored as null, so those groups show no name instead
	 * of failing the whole view.
	 */
	private void resolveGroupDoctorNames(final List<TranscriptionGroup> transcriptionGroups) {
		final Map<String, String> doctorNames = new HashMap<>();
		for (final TranscriptionGroup group : transcriptionGroups) {
			final String doctorId = group.getDoctorId();
			if (StringUtils.isBlank(doctorId)) {
				continue;
			}
			if (!doctorNames.containsKey(doctorId)) {
				String name = null;
				try {
					final Optional<DoctorEntity> doctor = doctorRepository.findById(doctorId);
					if (doctor.isPresent()) {
						name = doctorMapper.toDoctorDetails(doctor.get()).getFullName();
					}
				} catch (final Exception e) {
					log.warn("Could not resolve doctor name for {}", doctorId, e);
				}
				doctorNames.put(doctorId, name);
			}
			group.setDoctorName(doctorNames.get(doctorId));
		}
	}

	/**
	 * Chooses the transcription whose compliance is read or written: the newest transcribed call
	 * of the decision group, scanning its calls from last to first. When that group has no
	 * transcribed call, resolveComplianceTarget picks from the whole list. An empty list gives an
	 * empty Optional.
	 */
	private Optional<PrescriptionTranscriptionEntity> resolveDecisionTranscript(
			final List<TranscriptionGroup> transcriptionGroups,
			final List<PrescriptionTranscriptionEntity> transcriptions) {
		if (CollectionUtils.isEmpty(transcriptions)) {
			return Optional.empty();
		}
		final Map<String, PrescriptionTranscriptionEntity> transcriptsByCallAuditId = transcriptsByAuditId(transcriptions);
		for (final TranscriptionGroup group : transcriptionGroups) {
			if (!group.isDecision()) {
				continue;
			}
			for (int index = group.getCallAuditIds().size() - 1; index >= 0; index--) {
				final PrescriptionTranscriptionEntity transcription = transcriptsByCallAuditId
						.get(group.getCallAuditIds().get(index));
				if (transcription != null && !StringUtils.isBlank(transcription.getTranscript())) {
					return Optional.of(transcription);
				}
			}
		}
		// Reached when no group is flagged or the decision group has no transcript text. The list
		// is non-empty here, as resolveComplianceTarget needs.
		return Optional.of(resolveComplianceTarget(transcriptions));
	}

	/**
	 * Rebuilds the decision transcription from storage the same way getPrescriptionAuditDetails
	 * does. Saving compliance then targets the transcription the audit view reads it from.
	 */
	private Optional<PrescriptionTranscriptionEntity> loadDecisionTranscript(final String prescriptionId) {
		final List<PrescriptionTranscriptionEntity> transcriptions = prescriptionTranscriptionRepository
				.findAllByPrescriptionIdOrderByCreateTimeMillisAsc(prescriptionId);
		if (CollectionUtils.isEmpty(transcriptions)) {
			return Optional.empty();
		}
		// Rebuild the transcription groups to find the decision group's transcript.
		final List<CallAudit> calls = new ArrayList<>();
		for (final CallAuditEntity entity : callAuditRepository
				.findAllByPrescriptionIdOrderByInitTimeMillisAsc(prescriptionId)) {
			final CallAudit call = new CallAudit();
			BeanUtils.copyProperties(entity, call);
			calls.add(call);
		}
		// A missing prescription gives a null status, so no group can take on a decision status
		// from it.
		final String prescriptionStatus = prescriptionRepository.findById(prescriptionId)
				.map(com.cyralor.onerx.service.entity.PrescriptionEntity::getStatus).orElse(null);
		final List<TranscriptionGroup> groups = buildTranscriptionGroups(calls, transcriptions,
				prescriptionAuditRepository.findAllByPrescriptionId(prescriptionId), prescriptionStatus);
		return resolveDecisionTranscript(groups, transcriptions);
	}

	/**
	 * Stores a submitted compliance result as JSON on the decision transcription, with its score
	 * totals and percentage in their own columns. A null result, or a prescription without
	 * transcriptions, writes nothing. Failures become RuntimeException, so the enclosing
	 * updateCallRating transaction rolls back.
	 */
	private void saveComplianceDataToDb(final String prescriptionId,
			PrescriptionCallRating.ComplianceResult complianceResult) {
		if (complianceResult == null) {
			return;
		}
		loadDecisionTranscript(prescriptionId).ifPresent(prxTranscription -> {
			try {
				prxTranscription.setCompliance(objectMapper.writeValueAsString(complianceResult));
				if (complianceResult.getComplianceScore() != null) {
					prxTranscription.setComplianceTotalDone(complianceResult.getComplianceScore().getTotalDone());
					prxTranscription
							.setComplianceTotalApplicable(complianceResult.getComplianceScore().getTotalApplicable());
					// The percentage is cut to its integer part: 87.6 is stored as 87.
					prxTranscription.setComplianceScorePct(
							BigDecimal.valueOf(complianceResult.getComplianceScore().getPercentage().intValue()));
				}
				prescriptionTranscriptionRepository.save(prxTranscription);
			} catch (Exception e) {
				throw new RuntimeException("Failed to save transcription compliance data", e);
			}
		});
	}

	/**
	 * Pages through a patient's prescriptions for a doctor. Paging and sort order are validated
	 * first and bad input throws. Query failures are caught and returned as an error message in
	 * the response instead of an exception.
	 */
	public DataTableResponse<List<PrescriptionDetails>> getPreviousPrescriptionsForPatientAndDoctorId(
			final String patientId, final String doctorId, final DataTableSearchRequest dataTableRequest)
			throws UserInputException, SystemException {

		final PageFilter pageFilter = new PageFilter(dataTableRequest.getOffset(), dataTableRequest.getLimit(),
				dataTableRequest.getSortBy(), dataTableRequest.getOrderBy());
		validatePageFilter(pageFilter);
		validateOrderBy(dataTableRequest.getOrderBy());

		final DataTableResponse<List<PrescriptionDetails>> dataTableResponse = new DataTableResponse<>();
		final List<PrescriptionDetails> prescriptionDetailsList = new ArrayList<>();

		try {
			final Page<PrescriptionEntity> resultPage = prescriptionRepository
					.fetchPaginatedGroupedPrescriptionByPatientId(patientId, doctorId,
							new OffsetBasedPageRequest(pageFilter));

			for (final PrescriptionEntity prescriptionEntity : resultPage) {
				prescriptionDetailsList.add(prescriptionMapper.toPrescriptionDetails(prescriptionEntity));
			}

			dataTableResponse.setData(prescriptionDetailsList);
			// Both totals are the page's total element count, since no extra filter narrows the
			// result.
			dataTableResponse.setRecordsTotal(resultPage.getTotalElements());
			dataTableResponse.setRecordsFiltered(resultPage.getTotalElements());
		} catch (Exception e) {
			log.error("Failed to get Patient Prescription Details list", e);
			dataTableResponse.setError("Failed to load Patient Prescription Details list");
		}
		return dataTableResponse;
	}

	/**
	 * Returns null, not an exception, when either id is blank or nothing active is found.
	 * loadCommonContexts relies on that.
	 */
	public PrescriptionDetails checkAndGetLastPrescriptionForAppointment(final String patientId,
			final String appointmentId) {
		if (StringUtils.isNotBlank(patientId) && StringUtils.isNotBlank(appointmentId)) {
			final Optional<PrescriptionEntity> prescription = prescriptionRepository
					.getLastActivePrescriptionForPatientAppointment(patientId, appointmentId);
			if (prescription.isPresent()) {
				return prescriptionMapper.toPrescriptionDetails(prescription.get());
			}
		}
		return null;
	}

	/**
	 * Returns the first valid prescription for the appointment in repository order. Blank ids or
	 * no valid prescription throw UserInputException.
	 */
	public PrescriptionDetails getPrescriptionsForPatientAndAppointmentId(final String patientId,
			final String appointmentId) throws UserInputException {
		if (StringUtils.isNotBlank(patientId) && StringUtils.isNotBlank(appointmentId)) {
			final Iterable<PrescriptionEntity> prescriptionEntities = prescriptionRepository
					.findAllByPatientIdAndAppointmentId(patientId, appointmentId);
			for (final PrescriptionEntity prescriptionEntity : prescriptionEntities) {
				if (prescriptionEntity.getIsValid()) {
					return prescriptionMapper.toPrescriptionDetails(prescriptionEntity);
				}
			}
			throw new UserInputException("No active prescription present");
		} else {
			throw new UserInputException("Patient Id or AppointmentId not Present");
		}
	}

	/**
	 * The latest active prescription of the patient, narrowed by doctorId as the repository query
	 * defines. A blank patient id or no match throws.
	 */
	public PrescriptionDetails getLastPrescriptionsForPatientAndDoctorId(final String patientId, final String doctorId)
			throws UserInputException {
		if (StringUtils.isNotBlank(patientId)) {
			final Optional<PrescriptionEntity> prescription = prescriptionRepository
					.getLastActivePrescriptionForPatient(patientId, doctorId);
			if (prescription.isPresent()) {
				return prescriptionMapper.toPrescriptionDetails(prescription.get());
			} else {
				throw new UserInputException("No active prescription present");
			}
		} else {
			throw new UserInputException("Patient Id or AppointmentId not Present");
		}
	}

	/**
	 * Writes the request to the database. Without an id, a new entity is inserted with a random
	 * UUID, the given vendor and the valid flag, and marked assigned when a synchronous vendor
	 * already has a doctor. With an id, the stored entity is updated only if it is not already
	 * Approved. Either way the stored state is returned, so repeating an approval returns the
	 * first approval unchanged.
	 */
	private PrescriptionDetails createPrescriptionInRds(final CreatePrescriptionRequest prescriptionRequest,
			final String vendorId) throws UserInputException, ForbiddenAccessException {
		final VendorDetails vendorDetails = onerxCacheManager.getVendor(vendorId);
		PrescriptionEntity prescriptionEntity = null;
		if (StringUtils.isBlank(prescriptionRequest.getId())) {
			prescriptionEntity = prescriptionMapper.toPrescriptionEntity(prescriptionRequest, vendorDetails);
			final String prescriptionId = UUID.randomUUID().toString();
			prescriptionEntity.setId(prescriptionId);
			prescriptionEntity.setVendorId(vendorId);
			prescriptionEntity.setIsValid(true);
			if (vendorDetails.isUseAsyncDoctorAssignemnt() == false && prescriptionEntity.getDoctorId() != null) {
				prescriptionEntity.setAssigned(true);
			}
			prescriptionRepository.save(prescriptionEntity);
		} else {
			prescriptionEntity = prescriptionRepository.findById(prescriptionRequest.getId()).orElse(null);
			if (prescriptionEntity == null) {
				throw new ResourceNotFoundException("Prescription not found.");
			}
			// For one vendor id only, approving with fewer medicines than stored, or with none, is
			// refused, so an outdated page cannot drop ordered medicines.
			if ("platinumrx".equals(vendorId)) {
				if ((CollectionUtils.isNotEmpty(prescriptionEntity.getMedicines())
						&& CollectionUtils.isNotEmpty(prescriptionRequest.getMedicines())
						&& prescriptionEntity.getMedicines().size() > prescriptionRequest.getMedicines().size())
						|| (CollectionUtils.isNotEmpty(prescriptionEntity.getMedicines())
								&& CollectionUtils.isEmpty(prescriptionRequest.getMedicines()))) {
					throw new UserInputException(
							"Medicine list mismatch between ordered and approved found. REFRESH the PAGE and RETRY!!! Or Please check with Admin immedeatly");
				}
			}
			// canceled at origin ignore
			if ("Canceled".equals(prescriptionEntity.getStatus())) {
				// The doctor is freed before the exception so they are not left blocked on an
				// order that was cancelled at the source.
				assignmentComponent.releaseDoctor(prescriptionEntity.getDoctorId(), vendorId,
						prescriptionEntity.getId(), prescriptionEntity.getVendorPrescriptionRefrenceId());
				throw new UserInputException("Prescription already cancelled at origin. Please ignore.");
			}
			// approve can only be done once.
			if (!"Approved".equals(prescriptionEntity.getStatus())) {
				// Any non-Approved stored status is overwritten by the request's status, including
				// Draft or Hold sent back.
				prescriptionEntity.setStatus(prescriptionRequest.getStatus());
				// An existing doctor is kept. The request's doctor only fills an empty slot.
				if (prescriptionEntity.getDoctorId() == null) {
					prescriptionEntity.setDoctorId(prescriptionRequest.getDoctorId());
				}
				// On approval the doctor is unassigned, the approval time is stamped and any
				// earlier hold or rejection reason is cleared.
				if ("Approved".equals(prescriptionEntity.getStatus())) {
					prescriptionEntity.setAssigned(false);
					prescriptionEntity.setApprovedTimeMillis(System.currentTimeMillis());
					prescriptionEntity.setHoldOrRejectionReason(null);
				}
				// Creator and updater are set to the prescription's doctor before the mapper
				// merges the request into the entity.
				prescriptionRequest.setCreateBy(prescriptionEntity.getDoctorId());
				prescriptionRequest.setUpdateBy(prescriptionEntity.getDoctorId());
				// Vendors that do not allow rejection get every medicine forced back to not
				// rejected, with the reason cleared.
				if (BooleanUtils.isFalse(vendorDetails.isAllowRejection())) {
					for (final PrescriptionMedicineDetails medicineDetails : prescriptionRequest.getMedicines()) {
						medicineDetails.setRejected(false);
						medicineDetails.setRejectionReason(null);
					}
				}
				// The mapper copies the request's fields, medicines included, onto the managed
				// entity before the finishing time is stamped and it is saved.
				prescriptionMapper.updatePrx(prescriptionRequest, prescriptionEntity);
				prescriptionEntity.setFinishingTimeMillis(System.currentTimeMillis());
				prescriptionRepository.save(prescriptionEntity);
			}
		}
		return prescriptionMapper.toPrescriptionDetails(prescriptionEntity);
	}

	/**
	 * Loads the patient or throws UserInputException naming the id.
	 */
	private PatientEntity getPatientEntity(final String patientId) throws UserInputException {
		final PatientEntity patientEntity = patientRepository.findById(patientId).orElse(null);
		if (patientEntity == null) {
			throw new UserInputException("Patient with Id " + patientId + " not Present");
		}
		return patientEntity;
	}

	/**
	 * Refuses a request that prescribes any non-rejected medicine for more days than the vendor
	 * allows. For an existing prescription, the stored vendor's limit is used instead of the
	 * session vendor's. A null request, or one without medicines, passes.
	 */
	public void validateRxWritingDays(CreatePrescriptionRequest prescriptionRequest, String sessionVendorId)
			throws UserInputException {
		if (prescriptionRequest == null || CollectionUtils.isEmpty(prescriptionRequest.getMedicines())) {
			return;
		}

		String vendorIdToUse = sessionVendorId;
		// The owning vendor is found through the stored prescription only when the request names
		// one that exists.
		if (StringUtils.isNotBlank(prescriptionRequest.getId())) {
			PrescriptionEntity existingPrescription = prescriptionRepository.findById(prescriptionRequest.getId())
					.orElse(null);
			if (existingPrescription != null && StringUtils.isNotBlank(existingPrescription.getVendorId())) {
				vendorIdToUse = existingPrescription.getVendorId();
			}
		}

		int maxDaysAllowed = commonUtilityComponent.getMaxDaysRxWritingAllowed(vendorIdToUse);

		for (PrescriptionMedicineDetails medicine : prescriptionRequest.getMedicines()) {
			if (medicine == null || BooleanUtils.isTrue(medicine.getRejected())) {
				continue;
			}
			// Example: with a limit of 30, a medicine with 45 days throws and one with 30 passes.
			// Null days and rejected medicines are not checked.
			if (medicine.getDays() != null && medicine.getDays() > maxDaysAllowed) {
				throw new UserInputException("Medicine " + StringUtils.defaultIfBlank(medicine.getMedicineName(), "")
						+ " cannot be prescribed for more than " + maxDaysAllowed + " days.");
			}
		}
	}
	
	
	/**
	 * Checks the medicine and procedure rules and order-id uniqueness, then copies any basic
	 * details from the request onto the stored patient and saves it. Pre-order types may come
	 * without medicines. Other types need medicines unless a sub-type is set, and with a sub-type
	 * they need procedures.
	 */
	private void validatePrescriptionData(final CreatePrescriptionRequest prescriptionRequest, final String vendorId,
			final PatientEntity patientEntity) throws UserInputException, ForbiddenAccessException {
		if ("PRE_ORDER".equals(prescriptionRequest.getType()) || "PRE_ORDER_VC".equals(prescriptionRequest.getType())) {
			// Pre-order requests that do carry medicines are only warned about, not refused.
			if (CollectionUtils.isNotEmpty(prescriptionRequest.getMedicines())) {
				log.warn("The medicine list should be empty for the pre-order consultation.");
			}
		} else if (CollectionUtils.isEmpty(prescriptionRequest.getMedicines())
				&& StringUtils.isBlank(prescriptionRequest.getSubType())) {
			throw new UserInputException("Please add atleast one medicine for the prescription");
		} else if (StringUtils.isNotBlank(prescriptionRequest.getSubType())
				&& CollectionUtils.isEmpty(prescriptionRequest.getProcedures())) {
			throw new UserInputException("Please add atleast one procedure for the prescription");
		}
		// Runs before the patient is changed, so a duplicate order id leaves the patient record
		// untouched.
		validateDuplicateOrderId(prescriptionRequest, vendorId, prescriptionRequest.getStatus());
		if (prescriptionRequest.getPatientBasicDetails() != null) {
			// A date of birth wins over age. With only an age, the birth time is derived from the
			// years and the months default to 0.
			if (prescriptionRequest.getPatientBasicDetails().getDob() != null) {
				Long dobMillis = OneRxUtil.stringDateToTime(prescriptionRequest.getPatientBasicDetails().getDob(),
						"dd-MMM-yyyy");
				patientEntity.setDobMillis(dobMillis);
			} else if (prescriptionRequest.getPatientBasicDetails().getAge() != null) {
				patientEntity.setDobMillis(DateTimeUtility.convertAgeInYearsToMillis(
						prescriptionRequest.getPatientBasicDetails().getAge()));
				patientEntity.setAgeYear(prescriptionRequest.getPatientBasicDetails().getAge());
				int month = prescriptionRequest.getPatientBasicDetails().getMonth() == null ? 0 : prescriptionRequest.getPatientBasicDetails().getMonth();		
				patientEntity.setAgeMonth(month);
			}
			// A blank first name leaves the stored one unchanged.
			if (StringUtils.isNotBlank(prescriptionRequest.getPatientBasicDetails().getFirstName())) {
				patientEntity.setFirstName(prescriptionRequest.getPatientBasicDetails().getFirstName().trim());
			}
			// A missing last name is stored as the empty string, replacing any previous last name.
			if (prescriptionRequest.getPatientBasicDetails().getLastName() != null) {
				patientEntity.setLastName(prescriptionRequest.getPatientBasicDetails().getLastName().trim());
			} else {
				patientEntity.setLastName("");
			}
			if (StringUtils.isNotBlank(prescriptionRequest.getPatientBasicDetails().getGender())) {
				patientEntity.setGender(prescriptionRequest.getPatientBasicDetails().getGender());
			}
			if (StringUtils.isNotBlank(prescriptionRequest.getPatientBasicDetails().getAddress())) {
				patientEntity.setAddress(prescriptionRequest.getPatientBasicDetails().getAddress());
			}
			// Saved only when basic details were sent. Otherwise the patient record is left as it
			// is.
			patientRepository.save(patientEntity);
		}
	}

	/**
	 * For an existing prescription, the request's order id must equal the stored one. For a new
	 * prescription, no prescription of the same vendor may already use that order id. A new
	 * request with a blank order id skips the check.
	 */
	public void validateDuplicateOrderId(final CreatePrescriptionRequest prescriptionRequest, final String vendorId,
			final String status) throws UserInputException {
		String orderId = prescriptionRequest.getVendorPrescriptionRefrenceId();
		if (StringUtils.isNotBlank(prescriptionRequest.getId())) {
			PrescriptionEntity entity = prescriptionRepository.findById(prescriptionRequest.getId()).get();
			if (!StringUtils.equals(orderId, entity.getVendorPrescriptionRefrenceId()))
				throw new UserInputException("Prescription not found for the order id " + orderId);
		} else if (StringUtils.isNotBlank(orderId)) {
			Optional<PrescriptionEntity> prxEntity = prescriptionRepository
					.getPrescriptionByVendorIdAndVendorPrescriptionRefrenceId(vendorId, orderId);
			if (prxEntity.isPresent())
				throw new UserInputException("There is already a prescription exist with order id " + orderId);
		}
	}

	/**
	 * Stamps the request. doctorId is always replaced by the parameter, and a null parameter
	 * clears it. Creator and create time are set only for new requests, and a supplied create time
	 * is kept. Updater and update time are set on every call.
	 */
	private void sanitizePrescriptionData(final CreatePrescriptionRequest prescriptionRequest,
			final String loggedInUserOrVendorId, final String doctorId) {
		prescriptionRequest.setDoctorId(doctorId);
		if (StringUtils.isBlank(prescriptionRequest.getId())) {
			prescriptionRequest.setCreateBy(loggedInUserOrVendorId);
			if (prescriptionRequest.getCreateTimeMillis() == null) {
				prescriptionRequest.setCreateTimeMillis(System.currentTimeMillis());
			}
		}

		prescriptionRequest.setUpdateBy(loggedInUserOrVendorId);
		prescriptionRequest.setUpdatedTimeMillis(System.currentTimeMillis());
	}
	
	

	/**
	 * Checks that the caller may see the prescription, then loads it with its patient and doctor
	 * and hands them to the print component, which writes to outputStream. Each missing record
	 * throws ResourceNotFoundException.
	 */
	public ByteArrayOutputStream printPrescription(final String prescriptionId, final OutputStream outputStream, final String vendorId, final String doctorId) throws UserInputException, ForbiddenAccessException {

		// Loads the prescription once for the check; it is loaded again below for printing.
		validatePrescriptionAuth(prescriptionId, vendorId, doctorId);
		Optional<PrescriptionEntity> prescription = prescriptionRepository.findById(prescriptionId);
		if(!prescription.isPresent()) {
			throw new ResourceNotFoundException("Prescripton not found");
		}

		PrescriptionDetails prescriptionDetails = prescriptionMapper.toPrescriptionDetails(prescription.get());

		Optional<PatientEntity> patientEntity = patientRepository.findById(prescription.get().getPatientId());
		if(!patientEntity.isPresent()) {
			throw new ResourceNotFoundException("Pateint not found");
		}

		PatientDetails patientDetails = patientMapper.toPatientDetails(patientEntity.get());

		Optional<DoctorEntity> doctorEntity = doctorRepository.findById(prescription.get().getDoctorId());
		if(!doctorEntity.isPresent()) {
			throw new ResourceNotFoundException("Doctor not found");
		}

		DoctorDetails doctorDetails = doctorMapper.toDoctorDetails(doctorEntity.get());

		return prescriptionPrintComponent.printPrescription(prescriptionDetails, patientDetails, doctorDetails, outputStream);
	}

	/**
	 * Allows only the prescription's own doctor and, when a vendor id is given, only when the
	 * patient belongs to that vendor. A blank vendorId skips the vendor check.
	 */
	private void validatePrescriptionAuth(String prescriptionId, String vendorId, String doctorId) throws UserInputException, ForbiddenAccessException {

		Optional<PrescriptionEntity> prescription = prescriptionRepository.findById(prescriptionId);
		if(!prescription.isPresent()) {
			throw new UserInputException("Prescription with provided Id not found");
		}
		if(!prescription.get().getDoctorId().equals(doctorId)) {
			throw new ForbiddenAccessException("Not Authorised to view this prescription");
		}

		Optional<PatientEntity> patientEntity = patientRepository.findById(prescription.get().getPatientId());
		if(!patientEntity.isPresent()) {
			throw new UserInputException("Patient with Id " + prescription.get().getPatientId() + " not Present");
		}

		if(StringUtils.isNotBlank(vendorId) && !vendorId.equals(patientEntity.get().getVendorId())) {
			throw new ForbiddenAccessException("Prescription for patient with Id "+ prescription.get().getPatientId() + " not allowed.");
		}
	}

	/**
	 * When the prescription is linked to a chemist consultation whose chemist has pharmacy calls
	 * enabled, adds the pharmacy call details (callback number, do-not-call-patient flag) to the
	 * context. Best-effort: any lookup miss leaves the context unchanged.
	 */
	private void addPharmacyCallInfo(final Map<String, Object> result, final String prescriptionId) {
		// No prescription id means no pharmacy call details in the page.
		if (StringUtils.isBlank(prescriptionId)) {
			return;
		}
		ChemistConsultationEntity consult = chemistConsultationRepository.findByPrescriptionId(prescriptionId).orElse(null);
		if (consult == null) {
			return;
		}
		ChemistEntity chemist;
		try {
			// A chemist that cannot be loaded is treated as no pharmacy call rather than as an
			// error.
			chemist = chemistComponent.getRequired(consult.getChemistId());
		} catch (Exception e) {
			return;
		}
		if (!chemist.isPharmacyCallEnabled()) {
			return;
		}
		result.put("pharmacyCallEnabled", true);
		result.put("doNotCallPatient", BooleanUtils.isTrue(chemist.isDoNotCallPatient()));
		// The consultation's operator phone is preferred; the chemist owner's phone is the
		// fallback.
		result.put("pharmacyCallNumber", StringUtils.defaultIfBlank(consult.getOperatorPhone(),
				chemist.getOwnerPhone()));
	}

	/**
	 * Resolves the pharmacy callback number for a prescription, using the same lookup as
	 * {@link #addPharmacyCallInfo}. Returns null when no pharmacy call is available.
	 */
	private String resolvePharmacyNumber(final String prescriptionId) {
		// Same lookup and rules as addPharmacyCallInfo, so the page offers a pharmacy call exactly
		// when initiatePatientCalling can place one. Keep the two in step.
		if (StringUtils.isBlank(prescriptionId)) {
			return null;
		}
		ChemistConsultationEntity consult = chemistConsultationRepository.findByPrescriptionId(prescriptionId).orElse(null);
		if (consult == null) {
			return null;
		}
		ChemistEntity chemist;
		try {
			chemist = chemistComponent.getRequired(consult.getChemistId());
		} catch (Exception e) {
			return null;
		}
		if (!chemist.isPharmacyCallEnabled()) {
			return null;
		}
		// The operator phone on the consultation first, then the chemist owner's phone. Null when
		// both are blank.
		return StringUtils.defaultIfBlank(consult.getOperatorPhone(), chemist.getOwnerPhone());
	}

	/**
	 * Builds the model for the prescription page and print templates from a stored prescription:
	 * pharmacy call info; order data (document links, delivery date, membership, display name,
	 * per-medicine pharmacy rejection reasons); patient, doctor and appointment context; logo and
	 * icons; creation times in three formats; and the disclaimer. An unknown id throws.
	 */
	public Map<String, Object> getPrescriptionDetailsContext(final String prescriptionId)
			throws UserInputException, ForbiddenAccessException, SystemException {
		Map<String, Object> result = new HashMap<>();
		PrescriptionDetails prescriptionDetails = getPrescriptionDetails(prescriptionId);

		// Runs before the order lookup, so the pharmacy call keys are present even when the
		// prescription has no order.
		addPharmacyCallInfo(result, prescriptionId);

		String patientId = prescriptionDetails.getPatientId();
		String appointmentId = prescriptionDetails.getAppointmentId();
		Optional<OrderEntity> orderEntity = orderRepository.findByVendorIdAndPharmacyOrderId(
				prescriptionDetails.getVendorId(), prescriptionDetails.getVendorPrescriptionRefrenceId());

		OrderRequest orderRequest = null;
		if (orderEntity.isPresent()) {
			orderRequest = orderMapper.toOrderRequest(orderEntity.get());
			// Document links are shown only when the prescription flags them and an order exists.
			if (prescriptionDetails.isDocumentLinksPresent()) {
				result.put("documentLinks", orderRequest.getDocumentLinks());
				result.put("hasDocumentLinks", true);
			}
			// Inject order-specific fields for prescription template
			if (StringUtils.isNotBlank(orderRequest.getDeliveryDate())) {
				result.put("deliveryDate", orderRequest.getDeliveryDate());
			}
			if (BooleanUtils.isTrue(orderRequest.getMember())) {
				result.put("isMember", true);
			}
			if (StringUtils.isNotBlank(orderRequest.getCustomerDisplayName())) {
				result.put("customerDisplayName", orderRequest.getCustomerDisplayName());
			}
			// Delivery status is copied onto the details object before it is put in the map, so
			// templates see it.
			prescriptionDetails.setDeliveryStatus(orderEntity.get().getDeliveryStatus());

			// Build medicine pharmacy rejection mapping for prescription template
			if (CollectionUtils.isNotEmpty(orderRequest.getMedicines())) {
				// Keyed by medicine name, so two ordered lines with the same name keep the later
				// reason.
				Map<String, String> medicinePharmacyRejectionMapping = new HashMap<>();
				for (OrderedMedicine om : orderRequest.getMedicines()) {
					if (StringUtils.isNotBlank(om.getPharmacyRejectionReason())) {
						medicinePharmacyRejectionMapping.put(om.getName(), om.getPharmacyRejectionReason());
					}
				}
				result.put("medicinePharmacyRejectionMapping", medicinePharmacyRejectionMapping);
			}
		}

		result.put("prescriptionDetails", prescriptionDetails);
		// loadCommonContexts may replace prescriptionDetails in the map with the latest active
		// prescription of the appointment, so the put above holds only when there is no
		// appointment or no such prescription. The doctor id is passed again as the role argument
		// and is stored under roleName.
		loadCommonContexts(result, patientId, appointmentId, prescriptionDetails.getDoctorId(),
				prescriptionDetails.getVendorId(), prescriptionDetails.getDoctorId());

		// For approved prescriptions, show the prescription's own patient details on the view
		applyRxPatientToContext(result, prescriptionDetails);

		// Reads back the doctor loaded above. Without a doctor this is null and no signature is
		// added.
		DoctorDetails docDetails = (DoctorDetails) result.get("doctorDetails");
		loadStaticParameters(result, doctorSignatureOf(docDetails), prescriptionDetails.getVendorId());
		
		
		// The same creation time rendered three ways for the templates: date with 24-hour time,
		// date only, and 12-hour time with AM/PM.
		result.put("created_date", OneRxUtil.timeToString(prescriptionDetails.getCreateTimeMillis(), "dd-MMM-yyyy HH:mm"));
		result.put("created_date_only", OneRxUtil.timeToString(prescriptionDetails.getCreateTimeMillis(), "dd-MMM-yyyy"));
		result.put("created_time", OneRxUtil.timeToString(prescriptionDetails.getCreateTimeMillis(), "hh:mm a"));
		
		// Looked up per render, so a changed vendor disclaimer property applies to the next
		// document.
		result.put("disclaimer", getRxDisclaimerText(prescriptionDetails.getVendorId()));
		
		return result;
	}
	
	/**
	 * Picks the disclaimer HTML: the vendor property first, then the first global DISCLAIMER
	 * one-time value, then the built-in text.
	 */
	private String getRxDisclaimerText(String vendorId) {
		String vendorDisclaimer = commonUtilityComponent.getVendorStringPropertyOrDefault(vendorId, "@_@vendor.rx.disclaimer");
		if (StringUtils.isBlank(vendorDisclaimer)) {
			List<OneTime> list = onerxCacheManager.getOnetimes(OnetimeEnum.DISCLAIMER.getName()).getOnetimes();
			if(CollectionUtils.isEmpty(list)) {
				return "<li>The Prescription is issued as a result of the RMP's medical assessment based on the inputs of the patients/authorized representative/care-giver of the patient during the tele-consultation. It is valid from the date of issue until the specific period/dosage of each medicine as advised.</li><li>The patient is advised to visit in-person for thorough examination at the earliest. Please visit a RMP/Hospital for further management if your conditions do not improve.</li><li>Not valid for medico-legal purpose</li>";
			} else {
				return list.get(0).getValue();
			}
		}
		return vendorDisclaimer ;
	}
	
	/**
	 * For Approved prescriptions with recorded patients, replaces patientDetail in the context
	 * with a copy carrying the prescription's patient name, age and gender, so the printout shows
	 * what was approved rather than the current patient record. The patient with id 0 is used,
	 * else the first in the list. The PatientDetails object loaded earlier is not modified.
	 */
	private void applyRxPatientToContext(final Map<String, Object> result, final PrescriptionDetails details) {
		if (details == null || !"Approved".equalsIgnoreCase(details.getStatus())
				|| CollectionUtils.isEmpty(details.getAllPatients())) {
			return;
		}
		// Without a loaded patient there is nothing to overlay, so the context stays as it is.
		Object current = result.get("patientDetail");
		if (!(current instanceof PatientDetails)) {
			return;
		}
		PrescriptionPatient master = details.getAllPatients().stream()
				.filter(p -> Objects.equals(p.getId(), 0)).findFirst()
				.orElse(details.getAllPatients().get(0));
		PatientDetails copy = new PatientDetails();
		BeanUtils.copyProperties(current, copy);
		// A name replaces the first name and clears middle and last names, so the whole name
		// prints as recorded on the prescription.
		if (StringUtils.isNotBlank(master.getName())) {
			copy.setFirstName(master.getName().trim());
			copy.setMiddleName(null);
			copy.setLastName(null);
		}
		// An age clears the date of birth and its text, so the template shows the recorded age
		// instead.
		if (master.getAgeYear() != null) {
			copy.setDob(null);
			copy.setDobInText(null);
			copy.setAgeYear(master.getAgeYear());
		}
		if (master.getAgeMonth() != null) {
			copy.setAgeMonth(master.getAgeMonth());
		}
		if (StringUtils.isNotBlank(master.getGender())) {
			copy.setGender(master.getGender());
		}
		result.put("patientDetail", copy);
	}

	/**
	 * Variant for details that may not be saved yet, used for webhook payloads. It skips pharmacy
	 * and order data, and here created_date is the date only, while the id-based variant includes
	 * the time.
	 */
	public Map<String, Object> getPrescriptionDetailsContext(final PrescriptionDetails prescriptionDetails)
			throws UserInputException, ForbiddenAccessException, SystemException {
		Map<String, Object> result = new HashMap<>();
		String patientId = prescriptionDetails.getPatientId();
		String appointmentId = prescriptionDetails.getAppointmentId();
		String docId = prescriptionDetails.getDoctorId();
		result.put("prescriptionDetails", prescriptionDetails);
		loadCommonContexts(result, patientId, appointmentId, docId, prescriptionDetails.getVendorId(), docId);
		applyRxPatientToContext(result, prescriptionDetails);
		DoctorDetails docDetails = (DoctorDetails) result.get("doctorDetails");
		loadStaticParameters(result, doctorSignatureOf(docDetails), prescriptionDetails.getVendorId());
		
		result.put("created_date", OneRxUtil.timeToString(prescriptionDetails.getCreateTimeMillis(), "dd-MMM-yyyy"));
		result.put("created_date_only", OneRxUtil.timeToString(prescriptionDetails.getCreateTimeMillis(), "dd-MMM-yyyy"));
		result.put("created_time", OneRxUtil.timeToString(prescriptionDetails.getCreateTimeMillis(), "hh:mm a"));
		
		result.put("disclaimer", getRxDisclaimerText(prescriptionDetails.getVendorId()));
		return result;
	}

    /*
     * The signature used on a prescription is the rendering doctor's
     * {@code prescriptionConfig.signature}, or null when none is configured.
     */
    private String doctorSignatureOf( final DoctorDetails docDetails ) {
        return ( docDetails != null && docDetails.getPrescriptionConfig() != null )
                ? docDetails.getPrescriptionConfig().getSignature() : null;
    }

	/*
	 * All static parameters will place here so caller doesn't need to worry about
	 * these parameters. This will be used by prescription template
	 */
	private void loadStaticParameters(final Map<String,Object> result, final String doctorSignature, final String vendorId) throws UserInputException, ForbiddenAccessException {
		// Vendor logo: the vendor's own prescription logo as a file URL, else the default logo
		// when the exclusion set is non-empty and does not contain the vendor. A blank vendor id
		// gets no logo.
		if (StringUtils.isNotBlank(vendorId)) {
			VendorDetails vendor = onerxCacheManager.getVendor(vendorId);			
			if(StringUtils.isNotBlank(vendor.getLogoPrescription())) {
				result.put("vendor_logo", fileStorageComponent.getFileUrl(vendor.getLogoPrescription(), "/vendor/"));
			} else if(!CollectionUtils.isEmpty(disAllowDefaultLogoVendors) && !disAllowDefaultLogoVendors.contains(vendorId)) {
				result.put("vendor_logo", rxDefaultLogoUrl);
			}
		}
		
		// Icons are added after the logo and share the map, so an icon key would replace a
		// same-named entry.
		Map<String, String> defaultStaticContent = getDefaultStaticParmeters();
		if(MapUtils.isNotEmpty(defaultStaticContent)) {
			result.putAll(defaultStaticContent);
		}
		// The signature key is added only when present, so templates can test for its absence.
		if (StringUtils.isNotBlank(doctorSignature)) {
			result.put("doctorSignature", doctorSignature);
		}
	} 
	
	/**
	 * Fills the shared icon map on the first call and returns the same map afterwards. Callers
	 * copy it with putAll and must not modify it.
	 */
	private Map<String,String> getDefaultStaticParmeters(){
		if(MapUtils.isNotEmpty(DEFAULT_RX_STATIC_CONTENT)) {
			return DEFAULT_RX_STATIC_CONTENT;
		}
		
		DEFAULT_RX_STATIC_CONTENT.put("rx_icon", fileStorageComponent.getFileUrl("rx_icon.png", "/static/icons/"));
		DEFAULT_RX_STATIC_CONTENT.put("verified_icon", fileStorageComponent.getFileUrl("verified.png", "/static/icons/"));
		DEFAULT_RX_STATIC_CONTENT.put("patient_icon", fileStorageComponent.getFileUrl("patient.png", "/static/icons/"));
		DEFAULT_RX_STATIC_CONTENT.put("vital_icon", fileStorageComponent.getFileUrl("vital.png", "/static/icons/"));
		DEFAULT_RX_STATIC_CONTENT.put("calender_icon", fileStorageComponent.getFileUrl("calendar.png", "/static/icons/"));
		DEFAULT_RX_STATIC_CONTENT.put("medicine_icon", fileStorageComponent.getFileUrl("medicine_rx.png", "/static/icons/"));
		DEFAULT_RX_STATIC_CONTENT.put("myrx_icon", fileStorageComponent.getFileUrl("myrx_logo.png", "/static/icons/"));
		
		return DEFAULT_RX_STATIC_CONTENT;
	}

  /**
   * Fills the shared template model: patient (with family group and preventive care), doctor,
   * appointment and family appointments, vendor, print template name, full-fledged consultation
   * flag, one-time pick lists, the vendor's hold and reject reason lists, validation fail reasons,
   * the medicine-table default flag and SIP calling settings. A blank patient, doctor or
   * appointment id skips that section. ROOT gets no vendor object.
   */
  public void loadCommonContexts(final Map<String, Object> result, final String patientId,
      final String appointmentId,
      final String doctorId, final String vendorId, final String roleId)
      throws UserInputException, SystemException, ForbiddenAccessException {
    if (StringUtils.isNotBlank(patientId)) {
      PatientDetails patientDetails = patientComponent.getPatientDetails(patientId, vendorId);
      // Family details are added only for patients in a group, under both the details and the
      // group id.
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

    // Appointments are keyed by patient id. Collectors.toMap throws IllegalStateException if two
    // appointments share a patient.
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
      // Can replace the prescriptionDetails entry that callers put before this call.
      PrescriptionDetails prescriptionDetails =
          checkAndGetLastPrescriptionForAppointment(patientId, appointmentId);
      if (null != prescriptionDetails) {
        result.put("prescriptionDetails", prescriptionDetails);
      }
    }

    VendorDetails vendor = null;
    // ROOT has no vendor record, so vendor stays null and the vendor-dependent flags below fall
    // back to false.
    if (!("ROOT".equalsIgnoreCase(vendorId))) {
      vendor = onerxCacheManager.getVendor(vendorId);
    }
    // Print template for each vendor
    String rxPrintTemplate =
        commonUtilityComponent
            .getVendorStringPropertyOrDefault(vendorId, "@_@print.rx.template.name",
                "prescription-short");
    // Template name without its folder. resolvePrintTemplate later adds the prescription/ folder
    // when the short template is requested.
    result.put("rxPrintTemplate", rxPrintTemplate);

    // Full Fledge Consultation
    result
        .put("isFullFledgeConsultation", ffcPoolId.equalsIgnoreCase(vendorId)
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
    // Each reason list is read from the cache under vendorId plus an enum cache key and added only
    // when non-empty, so templates must cope with missing keys.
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

    // Validation fail reasons are global one-time values, not vendor-specific.
    List<OneTime> validationFailReasons = onetimeComponent
        .getOnetimes(OnetimeEnum.RX_VALIDATION_FAIL_REASON.getName());
    if (!CollectionUtils.isEmpty(validationFailReasons)) {
      result.put("validationFailReasons", validationFailReasons);
    }
    // Defaults to true when the vendor property is missing.
    boolean loadDefaultMedicineFields = commonUtilityComponent
        .getVendorBooleanPropertyOrDefault(vendorId, "@_@allow.defaults.in.medicine.table", true);
    result.put("loadDefaultMedicineFields", loadDefaultMedicineFields);
    // SIP calling needs a vendor record, so ROOT sessions never get it.
    boolean sipCallingEnabled =
        (null != vendor && commonUtilityComponent.sipCallingEnabled(vendorId, doctorId));
    result.put("sipCallingEnabled", sipCallingEnabled);
    if (null != vendor) {
      // Calling getSipCallingCallerId advances the shared caller-id rotation on every page build.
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
    // No caller id means there is no dialled-from number to report.
    if (StringUtils.isBlank(callerId)) {
      return null;
    }
    try {
      String callerIdsCsv = onerxCacheManager.getVendor(vendorId).getSipCallingCallerIds();
      // Example: configured "A, B" and caller " B " returns "B". An id that is not configured is
      // logged and gives null, so a client cannot put an arbitrary number in the webhook.
      if (StringUtils.isNotBlank(callerIdsCsv) && Arrays.stream(callerIdsCsv.split(","))
          .map(String::trim)
          .anyMatch(callerId.trim()::equals)) {
        return callerId.trim();
      }
    } catch (Exception e) {
      // Any vendor lookup error also gives null, after logging.
      log.error("Could not check the SIP caller ID for vendor {}", vendorId, e);
      return null;
    }
    log.warn("Ignoring SIP caller ID {} not configured for vendor {}", callerId, vendorId);
    return null;
  }

  /**
   * Picks a SIP caller id for the page by rotating through the vendor's configured list. It uses
   * the same counter as Voitekk click-to-call, so both draw from one rotation. A blank list, or
   * one whose entries are all blank, gives null.
   */
  private String getSipCallingCallerId(final VendorDetails vendor) {
    String callerIdsCsv = vendor.getSipCallingCallerIds();
    if (StringUtils.isBlank(callerIdsCsv)) {
      return null;
    }
    List<String> callerIds = Arrays.stream(callerIdsCsv.split(",")).map(String::trim)
        .filter(StringUtils::isNotBlank).collect(Collectors.toList());
    return getVoitekkCallerId(null, callerIds, vendor.getId());
  }

  /**
   * Delegates to the two-argument overload with the id and the template name.
   */
  public byte[] getPrescriptionInByte(final String prescriptionId, final String filename,
      final String vendorId,
      final String doctorId)
      throws UserInputException, ForbiddenAccessException, SystemException {
    return getPrescriptionInByte(prescriptionId, filename);
  }

  /**
   * Renders a stored prescription to PDF with the named template. The status check reads the
   * context's prescriptionDetails, and anything other than Approved (any case) throws before
   * rendering.
   */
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

  /**
   * Returns one JPEG per PDF page, plus the vendor's banner as the last image when one is
   * configured. Banner errors are logged and the page images are still returned.
   */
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

  /**
   * Renders each page at 300 DPI in RGB and encodes it as JPEG, in page order. An unreadable PDF
   * becomes SystemException. try-with-resources closes the document and each stream.
   */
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

  /**
   * Sends the final notifications for a closed prescription (approved, rejected or cancelled):
   * missing video LEFT events, deletion of the video room, a notice to the originating chemist,
   * then the end webhook and the order webhook as the routed vendor's configuration asks. Missing
   * webhook configuration is logged and ends the method after the chemist notice.
   */
  private void sendApprovedPrescriptionWebhook(final PrescriptionDetails prescriptionDetails)
      throws UserInputException, SystemException, ForbiddenAccessException {
    // Runs first, so vendors see the LEFT events before the final status.
    sendMissingVideoCallLeftWebhooks(prescriptionDetails);
    deleteVideoRoom(prescriptionDetails.getVideoConsultationUrl());

    // Chemist-originated prescriptions: notify the chemist.
    if (StringUtils.isNotBlank(prescriptionDetails.getPharmacyId())) {
      // The patient-facing rejection reason is preferred for the chemist, else the hold or
      // rejection reason.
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
    // The end webhook and the order webhook are independent, and a vendor may have both.
    if (StringUtils.isNotBlank(webhookConfig.getWebhookUrlForPrescriptionEnd())) {
      sendPrescriptionEndWebhook(prescriptionDetails, webhookConfig);
    }
    // With order flow on but no order endpoint, the method stops here, after the end webhook has
    // already been sent.
    if (BooleanUtils.isTrue(webhookConfig.getOrderFlowEnabled())) {
      if (StringUtils.isBlank(webhookConfig.getOrderWebhookEndpoint())) {
        log.info("Order webhook endpoint not configured for {}", vendorId);
        return;
      }
      sendPrescriptionOrderWebhook(prescriptionDetails, webhookConfig);
    }
  }

  /**
   * Sends the order-flow webhook for a closed prescription that came from an order. It uploads the
   * rendered prescription when the order has an upload URL and the prescription was approved by a
   * doctor rather than by customer validation, then posts the order payload with an event name
   * from the status. A missing order or a failure to build the context ends the method after
   * logging.
   */
  private void sendPrescriptionOrderWebhook(final PrescriptionDetails prescriptionDetails,
      final Webhook webhookConfig) {
    // The webhook vendor, possibly a chemist's vendor after routing, owns the upload settings and
    // token. The order is looked up under the prescription's own vendor.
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
    // The page count is set only for PDF uploads. HTML uploads and cases without upload send null.
    Integer pageCount = null;
    boolean fileUploadSuccess = true;
    // File upload if approved
    if (StringUtils.isNotBlank(orderRequest.getRxUploadUrl()) && "Approved"
        .equalsIgnoreCase(prescriptionDetails.getStatus()) && !"CUSTOMER_RX_APPROVED"
        .equalsIgnoreCase(prescriptionDetails.getValidationStatus())) {
      // Replaced below for HTML uploads.
      String contentType = "application/octet-stream";
      byte[] fileContent;
      // PDF only when the order asks for pdf (any case). Any other value, null included, uploads
      // rendered HTML.
      if ("pdf".equalsIgnoreCase(orderRequest.getUploadFileType())) {
        fileContent = getPrxInPdf(context, "prescription/prescription-short");
        pageCount = getNumberOfPrescriptionPages(fileContent);
      } else {
        fileContent = getPrxInHtml(context, "prescription/prescription-short")
            .getBytes(StandardCharsets.UTF_8);
        contentType = "text/html";
      }
      // For synchronous vendors a failed upload suppresses the webhook. Asynchronous uploads leave
      // fileUploadSuccess true.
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
      // Patient and doctor come from the context, so an approved prescription's own patient
      // overlay is what the vendor receives.
      PatientDetails patientDetails = (PatientDetails) context.get("patientDetail");
      DoctorDetails doctorDetails = (DoctorDetails) context.get("doctorDetails");
      OrderWebhookResponseEntity orderWebhookResponse = orderMapper
          .toOrderWebhookResponseEntity(orderRequest, prescriptionDetails,
              patientDetails, doctorDetails);
      orderWebhookResponse.setPrescriptionPages(pageCount);

      // Anything other than Canceled or Rejected (any case) is reported as APPROVED.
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

	/**
	 * Returns null when the bytes are not a readable PDF. The error is logged, not thrown.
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
	 * Sends the prescription end webhook in one of two forms: a file upload of the short
	 * prescription PDF named after the order id, or a JSON payload that embeds the case sheet and
	 * the short prescription as Base64 together with their API download links. Both forms render
	 * through getPrescriptionInByte, which requires Approved status.
	 */
	private void sendPrescriptionEndWebhook(PrescriptionDetails prescriptionDetails, Webhook webhookConfig)
			throws UserInputException, SystemException, ForbiddenAccessException {
		log.info("preparing payload of sync prescription for prescriptionId = {}", prescriptionDetails.getId());
		String vendorId = prescriptionDetails.getVendorId();
		String webhookVendorId = webhookConfig.getVendorId();
		if (webhookConfig.isFileUpload()) {
			byte[] payload = getPrescriptionInByte(prescriptionDetails.getId(), "prescription/prescription-short",
					vendorId, prescriptionDetails.getDoctorId());
			// Example: order id 123 gives the filename 123.pdf.
			String filename = prescriptionDetails.getVendorPrescriptionRefrenceId() + ".pdf";
			webhookComponent.uploadPrescriptionWebhookWithRetries(prescriptionDetails.getVendorPrescriptionRefrenceId(),
					prescriptionDetails.getId(), webhookVendorId, webhookConfig, filename, payload, null);
		} else {
			PrescriptionEndWebhook endWebhook = new PrescriptionEndWebhook();
			endWebhook.setPrescriptionDetails(prescriptionDetails);
			Prescriptions prescriptions = new Prescriptions();
			endWebhook.setPrescriptions(prescriptions);
			endWebhook.setStatus("COMPLETED");
			// Links have the form <apiBasePath>/v1/prescriptions/pdf/<id>, and the short
			// prescription adds /short.
			prescriptions.getCaseSheet()
					.setUrl(apiBasePath + "/v1/prescriptions" + "/pdf/" + prescriptionDetails.getId());
			byte[] caseSheet = getPrescriptionInByte(prescriptionDetails.getId(), "prescription/prescription-pdf",
					vendorId, prescriptionDetails.getDoctorId());
			// Base64 via java.util.Base64, then turned into a UTF-8 string for the JSON body.
			byte[] caseSheetEncoded = Base64.getEncoder().encode(caseSheet);
			prescriptions.getCaseSheet().setPdfBytes(new String(caseSheetEncoded, StandardCharsets.UTF_8));
			prescriptions.getPrescription().setUrl(
					apiBasePath + "/v1/prescriptions" + "/pdf/" + prescriptionDetails.getId() + "/short");
			byte[] presc = getPrescriptionInByte(prescriptionDetails.getId(), "prescription/prescription-short",
					vendorId, prescriptionDetails.getDoctorId());
			byte[] prescriptionEncoded = Base64.getEncoder().encode(presc);
			prescriptions.getPrescription().setPdfBytes(new String(prescriptionEncoded, StandardCharsets.UTF_8));
			// Only a Canceled status (any case) changes the event; every other status is sent as
			// APPROVED.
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

	/**
	 * Deprecated export of the session vendor's prescription search into an xlsx workbook. An
	 * empty result becomes one blank row with the title "No Prescription found.", so the sheet
	 * still has its headers. Any converter error becomes SystemException.
	 */
	@Deprecated
	public Workbook exportAsExcel(SearchPrescriptionRequest searchPrescriptionRequest)
			throws UserInputException, SystemException {

		// The vendor is forced to the session vendor, overriding whatever the request named.
		searchPrescriptionRequest.setVendorId(getVendorId());
		validateOrderBy(searchPrescriptionRequest.getOrderBy());
		DataTableResponse<List<PrescriptionSearchResponseEntity>> searchresult = sqlRepository
				.searchPrescription(searchPrescriptionRequest);
		List<PrescriptionSearchResponseEntity> masterList = searchresult.getData();
		String sheetName = "Prescriptions";
		String title = masterList.isEmpty() ? "No Prescription found." : "Prescription Status & Assignment";
		// Needs a mutable list from the search result, since a blank row is added to it.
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

	/**
	 * Validates limit, offset and sort order, then runs the SQL search with the request as given.
	 */
	public DataTableResponse<List<PrescriptionSearchResponseEntity>> search(
			SearchPrescriptionRequest searchPrescriptionRequest) throws UserInputException {
		validateLimitOffset(searchPrescriptionRequest.getLimit(), searchPrescriptionRequest.getOffset());
		validateOrderBy(searchPrescriptionRequest.getOrderBy());
		return sqlRepository.searchPrescription(searchPrescriptionRequest);
	}

	/**
	 * Applies a doctor's Hold or Rejected decision. It checks ownership, returns the current
	 * status without changes when the doctor is already unassigned, refuses closed prescriptions,
	 * and enforces the vendor's rejection rule and the minimum calls before hold. A call-me-later
	 * hold within the vendor limit parks the prescription for a callback; past the limit it
	 * becomes a cancellation. A hold can also become a cancellation at the hold threshold. Returns
	 * the resulting status.
	 */
	public String updatePrescriptionStatus(String prescriptionId,
			UpdatePrescriptionStatusRequest updatePrescriptionStatusRequest, String vendorId, String doctorId)
			throws UserInputException, SystemException, ForbiddenAccessException {

		log.info("UpdatePrescriptionStatusRequest received for {}, request = {}", prescriptionId,
				updatePrescriptionStatusRequest);
		PrescriptionEntity prescriptionEntity = prescriptionRepository.findById(prescriptionId).orElse(null);

		// An unknown prescription and one owned by another doctor both report not found.
		if (prescriptionEntity == null || !StringUtils.equals(prescriptionEntity.getDoctorId(), doctorId)) {
			throw new ResourceNotFoundException("Prescription not Present or not assigned to given doctor.");
		}

		PatientEntity patient = patientRepository.findById(prescriptionEntity.getPatientId()).orElse(null);
		if (patient == null) {
			throw new ResourceNotFoundException("Patient not found");
		}
		// A repeated submit from the browser finds the prescription already unassigned and gets
		// the current status back, with nothing changed.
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
		
		// Rules come from the prescription's vendor, not from the vendorId parameter.
		VendorDetails vendorDetails = onerxCacheManager.getVendor(prescriptionEntity.getVendorId());

		// This checks the requested status, not the stored one.
		if ("Rejected".equalsIgnoreCase(updatePrescriptionStatusRequest.getStatus()) && !vendorDetails.isAllowRejection())
			throw new UserInputException(
					"Rejection not allowed for " + prescriptionEntity.getVendorId() + ". To allow get in touch with admin.");

		// Only Hold and Rejected (any case) are accepted here. Canceled can only arise from the
		// internal rules below.
		if (!("Rejected".equalsIgnoreCase(updatePrescriptionStatusRequest.getStatus())
				|| "Hold".equalsIgnoreCase(updatePrescriptionStatusRequest.getStatus())))
			throw new UserInputException("Invalid status. Supported status are Hold and Rejected");

		// By operator precedence the minimum-call rule applies to a Hold whose reason is not
		// "Patient requested to call later", or to any request whose reason is "Invalid /
		// Incorrect Contact Number". Example: threshold 3 with one call made fails; three calls
		// pass.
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

		// The counter is raised before the limit check. Example: with limit 2, the first and
		// second call-later requests park the prescription and the third cancels the order.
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
			// The status becomes Canceled, so both Hold branches below are skipped and the final
			// branch releases the doctor and sends the closing webhooks.
			updatePrescriptionStatusRequest.setStatus("Canceled");
			updatePrescriptionStatusRequest
					.setReason(OrderCancellationReasonEnum.CANCELLED_DUE_TO_CALL_LATER_LIMIT.getReason());
			
		}

		// Request fields are copied to the entity before the hold rules, which may still replace
		// status and reason.
		prescriptionEntity.setStatus(updatePrescriptionStatusRequest.getStatus());
		prescriptionEntity.setHoldOrRejectionReason(updatePrescriptionStatusRequest.getReason());
		prescriptionEntity.setRejectReasonLanguage(updatePrescriptionStatusRequest.getRejectLanguage());
		prescriptionEntity.setRejectPatientReason(updatePrescriptionStatusRequest.getRejectPatientReason());

		prescriptionEntity.setUpdatedTimeMillis(System.currentTimeMillis());
		prescriptionEntity.setUpdateBy(doctorId);
		prescriptionEntity.setFinishingTimeMillis(System.currentTimeMillis());

		// Counted hold handling. It runs before the threshold check below, which reads the updated
		// count.
		if ("Hold".equals(prescriptionEntity.getStatus())) {
			
			// A hold because the doctor is out of network does not count against the patient's
			// hold limit.
			if (!StringUtils.equalsIgnoreCase("Doctor is out of network",
					updatePrescriptionStatusRequest.getReason().trim())) {
				prescriptionEntity.setOnHoldCount(prescriptionEntity.getOnHoldCount() + 1);
			
				// For one vendor id only, the patient gets a WhatsApp notice on the first counted
				// hold.
				if(prescriptionEntity.getOnHoldCount() == 1 && "zepto".equalsIgnoreCase(vendorId)) {
					msg91Repository.sendWhatsappForFirstHold(vendorId, patient.getPhone(), "zepto_order_on_hold");
				}
			} else {
				log.info("Doctor's phone is out of network. Hold count will not be updated. prescription Id = {}", prescriptionEntity.getId());
			}
			
			// A hold takes the prescription away from this doctor and restarts the pre-hold call
			// count.
			prescriptionEntity.setAssigned(false);
			prescriptionEntity.setBeforeHoldCallCount(0);
			// With auto-cancel on, reaching the threshold turns the hold into a cancellation.
			// Example: threshold 3 and a third counted hold gives Canceled, handled by the final
			// branch.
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
		// Reached only when the hold was not auto-cancelled above.
		if ("Hold".equals(prescriptionEntity.getStatus())) {
			boolean maxHoldThresholdReached = prescriptionEntity.getOnHoldCount() >= vendorDetails.getHoldCountThreshold();
			// A hold past the threshold on a vendor without auto-cancel, or a patient's request to
			// cancel, ends assignment: the doctor is released and the prescription is marked
			// hold-after-cancellation, so it is not re-queued.
			if ((!vendorDetails.isAllowCancelAfterHoldLimit() && maxHoldThresholdReached)
					|| OrderCancellationReasonEnum.PATIENT_WANTS_TO_CANCEL_THE_ORDER.getReason()
							.equals(updatePrescriptionStatusRequest.getReason())) {
				assignmentComponent.releaseDoctor(doctorId, vendorId, prescriptionId,
						prescriptionEntity.getVendorPrescriptionRefrenceId());
				prescriptionEntity.setHoldAfterCancellation(true);
				// For one vendor id only, the patient is told by WhatsApp when to expect the
				// callback.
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
				// A regular hold goes back to the assignment queue through holdRx.
				assignmentComponent.holdRx(prescriptionEntity.getId(), prescriptionEntity.getVendorId());
			} else {
				// An order created out of hours, or one parked after cancellation, stays flagged
				// as assigned instead of being re-queued.
				prescriptionEntity.setAssigned(true);
			}
			prescriptionRepository.save(prescriptionEntity);
			// The latest caller id of the prescription's calls goes into the webhook.
			String callerId = callAuditComponent.getLatestCallerIdbyPrescriptionId(prescriptionId);
			// Missed-attempt details are attached unless the reason is the doctor being out of
			// network or the patient wanting to cancel.
			sendOrderStatusWebhook(prescriptionEntity.getVendorId(), prescriptionEntity.getId(),
					prescriptionEntity.getVendorPrescriptionRefrenceId(), prescriptionEntity.getStatus(),
					prescriptionEntity.getHoldOrRejectionReason(), prescriptionEntity.getUpdatedTimeMillis(),
					getAssignedDoctorFromDoctorId(doctorId, prescriptionEntity.getId()), callerId, maxHoldThresholdReached, isMissedAttempt(updatePrescriptionStatusRequest.getReason())
					?callAttemptComponent.forMissedAttempt(prescriptionEntity):null);

		}

		// Handles doctor rejections and the two cancellations produced above: call-later limit and
		// hold threshold.
		if ("Rejected".equals(prescriptionEntity.getStatus()) || "Canceled".equals(prescriptionEntity.getStatus())) {
			// Only rejections store the consultation checklist.
			if("Rejected".equals(prescriptionEntity.getStatus()))
				prescriptionEntity.setConsultationChecklist(prescriptionMapper.toChecklistJson(updatePrescriptionStatusRequest.getConsultationChecklist())); 
			prescriptionEntity.setAssigned(false);
			
			// Saved before the release and the webhooks, so the webhooks carry the closed status.
			prescriptionRepository.save(prescriptionEntity);
			assignmentComponent.releaseDoctor(doctorId, vendorId, prescriptionId,
					prescriptionEntity.getVendorPrescriptionRefrenceId());
			PrescriptionDetails prescriptionDetails = prescriptionMapper.toPrescriptionDetails(prescriptionEntity);
			sendApprovedPrescriptionWebhook(prescriptionDetails);
		}

		return prescriptionEntity.getStatus();

	}

	/**
	 * True only for Hold with the reason "Patient requested to call later" (trimmed, any case) on
	 * vendors whose call-me-later property is on. Otherwise the request follows the normal hold
	 * path.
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
	 * Turns a call-me-later hold into a scheduled, unassigned Draft due at now plus the chosen
	 * delay. The window stays open six hours: a 30-minute choice, if allowed, starts 1800000 ms
	 * ahead and ends 21600000 ms after that. The doctor is released and the vendor gets a Draft
	 * status webhook with missed-attempt details.
	 */
	private void parkForPatientCallback(PrescriptionEntity prescriptionEntity,
			UpdatePrescriptionStatusRequest updatePrescriptionStatusRequest, String vendorId, String doctorId)
			throws UserInputException {
		// Validated first, so an invalid delay throws before the entity is changed here.
		int delayMinutes = validateCallLaterDelay(updatePrescriptionStatusRequest);
		long now = System.currentTimeMillis();
		long callbackAtMillis = now + TimeUnit.MINUTES.toMillis(delayMinutes);
		prescriptionEntity.setStatus("Draft");
		prescriptionEntity.setHoldOrRejectionReason(updatePrescriptionStatusRequest.getReason());
		prescriptionEntity.setScheduled(true);
		prescriptionEntity.setScheduleStartTimeMillis(callbackAtMillis);
		// callback window stays open for six hours
		prescriptionEntity.setScheduleEndTimeMillis(callbackAtMillis + 21600000L);
		prescriptionEntity.setAssigned(false);
		// The doctor is cleared, so any doctor can take the callback when it becomes due.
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
		// The webhook reports the Draft status with the call-later reason and no hold-threshold
		// flag.
		sendOrderStatusWebhook(prescriptionEntity.getVendorId(), prescriptionEntity.getId(),
				prescriptionEntity.getVendorPrescriptionRefrenceId(), prescriptionEntity.getStatus(),
				prescriptionEntity.getHoldOrRejectionReason(), prescriptionEntity.getUpdatedTimeMillis(),
				getAssignedDoctorFromDoctorId(doctorId, prescriptionEntity.getId()), callerId, false,
				callAttemptComponent.forMissedAttempt(prescriptionEntity));
	}
	
	/**
	 * A hold counts as a missed call attempt unless the reason is the doctor being out of network
	 * or the patient wanting to cancel. A null reason counts as missed.
	 */
	private static boolean isMissedAttempt(String holdReason) {
		String reason = StringUtils.trimToEmpty(holdReason);
		return !StringUtils.equalsIgnoreCase("Doctor is out of network",reason)
				&& !StringUtils.equalsIgnoreCase(OrderCancellationReasonEnum.PATIENT_WANTS_TO_CANCEL_THE_ORDER.getReason()
						,reason);
	}

	/**
	 * The delay must be one of the allowed minute values. A missing or other value throws, listing
	 * the allowed values in the message.
	 */
	private int validateCallLaterDelay(UpdatePrescriptionStatusRequest updatePrescriptionStatusRequest)
			throws UserInputException {
		Integer delayMinutes = updatePrescriptionStatusRequest.getCallLaterDelayMinutes();
		if (delayMinutes == null || !OnerxConstants.CALL_ME_LATER_DELAY_MINUTES.contains(delayMinutes)) {
			throw new UserInputException("Please select when the patient should be called back. Allowed values (minutes): "
					+ OnerxConstants.CALL_ME_LATER_DELAY_MINUTES);
		}
		return delayMinutes;
	}

	/**
	 * Gets the Authorization value from the vendor's OAuth server when an auth URL is configured.
	 * Returns the empty string when nothing is configured or the vendor lookup fails, and null
	 * when the OAuth call itself fails.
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

	/**
	 * Same as the full overload, without call-attempt details.
	 */
	public void sendOrderStatusWebhook(final String vendorId, final String prescriptionId, final String orderId,
			final String status, final String reason, final Long updateTimeMillis,
			final AssignedDoctor assignedDoctor,final String callerId, final Boolean maxHoldThresholdReached) {
		sendOrderStatusWebhook(vendorId, prescriptionId, orderId, status, reason, updateTimeMillis,
				assignedDoctor, callerId, maxHoldThresholdReached, null);
	}

	/**
	 * Sends a PUT order-status webhook to the routed vendor's status endpoint, but only when that
	 * vendor has order flow on and a status endpoint set; otherwise it logs and returns. The
	 * status is upper-cased in the payload and must not be null. Cancellations also carry a cancel
	 * code derived from the reason.
	 */
	public void sendOrderStatusWebhook(final String vendorId, final String prescriptionId, final String orderId,
			final String status, final String reason, final Long updateTimeMillis,
			final AssignedDoctor assignedDoctor,
			final String callerId, final Boolean maxHoldThresholdReached,
			final CallAttempt callAttempt) {
		// Chemist-originated prescriptions may be routed to another vendor's webhook
		// configuration.
		final String webhookVendorId =
				chemistWebhookRoutingComponent.resolveWebhookVendorId(vendorId, prescriptionId, orderId);

		final Webhook webhookConfig;
		try {
			webhookConfig = onerxCacheManager.getWebhookByVendorId(webhookVendorId);
		} catch (final ResourceNotFoundException e) {
			log.error("Webhook config not found for vendorId = {} ", webhookVendorId, e);
			return;
		}

		String authServerToken=getAuthorizationToken(webhookVendorId);

		if (BooleanUtils.isTrue(webhookConfig.getOrderFlowEnabled())) {
			if (StringUtils.isBlank(webhookConfig.getOrderStatusWebhookEndpoint())) {
				log.info("Order status webhook endpoint not configured for {}", webhookVendorId);
				return;
			}
			log.info("Sending order status webhook for rx with id {} for vendor {}", prescriptionId, webhookVendorId);
			final OrderStatusResponseEntity statusWebhookPayload =
					OrderStatusResponseEntity.builder().pharmacyOrderId(orderId)
							.myrxPrescriptionReferenceId(prescriptionId).status(status.toUpperCase())
							.reason(reason).updateTimeMillis(updateTimeMillis).doctor(assignedDoctor)
							.callerId(callerId).maxHoldThresholdReached(maxHoldThresholdReached)
							.callAttempt(callAttempt).build();

			// Both spellings of cancelled are accepted from callers.
			if ("Canceled".equalsIgnoreCase(status) || "CANCELLED".equalsIgnoreCase(status)) {
				statusWebhookPayload.setOrderCancelCode(OrderCancellationReasonEnum.getNameFromReason(reason));
			}

			// The status as given, not upper-cased, is passed as the event name.
			webhookComponent.processPrescriptionWebhookRequest(webhookVendorId, statusWebhookPayload,
					webhookConfig.getOrderStatusWebhookEndpoint(), orderId, HttpMethod.PUT, prescriptionId,
					webhookConfig,authServerToken,status);
		}
	}

	/**
	 * Renders the approved prescription of one of the session vendor's orders as PDF.
	 */
	public byte[] downloadPrescriptionByVendorPrescriptionReferenceId(final String vendorPrescriptionReferenceId,
			final String filename) throws UserInputException, ForbiddenAccessException, SystemException {
		final Map<String, Object> contexts = prepareContext(vendorPrescriptionReferenceId);
		return getPrxInPdf(contexts, filename);
	}

	/**
	 * Same as the PDF download, returning the rendered HTML.
	 */
	public String downloadHtmlPrescriptionByVendorPrescriptionReferenceId(final String vendorPrescriptionReferenceId,
			final String filename) throws ForbiddenAccessException, UserInputException, SystemException {
		final Map<String, Object> contexts = prepareContext(vendorPrescriptionReferenceId);
		return getPrxInHtml(contexts, filename);
	}

	/**
	 * JPEG pages of the session vendor's approved prescription, plus that vendor's banner as the
	 * last image when configured.
	 */
	public List<byte[]> downloadJpegPrescriptionByVendorPrescriptionReferenceId(
			final String vendorPrescriptionReferenceId, final String filename)
			throws UserInputException, ForbiddenAccessException, SystemException {
		final Map<String, Object> contexts = prepareContext(vendorPrescriptionReferenceId);
		final List<byte[]> images = getPrescriptionImageInBytesFromPdfBytes(getPrxInPdf(contexts, filename));
		final String vendorId = getVendorId();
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

	/**
	 * Downloads the vendor's marketing banner from the banner location and caches the bytes per
	 * vendor. No configured filename returns null and is not cached, so the property is read again
	 * next time. Network and URL errors propagate to the caller.
	 */
	public byte[] getBannerImageForVendor(final String vendorId) throws Exception {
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
					// Reads in 1 KB chunks until end of stream.
					byte[] buffer = new byte[1024];
					int bytesRead;

					while ((bytesRead = in.read(buffer)) != -1) {
						baos.write(buffer, 0, bytesRead);
					}

					final byte[] imageFileData = baos.toByteArray();

					// Cached only after a full read, so a failed download is retried on the next
					// call.
					BANNER_CACHE.put(vendorId, imageFileData);
					return imageFileData;
				}
			} else {
				return null;
			}
		}
	}

	/**
	 * Finds the session vendor's prescription for an order id, checks access, requires Approved
	 * status (exact case), and builds the full page context from the stored id.
	 */
	private Map<String, Object> prepareContext(final String vendorPrescriptionReferenceId)
			throws ForbiddenAccessException, UserInputException, SystemException {
		final String vendorId = getVendorId();
		Optional<PrescriptionEntity> prxEntity = prescriptionRepository
				.getPrescriptionByVendorIdAndVendorPrescriptionRefrenceId(vendorId, vendorPrescriptionReferenceId);
		if (!prxEntity.isPresent()) {
			throw new ResourceNotFoundException(
					"No Prescription found for the order with order code " + vendorPrescriptionReferenceId);
		}
		checkAuthorizationContext(vendorPrescriptionReferenceId, prxEntity.get().getVendorId());

		if (!"Approved".equals(prxEntity.get().getStatus())) {
			throw new UserInputException("Prescription  with order code " + vendorPrescriptionReferenceId
					+ " is yet to be approved.");
		}
		return getPrescriptionDetailsContext(prxEntity.get().getId());
	}

	/**
	 * Renders the template to HTML, then converts it with openhtmltopdf in fast mode, using "/" as
	 * the base URI for relative resources. An IOException is logged and gives null, so callers can
	 * receive null bytes.
	 */
	private byte[] getPrxInPdf(final Map<String, Object> contexts, final String filename) {
		final String html = getPrxInHtml(contexts, filename);
		// Turns off the renderer's global logging on every call.
		XRLog.setLoggingEnabled(false);// to disable logger
		try (final ByteArrayOutputStream os = new ByteArrayOutputStream()) {
			final PdfRendererBuilder builder = new PdfRendererBuilder();
			builder.withHtmlContent(html, "/");
			builder.useFastMode();
			builder.toStream(os);
			builder.run();
			return os.toByteArray();
		} catch (final IOException ex) {
			log.error("Unable to generate PDF!", ex);
			return null;
		}
	}

	/**
	 * Copies every context entry into a Thymeleaf context and processes the resolved template
	 * name.
	 */
	private String getPrxInHtml(final Map<String, Object> contexts, final String filename) {
		final Context ctx = new Context();
		contexts.forEach(ctx::setVariable);
		return this.templateEngine.process(resolvePrintTemplate(filename, contexts), ctx);
	}

	/**
	 * Only the short template is vendor-specific. Example: rxPrintTemplate "prescription-short"
	 * gives "prescription/prescription-short", and another configured name gives
	 * "prescription/<name>". Any other requested template is used unchanged.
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

	/**
	 * Returns the doctor's next Draft or Hold prescription after the reference one, wrapping to
	 * the first when none follows. Without a reference it returns the first. The order is defined
	 * by the repository queries.
	 */
	public String getNextDraftOrHoldPrescriptionId(final String doctorId, final String vendorId,
			final String referencePrescriptionId) {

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

	/**
	 * Deprecated background job. For each prescription and order pair from the SQL map, it adds
	 * ordered medicines missing from the prescription (matched by name), saves, and uploads the
	 * PDF again when the vendor uses file upload. Each pair has its own try, so one failure does
	 * not stop the rest.
	 */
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
				try {
					final OrderEntity orderEntity =
							orderRepository.findByVendorIdAndPharmacyOrderId(vendorId, orderId).orElse(null);

					final OrderRequest orderRequest = orderMapper.toOrderRequest(orderEntity);

					PrescriptionEntity prescriptionEntity = prescriptionRepository.findById(prxId).orElse(null);
					PrescriptionDetails pd = prescriptionMapper.toPrescriptionDetails(prescriptionEntity);
					// Medicines are matched by exact name, so a spelling difference adds a second
					// line.
					Set<String> rxMedicines = pd.getMedicines().stream().map(it -> it.getMedicineName())
							.collect(Collectors.toSet());

					for (final OrderedMedicine om : orderRequest.getMedicines()) {
						if (!rxMedicines.contains(om.getName())) {

							// The added medicine takes its creation stamps from the prescription.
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
					// Details are copied into a request object so the same mapper used for
					// approvals can merge them.
					BeanUtils.copyProperties(pd, prescriptionRequest);
					prescriptionMapper.updatePrx(prescriptionRequest, prescriptionEntity);
					prescriptionRepository.save(prescriptionEntity);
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
		// Handles a calling partner's call-status callback in the background. It updates the call
		// audit, uploads the recording when the call qualifies, and sends DOCTOR_CALL_COMPLETED,
		// DOCTOR_CALL_FAILED or DOCTOR_CALL_CANCELLED; a completed call may also start the
		// doctor's wrap-up timer.
		final String prescriptionId;
		try {
			// The audit update resolves which prescription the call belongs to. A failure is
			// logged and the callback is dropped.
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

		// The wrap-up timer flag comes from the prescription's vendor.
		final Boolean wrapTimeEnabled = onerxCacheManager.getVendor(prescription.getVendorId()).isShowWrapUpTimer();
		// The vendor is set here so the recording payload built by invokeLambda carries it.
		callAudit.setVendorId(prescription.getVendorId());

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
		// Closed prescriptions get no wrap-up timer.
		boolean notify = true;

		if ("Approved".equalsIgnoreCase(prescription.getStatus())
				|| "Rejected".equalsIgnoreCase(prescription.getStatus())
				|| "Canceled".equalsIgnoreCase(prescription.getStatus())) {
			notify = false;
		}

		// Statuses are matched ignoring case. Anything other than completed or failed is reported
		// as cancelled.
		if (callAudit.getStatus().equalsIgnoreCase("completed")) {
			// The call audit id travels in the caller-id slot of the webhook.
			sendOrderStatusWebhook(prescription.getVendorId(), prescription.getId(),
					prescription.getVendorPrescriptionRefrenceId(), "DOCTOR_CALL_COMPLETED", null,
					System.currentTimeMillis(),
					assignedDoctor, callAudit.getId(), null);

			if (BooleanUtils.isTrue(wrapTimeEnabled) && notify) {
				// The timer start is the call end time parsed as yyyy-MM-dd HH:mm:ss.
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
		// Example: with a minimum of 10, a completed 7 s call gives "connected 7 s, below 10 s"
		// and a completed 10 s call uploads. Statuses other than Failed and Completed upload.
		if ("Completed".equalsIgnoreCase(callAudit.getStatus()) && duration != null
				&& duration < minDurationSeconds)
			return "connected " + duration + " s, below " + minDurationSeconds + " s";
		return null;
	}

	/**
	 * Asks the audio-upload-to-s3 Lambda to copy a partner recording into S3 under the date and
	 * audit-id key. The partner's auth header is included for Knowlarity or MSG91; other partners
	 * get none. Blank URLs and NONE are skipped.
	 */
	private void invokeLambda(final CallAudit callAudit) {
		// checking if the url is valid (not blank and not "NONE")
		if (!StringUtils.isBlank(callAudit.getAudioFileUrl()) && !"NONE".equalsIgnoreCase(callAudit.getAudioFileUrl())) {
			final LambdaPayload lambdaPayload = buildRecordingMetadata(
					callAudit.getVendorId(), callAudit.getPrescriptionId(), callAudit.getPharmacyOrderId(),
					callAudit.getDoctorId(), callAudit.getId(), callAudit.getInitTimeMillis());
			lambdaPayload.setUrl(callAudit.getAudioFileUrl());
			if ("KNOWLARITY".equals(callAudit.getCallingPartner())) {
				lambdaPayload.setAuthHeaderKeyName("Authorization");
				lambdaPayload.setAuthHeaderKeyValue(knowlarityAuthorizationKeyValue);
			} else if ("MSG91".equals(callAudit.getCallingPartner())) {
				lambdaPayload.setAuthHeaderKeyName("authkey");
				lambdaPayload.setAuthHeaderKeyValue(msg91AuthKeyValue);
			}
			lambdaPayload.setBucketName(bucketName);
			// The same key getAudioFile uses to find the recording later.
			lambdaPayload.setFilename(
					audioRecordingKey(callAudit.getInitTimeMillis(), callAudit.getId()));
			log.info("Audio File lambda invoked at {}", System.currentTimeMillis());
			lambdaRepository.invokeLambda("audio-upload-to-s3", lambdaPayload);
		} else {
			log.info("lambda not invoked as the audio file url is invalid. url: {}", callAudit.getAudioFileUrl());
		}
	}

  /**
   * Builds the recording payload with ids and time, then adds doctor, patient and medicine names
   * from the consultation query and the vendor's audio-webhook flag. If the property lookup fails,
   * the flag keeps the builder's value.
   */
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
    // Audio and metadata share one key, for example <dd-MMM-yyyy>/<callAuditId>.mp3 and the same
    // with .meta.json.
    String audioRecordingKey = audioRecordingKey(initTimeMillis, callAuditId);
    try {
      LambdaPayload metadata = buildRecordingMetadata(prescription.getVendorId(), prescription.getId(),
              prescription.getVendorPrescriptionRefrenceId(), doctorEntity.getId(), callAuditId, initTimeMillis);
      s3Repository.putJsonObject(recordingMetadataKey(audioRecordingKey),
              objectMapper.writeValueAsString(toMetadataSidecar(metadata)));
    } catch (Exception e) {
      log.error("Recording metadata not written; the call will not be audited. (rxId={}, key={})",
              prescription.getId(), audioRecordingKey, e);
    }
    try {
      // The upload URL is signed even if the metadata write failed, so the recording itself is
      // still kept.
      return s3Repository.generatePutPresignedUrl(audioRecordingKey);
    } catch (Exception e) {
      log.error("Audio upload URL not signed; the recording will be lost. (rxId={}, key={})",
              prescription.getId(), audioRecordingKey, e);
      return null;
    }
  }

  //Unique Key for writing call audio file to s3
  static String audioRecordingKey(final Long initTimeMillis, final String callAuditId) {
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
    // LinkedHashMap keeps the insertion order of the fields in the written JSON.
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

  /**
   * Sets doctor and patient names from the first row and the distinct non-blank medicine names
   * from all rows of the consultation query. Each row is read as [doctor name, patient name,
   * medicine name]. A blank id or no rows leaves the payload unchanged, and errors are logged.
   */
  private void setConsultationDetailsOnLambdaPayload(final LambdaPayload lambdaPayload,
                                                     final String prescriptionId,
                                                     final String doctorId) {
    if (StringUtils.isBlank(prescriptionId)) {
      return;
    }
    try {
      List<Object[]> rows = prescriptionRepository.getConsultationContext(prescriptionId, doctorId);
      if (CollectionUtils.isEmpty(rows)) {
        log.info("No consultation context found for prescription {}", prescriptionId);
        return;
      }
      lambdaPayload.setDoctorName((String) rows.get(0)[0]);
      lambdaPayload.setPatientName((String) rows.get(0)[1]);
      lambdaPayload.setMedicineNames(rows.stream()
              .map(it -> (String) it[2])
              .filter(StringUtils::isNotBlank)
              .distinct()
              .collect(Collectors.toList()));
    } catch (Exception e) {
      log.error("Error while fetching consultation details for audio lambda, rxId {}", prescriptionId, e);
    }
  }

  /**
   * Background variant that only updates the audit record by call UUID. There is no recording
   * upload and no webhook.
   */
  @Async
  public void processCallWebhookMessageWithoutSendingStatusWebhook(final CallAudit callAudit) throws ResourceNotFoundException {
    try {
      String prescriptionId = callAuditComponent.updateCallAuditRecordByCallUuid(callAudit);
      callAudit.setPrescriptionId(prescriptionId);
    } catch (Exception e) {
      log.error(e.getMessage());
    }
  }

  /**
   * Builds the doctor block for webhooks, with the number the latest call was dialled from as the
   * phone. A blank doctor id gives null; an unknown doctor throws.
   */
  public AssignedDoctor getAssignedDoctorFromDoctorId(final String doctorId, final String prescriptionId) throws ResourceNotFoundException {
    if (StringUtils.isBlank(doctorId)) {
      return null;
    }
    DoctorEntity doctor = doctorRepository.findById(doctorId).orElse(null);
    if (doctor == null) {
      throw new ResourceNotFoundException("Doctor not found");
    }
    AssignedDoctor assignedDoctor = buildAssignedDoctorFromDoctorEntity(doctor);
    assignedDoctor.setPhone(callAuditComponent.getLatestDialledFromByPrescriptionId(prescriptionId));
    return assignedDoctor;
  }

  /**
   * Example: first name A and last name B give the name "Dr. A B". The profile picture becomes a
   * file URL under /user/.
   */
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

  /**
   * Sends the final webhooks of a closed prescription again, by id, and logs which user asked.
   */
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

  /**
   * Same as the id variant, but looks the prescription up by the session vendor's order id.
   */
  public void resendPrescriptionDetailsByOrderId(final String orderId) throws UserInputException, SystemException, ForbiddenAccessException {
    if (StringUtils.isBlank(orderId)) {
      throw new UserInputException("Order id is empty or null.");
    }
    PrescriptionEntity entity = prescriptionRepository.getPrescriptionByVendorIdAndVendorPrescriptionRefrenceId(
            getVendorId(), orderId).orElse(null);
    if (entity == null) {
      throw new ResourceNotFoundException("Rx with orderId " + orderId + " not found.");
    }
    retriggerWebhook(entity);
  }

  /**
   * Only closed prescriptions can be sent again. Draft or Hold throw.
   */
  private void retriggerWebhook(final PrescriptionEntity entity) throws UserInputException, SystemException, ForbiddenAccessException {
    if (!"Draft".equals(entity.getStatus()) && !"Hold".equals(entity.getStatus())) {
      PrescriptionDetails prescriptionDetails = prescriptionMapper.toPrescriptionDetails(entity);
      sendApprovedPrescriptionWebhook(prescriptionDetails);
    } else {
      throw new UserInputException(
              "Rx resync can only be  triggered for Approved/Rejected/Cancelled prescriptions.");
    }
  }

  /**
   * The vendor's configured test doctor may not place calls.
   */
  private void validateIfTestDoctor(final String doctorId) throws ForbiddenAccessException {
    String testDoctor = commonUtilityComponent.getVendorStringPropertyOrDefault(getVendorId(), "@_@test.doctor.id");
    if (StringUtils.equals(doctorId, testDoctor)) {
      throw new ForbiddenAccessException("Not allowed to Call");
    }
  }

  /**
   * Calls the patient, not the pharmacy.
   */
  public InitiateCallResponseEntity initiatePatientCalling(final String prescriptionId, final String doctorId, final boolean initiateOnAlternatePhone)
          throws ForbiddenAccessException, UserInputException {
    return initiatePatientCalling(prescriptionId, doctorId, initiateOnAlternatePhone, false);
  }

  /**
   * Starts a click-to-call between the assigned doctor and the patient (main or alternate number)
   * or the pharmacy. The prescription must be Draft or Hold and belong to this doctor. While
   * customer validation is pending, no call is placed and the response signals validation instead.
   * A blank patient number is allowed only for vendors whose own calling partner dials.
   */
  public InitiateCallResponseEntity initiatePatientCalling(final String prescriptionId, final String doctorId,
                                                            final boolean initiateOnAlternatePhone, final boolean toPharmacy)
          throws ForbiddenAccessException, UserInputException {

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

    // Doctor ids are compared ignoring case.
    if (!StringUtils.equalsIgnoreCase(entity.getDoctorId(), doctorId)) {
      throw new ForbiddenAccessException("Prescription doctor mismatch");
    }

    if (isValidateRx(entity.getVendorId(), entity.isDocumentLinksPresent(), entity.getValidationStatus())) {
      return new InitiateCallResponseEntity(false, true);
    }

    String phone;
    if (toPharmacy) {
      // The pharmacy number follows the same rules that decide whether the page offers a pharmacy
      // call.
      phone = resolvePharmacyNumber(prescriptionId);
      if (StringUtils.isBlank(phone)) {
        throw new UserInputException("Pharmacy call is not available for this consultation.");
      }
    } else {
      phone = initiateOnAlternatePhone ? patient.getAlternatePhone() : patient.getPhone();
      // Vendors with their own calling partner may dial without a patient number.
      Boolean vendorsOwnCallingPartnerEnabled = onerxCacheManager.getVendor(entity.getVendorId()).isVendorsOwnCallingPartnerEnabled();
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

  /**
   * Accepts the prescription. When SIP calling is on for the doctor, dialling is left to the
   * browser; otherwise it falls back to click-to-call.
   */
  public InitiateCallResponseEntity acceptRxAndInitiatePatientSipCalling(String prescriptionId, String doctorId)
          throws UserInputException, SystemException, ForbiddenAccessException {
    boolean sipCalling = Boolean.TRUE.equals(commonUtilityComponent.sipCallingEnabled(getVendorId(), doctorId));
    if (!sipCalling) {
      log.info("SIP calling is off for doctor {}; falling back to click-to-call.", doctorId);
    }
    return acceptRxAndInitiatePatientCalling(prescriptionId, doctorId, sipCalling);
  }

  /**
   * Lets a doctor accept a notified prescription and optionally start the call. The doctor must
   * not hold another assigned prescription, the prescription must be open and not accepted by
   * another doctor, and the doctor must come from the right pool. On success the doctor is
   * blocked, assignment times are recorded, notifications expire and other notified doctors get a
   * clear message.
   */
  public InitiateCallResponseEntity acceptRxAndInitiatePatientCalling(final String prescriptionId,
                                                                      final String doctorId, boolean isSipCalling)
          throws ForbiddenAccessException, UserInputException, SystemException {
    log.info("Accept order and start calling request for prescription {} by doctor {}", prescriptionId, doctorId);
    validateIfTestDoctor(doctorId);
    // The exception carries the id of the prescription already assigned to this doctor.
    validateIfDoctorNotAssignedToAnyOtherRx(doctorId);
    PrescriptionEntity entity = prescriptionRepository.findById(prescriptionId).orElse(null);
    if (entity == null) {
      throw new ResourceNotFoundException("Prescription not found");
    }
    if (!"Draft".equalsIgnoreCase(entity.getStatus()) && !"Hold".equalsIgnoreCase(entity.getStatus())) {
      throw new UserInputException("Prescription already in one of the closed(Approved/Rejected/Canceled) status, cannot be processed again. Please Ignore!");
    }
    // A Hold prescription can be taken by a different doctor. A Draft one can only be taken by its
    // own doctor when one is set.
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
    // Dedicated-pool vendors need a doctor of the same vendor. Other vendors need a doctor from
    // the full-fledged pool or the master pool, depending on the vendor's mode.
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
    // Orders parked after cancellation do not block the doctor.
    if (BooleanUtils.isNotTrue(entity.isHoldAfterCancellation())) {
      assignmentComponent.blockDoctorForRx(doctorId, entity.getVendorId(), prescriptionId);
    }
    entity.setAssignmentTimeMillis(System.currentTimeMillis());
    entity.setDoctorId(doctorId);
    entity.setAssigned(true);
    DoctorActiveStatusEntity doctorActivityStatusEntity = doctorActivityRepository.findById(doctorId).orElse(null);
    if (doctorActivityStatusEntity != null) {
      doctorActivityStatusEntity.setLastRxAcceptedTimeMillis(entity.getAssignmentTimeMillis());
    }
    // The first assignment time is set once, and only while the prescription is Draft.
    if ("Draft".equalsIgnoreCase(entity.getStatus()) && entity.getFirstAssignmentTimeMillis() == null) {
      entity.setFirstAssignmentTimeMillis(entity.getAssignmentTimeMillis());
    }
    // The notified set is read before the notifications are expired.
    Set<String> notifiedDoctors = notificatonComponent.getNotifiedUserIds(prescriptionId, entity.getVendorId());
    log.info("Notified doctor ids : {}", notifiedDoctors);
    // Notifications are stored under the pool vendor id, so they are expired under that id.
    String vendorId = assignmentComponent.getVendorIdOrMasterVendorId(entity.getVendorId());
    notificatonComponent.expireNotificationByPrescriptionId(prescriptionId, vendorId);
    // Clear the request from every other notified doctor's screen
    for (String notifiedDoctorid : notifiedDoctors) {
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
    // Checked after acceptance, so the doctor holds the prescription while validating the customer
    // prescription.
    if (isValidateRx(entity.getVendorId(), entity.isDocumentLinksPresent(), entity.getValidationStatus())) {
      return new InitiateCallResponseEntity(false, true);
    }
    // Video-consultation types place no phone call here. SIP returns success without dialling,
    // leaving the call to the browser.
    if (!"POST_ORDER_VC".equals(entity.getType()) && !"PRE_ORDER_VC".equals(entity.getType())) {
      if (isSipCalling) {
        return new InitiateCallResponseEntity(true, false);
      }
      boolean success = initiateCall(entity, doctor, doctor.getPhone(), patient.getPhone());
      return new InitiateCallResponseEntity(success, false);
    }
    return new InitiateCallResponseEntity(false, false);
  }

  /**
   * A doctor may have at most one assigned prescription at a time within the session vendor.
   */
  private void validateIfDoctorNotAssignedToAnyOtherRx(final String doctorId) throws UserInputException {
    List<String> assignedRxIds = sqlRepository.findAssignedPrescriptionsOfDoctor(doctorId, getVendorId());
    if (CollectionUtils.isNotEmpty(assignedRxIds)) {
      throw new UserInputException(assignedRxIds.get(0), 1000);
    }
  }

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
		// Configurations are ordered: index 0 is the primary and index 1 an optional fallback. The
		// fallback is tried only when exactly two exist.
		List<VendorClickToCallConfigurationDetails> c2cConfigs = onerxCacheManager
				.getVendorClickToCallConfigurations(vendorId).getCallConfigs();
		if (CollectionUtils.isEmpty(c2cConfigs)) {
			log.error("Call configuration not found");
			throw new UserInputException("Call configuration not found");
		}
		// One timestamp serves as the recording key date, the audit init time and the update time.
		final long initTime = System.currentTimeMillis();
		TwoWayCallResponse twoWayCallResponse = null;
		final VendorClickToCallConfigurationDetails primary = c2cConfigs.get(0);
		if (primary == null) {
			log.error("Call configuration not found");
			throw new UserInputException("Call configuration not found");
		}
		String callingPartner = null;
		String id = null;
		// Vendor-run calling: the vendor's endpoint gets the doctor number, the order id and a
		// presigned URL for the recording. The call audit id is generated here, before the call.
		if (BooleanUtils.isTrue(vendorsOwnCallingPartnerEnabled)) {
			// Without an endpoint, a single configuration leaves nothing to call with.
			if (StringUtils.isBlank(primary.getVendorC2cEndPoint()) && c2cConfigs.size() == 1) {
				log.error("Vendor specific Click-to-call api endpoint not configured.");
				throw new UserInputException("Patient Calling not enabled. Please check with 1Rx admin.");
			}
			id = UUID.randomUUID().toString();
			if (StringUtils.isNotBlank(primary.getVendorC2cEndPoint())) {
				callingPartner = vendorId;
				final VendorC2CRequest c2cPayload = VendorC2CRequest.builder().agentNumber(doctorContact)
						.pharmacyOrderId(entity.getVendorPrescriptionRefrenceId())
						.audioUploadUrl(prepareVendorAudioUpload(entity, doctorEntity, id, initTime)).build();
				twoWayCallResponse = commonC2CRepository.makeVendorSpeificC2C(c2cPayload, primary);
			}
			// Falls back to the second configuration when the vendor call failed or was not
			// attempted, provided it has a caller id and there is a patient number. Its response
			// id then replaces the generated audit id.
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
			// Platform partner path: the primary partner first, then the second configuration if
			// the first failed and it has a caller id. The partner's response id becomes the audit
			// id.
			callingPartner = primary.getCallingPartner();
			twoWayCallResponse = callWithConfiguredPartner(primary, entity.getId(), doctorContact, patientContact,
					vendorId);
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
		// Placeholder stored as the call UUID when the partner returned no data.
		String callerId = "Call Failed, callerId not available";
		if ((twoWayCallResponse != null) && (twoWayCallResponse.getData() != null)) {
			callerId = twoWayCallResponse.getData().getId();
		}
		final AssignedDoctor ad = buildAssignedDoctorFromDoctorEntity(doctorEntity);
		// The doctor's phone in the webhook is the number dialled from, not the doctor's own
		// number.
		ad.setPhone(twoWayCallResponse != null ? twoWayCallResponse.getDialledFrom() : null);
		// Success sends DOCTOR_CALLED and creates an audit with that status and the partner's call
		// id.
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
			// Failure sends DOCTOR_CALL_FAILED and records a failed audit with the partner's
			// message.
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
		final boolean success = ((twoWayCallResponse != null) && twoWayCallResponse.isSuccess());
		// Counters move only on successful initiation. The entity is not saved in this method.
		if (success) {
			entity.setBeforeHoldCallCount(entity.getBeforeHoldCallCount() + 1);
			entity.setTotalCallCount(entity.getTotalCallCount() + 1);
		}
		return success;
	}

	/**
	 * Records a SIP call placed from the browser. It raises and saves the call counters, checks
	 * the dialled-from id against the vendor's SIP caller ids, sends DOCTOR_CALLED, and creates a
	 * VOITEKK call audit that uses the client's callAuditId as both id and call UUID. A blank
	 * callAuditId is ignored.
	 */
	public void trackSipCall(final String prescriptionId, final String callAuditId, final String callerId,
			final String doctorId) throws ResourceNotFoundException {
		if (StringUtils.isBlank(callAuditId)) {
			log.warn("Skipping SIP call tracking for rx {}: missing callAuditId", prescriptionId);
			return;
		}
		final PrescriptionEntity entity = prescriptionRepository.findById(prescriptionId).orElse(null);
		if (entity == null) {
			throw new ResourceNotFoundException("Prescription not found: " + prescriptionId);
		}
		entity.setBeforeHoldCallCount(entity.getBeforeHoldCallCount() + 1);
		entity.setTotalCallCount(entity.getTotalCallCount() + 1);
		prescriptionRepository.save(entity);
		// Unconfigured caller ids become null, so the webhook's doctor phone is null too.
		final String dialledFrom = getSipDialledFrom(entity.getVendorId(), callerId);
		final DoctorEntity doctorEntity = doctorRepository.findById(doctorId).orElse(null);
		final AssignedDoctor ad = doctorEntity != null ? buildAssignedDoctorFromDoctorEntity(doctorEntity) : null;
		if (ad != null) {
			ad.setPhone(dialledFrom);
		}
		final long initTime = System.currentTimeMillis();
		sendOrderStatusWebhook(entity.getVendorId(), entity.getId(), entity.getVendorPrescriptionRefrenceId(),
				"DOCTOR_CALLED", null, initTime, ad, callAuditId, null);
		final CallAudit record = CallAudit.builder().vendorId(entity.getVendorId()).prescriptionId(entity.getId())
				.pharmacyOrderId(entity.getVendorPrescriptionRefrenceId()).doctorId(doctorId).id(callAuditId)
				.callUuid(callAuditId).callerId(dialledFrom).initTimeMillis(initTime).updateTimeMillis(initTime)
				.status("DOCTOR_CALLED").callingPartner("VOITEKK").build();
		callAuditComponent.createCallAuditrecord(record);
	}

	/**
	 * Dispatches to the configured partner with a rotated caller id and stamps that id on the
	 * response as dialledFrom. An unknown partner gives null, which initiateCall treats as
	 * failure.
	 */
	private TwoWayCallResponse callWithConfiguredPartner(final VendorClickToCallConfigurationDetails config,
			final String prescriptionId, final String doctorContact, final String patientContact, final String vendorId) {
		final String partner = config.getCallingPartner();
		String dialledFrom;
		TwoWayCallResponse response;
		if (StringUtils.equals(partner, "KNOWLARITY")) {
			dialledFrom = getKnowlarityCallerId(config.getCallerId(), config.getCallerIds(), vendorId);
			// The make* methods get a null list, so they pass the chosen caller id through without
			// rotating again.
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
		// Falls back to "defaultGateway" when none is configured.
		final String gatewayName = StringUtils.isBlank(configuredGateway) ? "defaultGateway" : configuredGateway;
		// Both numbers get a leading 0.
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
		// Both numbers get 91 prefixed.
		twoWayCall.setDestination(_91 + doctorContact);
		twoWayCall.getDestinationB().add(_91 + patientContact);
		twoWayCall.setCaller_id(getMsg91CallerId(callerId, callerIds, vendorId));
		final StringBuilder sb = new StringBuilder();
		// The partner posts call status to <apiBasePath>/v1/webhooks/msg91/<prescriptionId>.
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
		final KnowlarityC2CRequest request = KnowlarityC2CRequest.builder()
				.callerId(getKnowlarityCallerId(callerId, callerIds, vendorId)).destination(PLUS_91 + patientContact)
				.source(PLUS_91 + doctorContact).build();
		// The prescription id travels as the transaction_id parameter.
		request.getAdditionalParameters().put("transaction_id", prescriptionId);
		return knowlarityRepository.initiate2WayCalling(request);
	}

	/**
	 * Each partner keeps its own per-vendor rotation counter.
	 */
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
	 * Round-robin over a vendor's caller ids, using a per-vendor counter in the given shared map.
	 * With no list, the single configured id is returned. Example: ids [A, B, C] and a counter at
	 * 4 give index 4 % 3 = 1, so B.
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

	@Async
	public void assignRxToDoctors(AssignRxRequest request) throws ResourceNotFoundException {
		// Sends a still-open prescription to the given doctors in the background. It picks the
		// pool vendor, may message the doctors on WhatsApp, adds the test doctor, clears earlier
		// NEW notifications, saves one new notification listing every doctor, and pushes a
		// WebSocket message with expiry to each. An empty doctor list does nothing.
		if (CollectionUtils.isEmpty(request.getDoctorIds())) {
			log.info("No doctors present in assignment Request" + ".rxId={}, vendorId={}", request.getPrescriptionId(),
					request.getVendorId());
			return;
		}
		final PrescriptionEntity entity = prescriptionRepository.findById(request.getPrescriptionId()).orElse(null);
		if (entity == null) {
			throw new ResourceNotFoundException("Rx with id " + request.getPrescriptionId() + " not found.");
		}
		if (!"Approved".equalsIgnoreCase(entity.getStatus()) && !"Rejected".equalsIgnoreCase(entity.getStatus())
				&& !"Canceled".equalsIgnoreCase(entity.getStatus())) {
			String vendorIdToUse = entity.getVendorId();
			final boolean hasDedicatedDoctorPool = assignmentComponent.hasDedicatedDoctorPool(entity.getVendorId());
			final boolean isFulFledgeConsultation = assignmentComponent.isFullFledgeConsultation(entity.getVendorId());
			// Full-fledged vendors use the full-fledged pool and vendors without a dedicated pool
			// use the master pool. Only dedicated-pool vendors must match the request's vendor.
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
			// The test doctor is left out of WhatsApp but added to the notifications below.
			if (CollectionUtils.isNotEmpty(request.getDoctorIds()) && doctorWhatsappEnabled) {
				Set<String> doctroIds = request.getDoctorIds().stream()
						.filter(it -> !StringUtils.equals(it, testDoctor)).collect(Collectors.toSet());
				msg91Repository.sendWhatsAppToDoctor(doctroIds, patientName, entity.getVendorPrescriptionRefrenceId());
			}
			if (StringUtils.isNotBlank(testDoctor)) {
				// This adds to the request's own set, so that set must be mutable.
				request.getDoctorIds().add(testDoctor);
			}
			final List<String> doctorNames = sqlRepository.getDoctorNameByIds(request.getDoctorIds());
			final List<NotificationEntity> savedNewNotifications = notificatonComponent
					.getAllNewNotificationByPrescriptionIdAndVendorId(entity.getId(), vendorIdToUse);
			if (CollectionUtils.isNotEmpty(savedNewNotifications)) {
				// Older NEW notifications are marked CLEARED and saved together with the new one.
				for (final NotificationEntity n : savedNewNotifications) {
					n.setStatus("CLEARED");
					n.setUpdateTimeMillis(System.currentTimeMillis());
				}
				notifications.addAll(savedNewNotifications);
			}
			notifications.add(addDefaultNotification(entity.getId(), entity.getVendorPrescriptionRefrenceId(),
					vendorIdToUse, request.getDoctorIds(), patientName, doctorNames));
			notificatonComponent.saveAllNotifications(notifications);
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
	 * Absolute expiry is now plus the timeout; null when the vendor has no timeout.
	 */
	public Long getOrderNotificationExpiryTimeMillis(final String vendorId) {
		final Long timeout = getOrderNotificationTimeoutMillis(vendorId);
		return timeout == null ? null : System.currentTimeMillis() + timeout;
	}

	/**
	 * A timeout applies only to vendors with concurrent doctors and a positive notification
	 * interval, capped at the global maximum. Example: an interval of 90000 with a cap of 60000
	 * gives 60000. Errors give null.
	 */
	public Long getOrderNotificationTimeoutMillis(final String vendorId) {
		try {
			final VendorDetails vendor = onerxCacheManager.getVendor(vendorId);
			if (vendor == null || vendor.getConcurrentDoctors() == null || vendor.getConcurrentDoctors() <= 0
					|| vendor.getRxNotificationInterval() <= 0) {
				return null;
			}
			return Math.min(vendor.getRxNotificationInterval(), OnerxConstants.MAX_ORDER_NOTIFICATION_TIMEOUT_MILLIS);
		} catch (final Exception e) {
			log.error("Error while resolving order notification timeout for vendor {}.", vendorId, e);
			return null;
		}
	}

	/**
	 * True when the vendor validates customer prescriptions, document links are attached and no
	 * validation result exists yet.
	 */
	public boolean isValidateRx(String vendorId, boolean isDocumentLink, String validationStatus) {
		boolean allowRxValidation = commonUtilityComponent
				.getVendorBooleanPropertyOrDefault(vendorId, "@_@allow.rx.valdation", false);
		log.info("allow rx validation is set {} for vendor {} ", allowRxValidation, vendorId);
		return allowRxValidation && BooleanUtils.isTrue(isDocumentLink) && StringUtils.isBlank(validationStatus);
	}

  /**
   * Builds one NEW notification with the notified doctor ids and names joined by commas. Empty
   * lists give null fields, and no single user is set.
   */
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

  /**
   * Works only for async-assignment vendors: it gets available doctors from the pool, adds the
   * test doctor, stores one notification and pushes a WebSocket message to each, then may message
   * admins on WhatsApp. Synchronous vendors do nothing here.
   */
  public void assignDoctorToPrescription(final String prescriptionId, final String rxVendorId,
      final String vendorPrescriptionRefrenceId, final String patientName) throws SystemException {
    boolean useAsyncDoctorAssignemnt = assignmentComponent.isAsyncSupported(rxVendorId);
    log.debug("Vendor support async assignment {}", useAsyncDoctorAssignemnt);

    if (useAsyncDoctorAssignemnt) {
      String vendorId = assignmentComponent.getVendorIdOrMasterVendorId(rxVendorId);
      List<NotificationEntity> notifications = new ArrayList<>();
      // Doctors are fetched under the pool vendor id.
      Set<String> availableDoctorIds = assignmentComponent.getAsyncAssignedDoctor(vendorId, prescriptionId);

      log.info("Available doctorIds {} for prescriptionId {}", availableDoctorIds, prescriptionId);
      // With no available doctors a notification is still saved, listing only the test doctor when
      // one is configured.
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

  /**
   * Optional WhatsApp to the vendor's admin contacts about a new request. Off by default; errors
   * are logged, not thrown.
   */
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
    // Closes or parks an open prescription that no doctor finished, in the background. Vendors
    // that allow cancellation get Canceled, with a reason that depends on whether a doctor was
    // assigned, and the final webhooks. Others keep it open with hold-after-cancellation set:
    // Draft if unassigned, Hold if a doctor had it. Notifications expire in both cases.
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
      // Expires notifications under the prescription's own vendor id.
      notificatonComponent.expireNotificationByPrescriptionId(prescriptionId, prescriptionEntity.getVendorId());

      if(vendor.isAllowCancelAfterDrUnavailable()) {
        PrescriptionDetails prescriptionDetails = prescriptionMapper.toPrescriptionDetails(prescriptionEntity);
        sendApprovedPrescriptionWebhook(prescriptionDetails);
      }
    } else {
      log.info("Prescription cannot be cancelled. Prescription Status is {}", prescriptionEntity.getStatus());
      // Here the closed case expires notifications under the pool vendor id.
      String vendorId = assignmentComponent.getVendorIdOrMasterVendorId(prescriptionEntity.getVendorId());
      notificatonComponent.expireNotificationByPrescriptionId(prescriptionId, vendorId);
    }
  }

  /**
   * Reassigns each prescription in the map (prescription id to doctor id). Each entry needs access
   * rights, a vendor that allows reassignment, a matching doctor pool, Draft or Hold status, and
   * no call started within the reassign threshold. Processing stops with an exception at the first
   * failing entry; earlier entries have already been saved.
   */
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
        // Example: with a 300000 ms threshold, a call started 4 minutes ago blocks reassignment
        // and one started 6 minutes ago does not.
        List<CallAuditEntity> filteredList = list.stream().filter(
                it -> it.getInitTimeMillis() != null && (it.getInitTimeMillis() + reassignThresholdMillis) > System.currentTimeMillis())
            .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(filteredList)) {
          throw new UserInputException(
              "Reassignment cannot be done as doctor activley looking into this prescription since last 5 minutes.");
        }
      }

      // Current assignment time is reset; the first assignment time is kept when already set.
      prescriptionEntity.setAssignmentTimeMillis(System.currentTimeMillis());
      if (prescriptionEntity.getFirstAssignmentTimeMillis() == null) {
        prescriptionEntity.setFirstAssignmentTimeMillis(System.currentTimeMillis());
      }
      prescriptionEntity.setDoctorId(entry.getValue());
      prescriptionEntity.setAssigned(true);
      prescriptionRepository.save(prescriptionEntity);

      // A blocking failure is only logged, and the reassignment stands.
      try {
        assignmentComponent.blockDoctorForRx(prescriptionEntity.getDoctorId(), prescriptionEntity.getVendorId(),prescriptionEntity.getId());
      } catch (Exception e) {
        log.error("Error while blocking doctor. Reason {}", e.getMessage());
      }
    }
  }

  /**
   * Lists all call audits of the prescription under its stored vendor.
   */
  public List<CallAudit> getAllCallHistoryByPrescription(final String prescriptionId,
      final String vendorId) throws UserInputException {
    PrescriptionEntity prxEntity = prescriptionRepository.findById(prescriptionId).orElse(null);
    if (prxEntity == null) {
      throw new ResourceNotFoundException(
          "No Prescription found for the order with Prescription id " + prescriptionId);
    }
    return callAuditComponent.getAllByRxIdAndVendorId(prescriptionId, prxEntity.getVendorId(), true);
  }

  /**
   * Returns a presigned S3 URL for the recording. When none can be made, it asks the Lambda to
   * upload the recording and returns the partner's original URL in the meantime.
   */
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

  /**
   * Lists presigned download URLs for the session vendor's calls on an order. Calls without a
   * stored recording are left out. Keys are built the same way as audioRecordingKey.
   */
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

  /**
   * Null config or a failed token call gives null.
   */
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

  /**
   * Reopens a closed order as an unassigned Draft, clearing doctor, hold reason, hold count and
   * validation status and recording the reopen reason. ROOT callers name the vendor in the
   * request. Draft or Hold orders throw.
   */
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

	/**
	 * Update the attributes of the patient whose id matches {@code request}'s
	 * patientId, inside the prescription's {@code allPatients} json column. Only
	 * Approved prescriptions can be edited. Only the supplied non-null fields
	 * (name, age, month, gender) are updated and only actual changes are audited.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void updatePatientAttributes(final String prescriptionId,
			final PrescriptionPatientBasicDetails request)
			throws UserInputException, ForbiddenAccessException, SystemException {
		// A blank id or a missing body throws before anything is loaded.
		if (StringUtils.isBlank(prescriptionId) || request == null) {
			throw new UserInputException("Invalid patient attributes update request.");
		}
		PrescriptionEntity prxEntity = prescriptionRepository.findById(prescriptionId)
				.orElseThrow(() -> new ResourceNotFoundException("Prescription not found."));
		if (!"Approved".equalsIgnoreCase(prxEntity.getStatus())) {
			throw new UserInputException("Only Approved prescriptions can be updated.");
		}

		// Works on the stored JSON tree so fields unknown to the DTO survive the write back.
		ArrayNode allPatientsNode = loadAllPatientsNode(prxEntity);
		ObjectNode patientNode = findPatientNode(allPatientsNode, request.getPatientId());

		// bind the target patient through the DTO to compare against the request
		PrescriptionPatient patient;
		try {
			patient = objectMapper.treeToValue(patientNode, PrescriptionPatient.class);
		} catch (JsonProcessingException e) {
			log.error("Unreadable patient in allPatients for prescription {}", prescriptionId, e);
			throw new SystemException("Something went wrong while reading patient attributes.");
		}

		String userId = getUserId();
		long now = System.currentTimeMillis();
		final String TYPE_PATIENT = "PATIENT";
		// The audit uses the stored id text, else the requested id. Example: a node without id and
		// request id 1 is audited as "1".
		String auditPatientId = patientNode.path("id").asText(String.valueOf(request.getPatientId()));
		List<PrescriptionAttributeAuditEntity> audits = new ArrayList<>();

		if (StringUtils.isNotBlank(request.getName())) {
			String newName = request.getName().trim();
			// Length is checked after trimming: 100 characters pass, 101 throw.
			if (newName.length() > 100) {
				throw new UserInputException("Name cannot exceed 100 characters.");
			}
			if (!StringUtils.equals(StringUtils.defaultString(patient.getName()), newName)) {
				audits.add(buildAudit(prescriptionId, TYPE_PATIENT, auditPatientId, null, null,
						"Name", patient.getName(), newName, userId, now));
				patient.setName(newName);
			}
		}
		if (request.getAge() != null) {
			// Age years must be 0 to 120 inclusive.
			if (request.getAge() < 0 || request.getAge() > 120) {
				throw new UserInputException("Please provide valid age.");
			}
			if (!Objects.equals(patient.getAgeYear(), request.getAge())) {
				audits.add(buildAudit(prescriptionId, TYPE_PATIENT, auditPatientId, null, null,
						"Age Year", String.valueOf(patient.getAgeYear()),
						String.valueOf(request.getAge()), userId, now));
				patient.setAgeYear(request.getAge());
			}
		}
		if (request.getMonth() != null) {
			if (request.getMonth() < 0 || request.getMonth() > 11) {
				throw new UserInputException("Please provide valid age months (0-11).");
			}
			if (!Objects.equals(patient.getAgeMonth(), request.getMonth())) {
				audits.add(buildAudit(prescriptionId, TYPE_PATIENT, auditPatientId, null, null,
						"Age Month", String.valueOf(patient.getAgeMonth()),
						String.valueOf(request.getMonth()), userId, now));
				patient.setAgeMonth(request.getMonth());
			}
		}
		if (StringUtils.isNotBlank(request.getGender())) {
			// Gender is stored upper-case, so "male" and "MALE" compare equal once stored.
			String newGender = request.getGender().trim().toUpperCase();
			if (!StringUtils.equals(StringUtils.defaultString(patient.getGender()), newGender)) {
				audits.add(buildAudit(prescriptionId, TYPE_PATIENT, auditPatientId, null, null,
						"Gender", patient.getGender(), newGender, userId, now));
				patient.setGender(newGender);
			}
		}

		// No real change throws, and nothing is saved.
		if (audits.isEmpty()) {
			throw new UserInputException("No changes detected in patient attributes.");
		}

		// write only the editable fields back onto the original node so the
		// other properties of the stored patient are kept
		patientNode.put("name", patient.getName());
		patientNode.put("gender", patient.getGender());
		// Age fields are written only when present, so a null does not put a JSON null over a
		// stored value.
		if (patient.getAgeYear() != null) {
			patientNode.put("ageYear", patient.getAgeYear());
		}
		if (patient.getAgeMonth() != null) {
			patientNode.put("ageMonth", patient.getAgeMonth());
		}
		try {
			// The whole array is serialised back, with every other patient unchanged.
			prxEntity.setAllPatients(objectMapper.writeValueAsString(allPatientsNode));
		} catch (JsonProcessingException e) {
			log.error("Failed to serialise allPatients for prescription {}", prescriptionId, e);
			throw new SystemException("Something went wrong while updating patient attributes.");
		}
		prxEntity.setUpdateBy(userId);
		prxEntity.setUpdatedTimeMillis(now);
		prescriptionRepository.save(prxEntity);
		// Audits are saved after the prescription in the same transaction.
		attributeAuditRepository.saveAll(audits);
	}

	/**
	 * Load the prescription's allPatients json column as a mutable ArrayNode. If it
	 * does not contain a patients array, it is rebuilt through the prescription
	 * mapper.
	 */
	private ArrayNode loadAllPatientsNode(final PrescriptionEntity prxEntity) throws SystemException {
		try {
			if (StringUtils.isNotBlank(prxEntity.getAllPatients())) {
				JsonNode node = objectMapper.readTree(prxEntity.getAllPatients());
				if (node != null && node.isArray()) {
					return (ArrayNode) node;
				}
			}
			// The fallback rebuilds the array from mapper output, so a blank or non-array column
			// is replaced on save.
			return (ArrayNode) objectMapper.valueToTree(
					prescriptionMapper.toPrescriptionDetails(prxEntity).getAllPatients());
		} catch (JsonProcessingException e) {
			log.error("Invalid allPatients JSON for prescription {}", prxEntity.getId(), e);
			throw new SystemException("Stored patient data of this prescription is invalid.");
		}
	}

	/**
	 * Find the patient object within the allPatients array matching the id. When
	 * no patient carries an id, the id is taken as the index in the array.
	 */
	private ObjectNode findPatientNode(final ArrayNode allPatients, final Integer patientId)
			throws UserInputException {
		if (allPatients == null || allPatients.size() == 0) {
			throw new UserInputException("No patient found on this prescription.");
		}
		// A request without a patient id is accepted only when there is exactly one patient.
		if (patientId == null) {
			if (allPatients.size() == 1 && allPatients.get(0).isObject()) {
				return (ObjectNode) allPatients.get(0);
			}
			throw new UserInputException("Please select the patient to update.");
		}
		ObjectNode match = null;
		boolean anyId = false;
		for (JsonNode node : allPatients) {
			if (node.isObject() && node.has("id")) {
				anyId = true;
				// Ids are compared as ints. A non-numeric id reads as -1.
				if (node.get("id").asInt(-1) == patientId.intValue()) {
					if (match != null) {
						throw new UserInputException("Duplicate patient id " + patientId + " on this prescription.");
					}
					match = (ObjectNode) node;
				}
			}
		}
		// The index fallback applies only when no element has an id at all. Example: request id 1
		// on two id-less patients picks the second.
		if (match == null && !anyId && patientId >= 0 && patientId < allPatients.size()
				&& allPatients.get(patientId.intValue()).isObject()) {
			match = (ObjectNode) allPatients.get(patientId.intValue());
		}
		if (match == null) {
			throw new UserInputException("Patient not found on this prescription.");
		}
		return match;
	}

	/**
	 * Update Dosage, Days, Quantity, Frequency, Preference and Type of medicines of
	 * an Approved prescription. Every change is audited.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void updateMedicineAttributes(final String prescriptionId,
			final List<PrescriptionMedicineDetails> requestMedicines)
			throws UserInputException, ForbiddenAccessException, SystemException {
		if (StringUtils.isBlank(prescriptionId) || CollectionUtils.isEmpty(requestMedicines)) {
			throw new UserInputException("Invalid medicine attributes update request.");
		}
		PrescriptionEntity prxEntity = prescriptionRepository.findById(prescriptionId)
				.orElseThrow(() -> new ResourceNotFoundException("Prescription not found."));
		if (!"Approved".equalsIgnoreCase(prxEntity.getStatus())) {
			throw new UserInputException("Only Approved prescriptions can be updated.");
		}

		String userId = getUserId();
		long now = System.currentTimeMillis();
		final String TYPE_MEDICINE = "MEDICINE";
		// The vendor's day limit applies to edits of approved medicines too.
		int maxDays = commonUtilityComponent.getMaxDaysRxWritingAllowed(prxEntity.getVendorId());
		List<PrescriptionAttributeAuditEntity> audits = new ArrayList<>();

		// Keyed by medicine row id. Rows without an id cannot be edited.
		Map<Long, PrescriptionMedicineEntity> existingMap = prxEntity.getMedicines().stream()
				.filter(m -> m.getId() != null)
				.collect(Collectors.toMap(PrescriptionMedicineEntity::getId, m -> m));

		for (PrescriptionMedicineDetails reqMed : requestMedicines) {
			// An unknown id aborts the update. With rollbackFor Exception, earlier in-memory
			// changes are rolled back.
			if (reqMed == null || reqMed.getId() == null || !existingMap.containsKey(reqMed.getId())) {
				throw new UserInputException("Medicine " + (reqMed == null ? null : reqMed.getId())
						+ " not found on this prescription.");
			}
			PrescriptionMedicineEntity existing = existingMap.get(reqMed.getId());
			boolean medChanged = false;
			// Each field is compared after trimming, and only real changes are audited and
			// applied.
			if (reqMed.getDosage() != null
					&& !StringUtils.equals(StringUtils.defaultString(existing.getDosage()), reqMed.getDosage().trim())) {
				audits.add(buildAudit(prescriptionId, TYPE_MEDICINE, null, existing.getId(),
						existing.getMedicineName(), "Dosage", existing.getDosage(), reqMed.getDosage().trim(),
						userId, now));
				existing.setDosage(reqMed.getDosage().trim());
				medChanged = true;
			}
			// Days are validated only when they change.
			if (reqMed.getDays() != null && !Objects.equals(existing.getDays(), reqMed.getDays())) {
				validateMedicineDays(existing, reqMed.getDays(), maxDays);
				audits.add(buildAudit(prescriptionId, TYPE_MEDICINE, null, existing.getId(),
						existing.getMedicineName(), "Days", String.valueOf(existing.getDays()),
						String.valueOf(reqMed.getDays()), userId, now));
				existing.setDays(reqMed.getDays());
				medChanged = true;
			}
			if (reqMed.getQuantity() != null && !Objects.equals(existing.getQuantity(), reqMed.getQuantity())) {
				// Negative quantities are refused; zero is allowed.
				if (reqMed.getQuantity() < 0) {
					throw new UserInputException(
							"Quantity of " + existing.getMedicineName() + " cannot be negative.");
				}
				audits.add(buildAudit(prescriptionId, TYPE_MEDICINE, null, existing.getId(),
						existing.getMedicineName(), "Quantity", String.valueOf(existing.getQuantity()),
						String.valueOf(reqMed.getQuantity()), userId, now));
				existing.setQuantity(reqMed.getQuantity());
				medChanged = true;
			}
			if (reqMed.getFrequency() != null && !StringUtils.equals(
					StringUtils.defaultString(existing.getFrequency()), reqMed.getFrequency().trim())) {
				audits.add(buildAudit(prescriptionId, TYPE_MEDICINE, null, existing.getId(),
						existing.getMedicineName(), "Frequency", existing.getFrequency(),
						reqMed.getFrequency().trim(), userId, now));
				existing.setFrequency(reqMed.getFrequency().trim());
				medChanged = true;
			}
			if (reqMed.getPreference() != null && !StringUtils.equals(
					StringUtils.defaultString(existing.getPreference()), reqMed.getPreference().trim())) {
				audits.add(buildAudit(prescriptionId, TYPE_MEDICINE, null, existing.getId(),
						existing.getMedicineName(), "Preference", existing.getPreference(),
						reqMed.getPreference().trim(), userId, now));
				existing.setPreference(reqMed.getPreference().trim());
				medChanged = true;
			}
			if (reqMed.getType() != null && !StringUtils.equals(StringUtils.defaultString(existing.getType()),
					reqMed.getType().trim())) {
				audits.add(buildAudit(prescriptionId, TYPE_MEDICINE, null, existing.getId(),
						existing.getMedicineName(), "Type", existing.getType(), reqMed.getType().trim(),
						userId, now));
				existing.setType(reqMed.getType().trim());
				medChanged = true;
			}
			// Per-medicine stamps only for medicines that changed.
			if (medChanged) {
				existing.setUpdateBy(userId);
				existing.setUpdatedTimeMillis(now);
			}
		}

		if (audits.isEmpty()) {
			throw new UserInputException("No changes detected.");
		}
		prxEntity.setUpdateBy(userId);
		prxEntity.setUpdatedTimeMillis(now);
		prescriptionRepository.save(prxEntity);
		attributeAuditRepository.saveAll(audits);
	}

	/**
	 * Check the days of a medicine against the allowed range; chronic medicines
	 * need at least 30 days.
	 */
	private void validateMedicineDays(final PrescriptionMedicineEntity medicine, final int days, final int maxDays)
			throws UserInputException {
		if (days < 0) {
			throw new UserInputException("Days of " + medicine.getMedicineName() + " cannot be negative.");
		}
		if (days > maxDays) {
			throw new UserInputException("Medicine " + StringUtils.defaultString(medicine.getMedicineName())
					+ " cannot be prescribed for more than " + maxDays + " days.");
		}
		// Example: a chronic medicine with 20 days throws and 30 passes. The maximum is checked
		// first.
		if (BooleanUtils.isTrue(medicine.getChronic()) && days < 30) {
			throw new UserInputException("Chronic medicine " + StringUtils.defaultString(medicine.getMedicineName())
					+ " must be prescribed for at least " + 30 + " days.");
		}
	}

	/**
	 * patientId is set for patient edits, and medicine id and name for medicine edits; the other
	 * slots stay null.
	 */
	private PrescriptionAttributeAuditEntity buildAudit(final String rxId, final String type,
			final String patientId, final Long medId, final String medName, final String field,
			final String oldVal, final String newVal, final String userId, final long now) {
		return PrescriptionAttributeAuditEntity.builder().prescriptionId(rxId).updateType(type)
				.patientId(patientId).medicineId(medId).medicineName(medName).fieldName(field)
				.oldValue(oldVal).newValue(newVal).updatedBy(userId).updatedTimeMillis(now).build();
	}

	/**
	 * Update the Call Rating for a prescription order in the database so that it
	 * can be used for audit later
	 * 
	 * @param prescriptionId         The id of the {@link PrescriptionEntity} to rate
	 * @param prescriptionCallRating The call rating to store
	 * @throws UserInputException
	 * @throws SystemException
	 */
	@Transactional(rollbackFor = Exception.class)
	public void updateCallRating(final String prescriptionId,
			final PrescriptionCallRating prescriptionCallRating) throws UserInputException, SystemException {
		log.info("Received Call Rating request for order {}", prescriptionId);
		Optional<PrescriptionEntity> prxEntity = prescriptionRepository.findById(prescriptionId);
		if (!prxEntity.isPresent()) {
			throw new ResourceNotFoundException(
					"No Prescription found for the order with Prescription code " + prescriptionId);
		}

		// Only closed prescriptions can be rated.
		if ("Draft".equals(prxEntity.get().getStatus())
				|| "Hold".equals(prxEntity.get().getStatus())) {
			throw new UserInputException("The prescription " + prescriptionId
					+ " is in progress with status " + prxEntity.get().getStatus().toLowerCase()
					+ " and cannot be audited");
		}

		try {
			List<PrescriptionCallRatingEntity> existingRatings = prescriptionCallRatingRepository.findAllByPrescriptionIdOrderByIdDesc(prescriptionId);
			// The newest existing rating is overwritten in place. A new row is made only for the
			// first rating.
			PrescriptionCallRatingEntity entity = existingRatings.isEmpty() ? new PrescriptionCallRatingEntity() : existingRatings.get(0);
			
			if (entity.getId() == null) {
				entity.setPrescriptionId(prescriptionId);
			}

			// Populate or overwrite the entity
			entity.setOrderApplicable(prescriptionCallRating.getOrderApplicable());
			entity.setInvalidForAudit(prescriptionCallRating.getInvalidForAudit());
			entity.setOrderInvalidType(prescriptionCallRating.getOrderInvalidType());
			entity.setCallQuality(prescriptionCallRating.getCallQuality());
			entity.setDecisionAndAction(prescriptionCallRating.getDecisionAndAction());
			entity.setFacialSnapshotAudit(prescriptionCallRating.getFacialSnapshotAudit());
			
			// Match percentage and evidence reason keep their stored values when omitted. The
			// other fields are replaced, nulls included.
			if (prescriptionCallRating.getMatchPercentage() != null) {
				entity.setMatchPercentage(prescriptionCallRating.getMatchPercentage());
			}
			if (prescriptionCallRating.getEvidenceReason() != null) {
				entity.setEvidenceReason(prescriptionCallRating.getEvidenceReason());
			}
			
			entity.setTotalPoints(prescriptionCallRating.getTotalPoints());
			entity.setRemarks(prescriptionCallRating.getRemarks());
			entity.setImprovement(prescriptionCallRating.getImprovement());
			entity.setParameters(prescriptionCallRating.getParameters());
			entity.setAuditedBy(getUserId());
			// The create time is reset on every update.
			entity.setCreateTimeMillis(System.currentTimeMillis());

			prescriptionCallRatingRepository.save(entity);
			
			// Compliance is saved in the same transaction, so its failure rolls back the rating
			// too.
			saveComplianceDataToDb(prescriptionId, prescriptionCallRating.getCompliance());
		} catch (Exception e) {
			log.error("Error while Rating call of order {}", prescriptionId, e);
			// The cause text falls back to the exception class name when there is no message.
			String cause = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.getClass().getSimpleName();
			throw new SystemException("Something went wrong while Rating call of order: " + cause, e);
		}
	}

	/**
	 * API that triggers webhook for video consultation status sent by the doctor
	 *
	 * @param orderStatusResponseEntity
	 * @throws ForbiddenAccessException
	 * @throws UserInputException
	 */
	public void sendVideoConsultationStatusAsWebhook(final OrderStatusResponseEntity orderStatusResponseEntity)
			throws ForbiddenAccessException, UserInputException {
		// Only a logged-in doctor who owns the prescription may report video events.
		if (getUserContext() == null) {
			throw new ForbiddenAccessException("You donot have permission to trigger webhook");
		}
		String doctorId = getDoctorId();
		if (StringUtils.isBlank(doctorId)) {
			throw new ForbiddenAccessException("You donot have permission to trigger webhook");
		}

		Optional<PrescriptionEntity> prxEntity = prescriptionRepository
				.findById(orderStatusResponseEntity.getMyrxPrescriptionReferenceId());
		if (!prxEntity.isPresent()) {
			throw new ResourceNotFoundException("No Prescription found for the order");
		}
		if (!doctorId.equalsIgnoreCase(prxEntity.get().getDoctorId())) {
			log.error("Doctor donot have permission to access the prescription");
			throw new ForbiddenAccessException("You donot have permission to access the prescription");
		}

		if (!"Draft".equals(prxEntity.get().getStatus())
				&& !"Hold".equals(prxEntity.get().getStatus())) {
			String message = "The prescription has already been " + prxEntity.get().getStatus().toLowerCase()
					+ " and webhook cannot be sent";
			String event = orderStatusResponseEntity.getStatus();
			// LEFT events arriving after closing are logged at info instead of error.
			if ("PATIENT_LEFT".equals(event) || "DOCTOR_LEFT".equals(event)) {
				log.info("{} for rx {}: {}", event, prxEntity.get().getId(), message);
			} else {
				log.error(message);
			}
			throw new UserInputException(message);
		}
		String status = orderStatusResponseEntity.getStatus();
		// Only the four join and leave events are accepted.
		if (!StringUtils.equals("PATIENT_JOINED", status)
				&& !StringUtils.equals("PATIENT_LEFT", status)
				&& !StringUtils.equals("DOCTOR_JOINED", status)
				&& !StringUtils.equals("DOCTOR_LEFT", status)) {
			throw new UserInputException("Invalid Status sent.");
		}
		// Doctor timing is updated before the webhook.
		videoCallAuditComponent.updateDoctorCallTiming(prxEntity.get().getVideoConsultationUrl(), status);

		sendOrderStatusWebhook(prxEntity.get().getVendorId(), prxEntity.get().getId(),
				prxEntity.get().getVendorPrescriptionRefrenceId(), orderStatusResponseEntity.getStatus(), null,
				System.currentTimeMillis(), getAssignedDoctorFromDoctorId(doctorId, prxEntity.get().getId()),
				null, null);
	}

	/**
	 * On finalisation, for the patient and for the doctor, sends a LEFT event when the webhook
	 * history has more JOINED than LEFT events. Example: 2 joins and 1 leave send one
	 * PATIENT_LEFT. Errors are logged so finalisation continues.
	 */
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
					// The doctor block is built once and only when needed.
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

	/**
	 * The room name is the URL with the fixed room host prefix removed. A blank URL does nothing.
	 */
	private void deleteVideoRoom(final String url) {
		if (StringUtils.isBlank(url)) {
			return;
		}
		String roomName = url.replace("https://rooms.example/", "");
		videoCallingRepository.deleteRoom(roomName);
	}

	/**
	 * Lists the video recordings of a prescription's room. Access is allowed to ROOT, the owning
	 * vendor, or a chemist whose pharmacy fulfilled a prescription of the full-fledged pool
	 * vendor.
	 */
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
		// Denied access is reported as not found.
		if (entity == null || !("ROOT".equalsIgnoreCase(loggedinUserVendorId)
				|| entity.getVendorId().equalsIgnoreCase(loggedinUserVendorId) || isChemistAuthorized)) {
			throw new ResourceNotFoundException("Prescription not found.");
		}

		// Only video-consultation types have a room.
		if (!"POST_ORDER_VC".equals(entity.getType()) && !"PRE_ORDER_VC".equals(entity.getType())) {
			throw new UserInputException("No Video consultation attached to the given prescription.");
		}

		String roomName = OneRxUtil.getRoomNameFromDailyUrl(entity.getVideoConsultationUrl());
		if (StringUtils.isBlank(roomName)) {
			throw new UserInputException("No Video consultation room attached to the given prescription.");
		}

		RecordingListResponse recordingListResponse = videoCallingRepository.searchRecordingsByRoomName(roomName);
		List<VideoRecordingItem> items = new ArrayList<>();
		// Each recording is copied field by field into the response type.
		for (RecordingItem recordingItem : recordingListResponse.getData()) {
			VideoRecordingItem item = new VideoRecordingItem();
			BeanUtils.copyProperties(recordingItem, item);
			items.add(item);
		}

		return items;
	}

	/**
	 * The signed access URL is valid for 15 × 60 = 900 seconds.
	 */
	public String getVideoFile(final String prescriptionId, final String videoId) throws SystemException {
		return videoCallingRepository.getVideoAccessUrl(videoId, 15 * 60);
	}

	/**
	 * Records the doctor's verdict on a customer-uploaded prescription. Approval closes it as
	 * Approved with validation status CUSTOMER_RX_APPROVED, sends the validation and final
	 * webhooks and releases the doctor. Rejection only records the validation result and reason,
	 * leaving status and assignment as they were. Duplicate calls after unassignment return
	 * silently.
	 */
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
				// Because the validation status is CUSTOMER_RX_APPROVED,
				// sendPrescriptionOrderWebhook does not upload the prescription file.
				sendApprovedPrescriptionWebhook(prescriptionDetails);
				assignmentComponent.releaseDoctor(prescriptionEntity.getDoctorId(), prescriptionEntity.getVendorId(),
						prescriptionEntity.getId(), prescriptionEntity.getVendorPrescriptionRefrenceId());
			} else if ("CUSTOMER_RX_REJECTED".equalsIgnoreCase(updatePrescriptionStatusRequest.getStatus())) {
				// Status and assignment stay unchanged, so the doctor can go on with the
				// consultation.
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

	/**
	 * Looks up the order history of the given molecules by the patient's phone. Empty molecules
	 * give an empty list without a lookup.
	 */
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

	/**
	 * Uses the configured day window. A blank phone gives an empty list.
	 */
	public List<SkuOrderHistory> getSkuOrderHistory(final Set<String> molecules, final String phone, final String currentRxId, final String vendorId) {
		log.info("getting skuOrder history");
		if (CollectionUtils.isEmpty(molecules) || StringUtils.isBlank(phone)) {
			return Collections.emptyList();
		}
		return sqlRepository.getOrderedSkuSinceLastXDays(skuHistoryThresholdDays, vendorId, molecules, phone, currentRxId);
	}

	/**
	 * Admin cancellation of a Draft or Hold prescription with a mandatory reason. The path and
	 * body ids must match, non-ROOT admins may cancel only their own vendor's prescriptions, and
	 * the final webhooks are sent.
	 */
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

	/**
	 * Activates scheduled prescriptions within the window: each create time becomes now and the
	 * prescription is broadcast. A SystemException for one prescription is logged and the loop
	 * continues.
	 */
	public void executeScheduledPrescriptions(final long startTimeMillis, final long endTimeMillis) {
		List<ScheduledPrescriptionDetail> scheduledPrescriptions = sqlRepository.getAllScheduledPrescriptions(startTimeMillis, endTimeMillis);
		for (ScheduledPrescriptionDetail spd : scheduledPrescriptions) {
			try {
				PrescriptionEntity prxEntity = prescriptionRepository.findById(spd.getPrescriptionId()).orElse(null);
				if (prxEntity == null) {
					continue;
				}
				// The create time becomes the activation time.
				prxEntity.setCreateTimeMillis(System.currentTimeMillis());
				prescriptionRepository.save(prxEntity);
				assignDoctorToPrescription(spd.getPrescriptionId(), spd.getVendorId(), spd.getPharmacyOrderId(), spd.getPatientName());
			} catch (SystemException e) {
				log.error("assignDoctorToPrescription error for scheduled prescriptions {} vendorId {} ", spd.getPrescriptionId(), spd.getVendorId());
			}
		}
	}

	/**
	 * Manually activates a scheduled, unassigned Draft ahead of its window.
	 */
	public void adminActivateScheduledRx(final String prescriptionId) throws UserInputException, ForbiddenAccessException, SystemException {
		PrescriptionEntity entity = prescriptionRepository.findById(prescriptionId).orElse(null);
		if (entity == null) {
			throw new ResourceNotFoundException("Prescription not found.");
		}
		checkAuthorizationContext(prescriptionId, entity.getVendorId());
		// Only a scheduled Draft with no doctor can be activated.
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

	/**
	 * Handles a patient's callback request once per prescription per process. Approved, Rejected
	 * and Draft throw. Any other status, such as Hold or Canceled, is reset to an unassigned Draft
	 * and reassigned: async vendors by broadcast, sync vendors by a direct pick.
	 */
	public void processRxCallbackRequest(final String prescriptionId) throws UserInputException, SystemException {
		// Repeated requests return quietly, without any checks.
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
			// Reset before saving, so reassignment starts from a clean Draft.
			prxEntity.setStatus("Draft");
			prxEntity.setOnHoldCount(0);
			prxEntity.setHoldOrRejectionReason(null);
			prxEntity.setDoctorId(null);
			// Flags are cleared so assignment goes ahead normally.
			prxEntity.setCreatedInNonWorkingHour(false);
			prxEntity.setHoldAfterCancellation(false);
			prescriptionRepository.save(prxEntity);
			String patientName = patientComponent.getPatientName(prxEntity.getPatientId());
			// Synchronous vendors get a doctor directly.
			if (assignmentComponent.isAsyncSupported(prxEntity.getVendorId())) {
				assignDoctorToPrescription(prxEntity.getId(), prxEntity.getVendorId(), prxEntity.getVendorPrescriptionRefrenceId(), patientName);
			} else {
				String docId = assignmentComponent.getSyncAssignedDoctor(prxEntity.getVendorId());
				prxEntity.setAssignmentTimeMillis(System.currentTimeMillis());
				prxEntity.setDoctorId(docId);
				prxEntity.setAssigned(true);
			}
			// Marked only after the reset and reassignment succeed.
			CALLBACK_REQUEST_RX.put(prescriptionId, true);
			sendWhatsappToAdmin(patientName, prxEntity.getVendorPrescriptionRefrenceId(), prxEntity.getVendorId());
		}
	}

	/**
	 * Merges medicine details from the request into the stored prescription in the background.
	 */
	@Async
	public void updateMedicineDetails(final PrescriptionDetails savedPrescriptionDetails, final CreatePrescriptionRequest cpr) {
		PrescriptionEntity prxEntity = prescriptionRepository.findById(savedPrescriptionDetails.getId()).orElse(null);
		prescriptionMapper.updateMedicineDetails(cpr, prxEntity);
		prescriptionRepository.save(prxEntity);
	}

	/**
	 * Creates a video room valid from the preferred start (or now) until the preferred end (or
	 * now) plus the configured duration, records it for audit and returns its URL. Any failure
	 * returns null.
	 */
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
			// Example: an end at second 1000 with a duration of 86400 gives exp 87400.
			CreateRoomRequest payload = new CreateRoomRequest();
			// Add video duration for the calling url
			payload.getProperties().put("exp", endTime / 1000 + videoCallDurationInSeconds);
			// nbf is the start time in seconds.
			payload.getProperties().put("nbf", startTime / 1000);
			// Room hosted in the ap-south-1 region.
			payload.getProperties().put("geo", "ap-south-1");
			CreateRoomResponse createRoomRespose = videoCallingRepository.createRoom(payload);
			createVideoCallAuditEntity(createRoomRespose, orderId, vendorId);
			return createRoomRespose.getUrl();
		} catch (Exception e) {
			log.error("Error while creating vc room", e);
		}
		return null;
	}

	/**
	 * Stores the room id, name, URL, order and vendor. The full room response is kept as JSON when
	 * it can be serialised.
	 */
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
