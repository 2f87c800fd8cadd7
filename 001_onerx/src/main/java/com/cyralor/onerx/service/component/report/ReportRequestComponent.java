/*
 * Keeps report requests in the repository and moves them through REQUESTED, IN_PROGRESS, COMPLETED
 * and FAILED. create stores a request with its filters as JSON, and dispatch sends a build payload
 * to a Lambda function without waiting for the result. The builder then reports back through
 * markInProgress, completeFromCallback and failFromCallback. list closes requests that stayed
 * non-terminal past staleMinutes by looking for the expected object in S3, and download issues a
 * presigned GET url for a completed, unexpired file. reportKey must give the same key at dispatch
 * and at reconciliation, because the stale check looks for the object under that recomputed key.
 */
package com.cyralor.onerx.service.component.report;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.report.TranscriptionAuditReportRequest;
import com.cyralor.onerx.model.reporting.ReportBuildPayload;
import com.cyralor.onerx.model.reporting.ReportDownloadResponse;
import com.cyralor.onerx.model.reporting.ReportRequestDetails;
import com.cyralor.onerx.service.constant.ReportCode;
import com.cyralor.onerx.service.constant.ReportRequestStatus;
import com.cyralor.onerx.service.entity.ReportRequestEntity;
import com.cyralor.onerx.service.repository.ReportRequestRepository;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.lambda.LambdaClient;
import software.amazon.awssdk.services.lambda.model.InvocationType;
import software.amazon.awssdk.services.lambda.model.InvokeRequest;
import software.amazon.awssdk.services.lambda.model.InvokeResponse;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;

/** Creates report requests and reconciles them against S3. */
@Component(ReportRequestComponent.BEAN_NAME)
public class ReportRequestComponent {

	private static final Logger log = LogManager.getLogger(ReportRequestComponent.class);

	public static final String BEAN_NAME = "reportRequestComponent";

	/**
	 * Stored as the trigger type on every request made through create.
	 */
	public static final String TRIGGER_REQUESTED = "REQUESTED";

	// most recent requests only
	private static final int LIST_LIMIT = 50;

	@Resource(name = "reportRequestRepository")
	private ReportRequestRepository repository;

	@Autowired
	private ObjectMapper objectMapper;

	@Autowired
	private S3Presigner s3Presigner;

	@Autowired
	private S3Client s3Client;

	@Autowired
	private LambdaClient lambdaClient;

	/**
	 * Used both as the presigned url's signature lifetime and as the validity figure returned to
	 * the caller.
	 */
	@Value("${reporting.download.valid.minutes:30}")
	private int downloadValidMinutes;

	/**
	 * Sets how long a completed report stays downloadable: expiresOn = processedOn +
	 * retentionDays, so 30 days adds 2,592,000,000 ms.
	 */
	@Value("${reporting.retention.days:30}")
	private int retentionDays;

	/**
	 * Defaults to blank, and a blank value makes dispatch fail the request at once instead of
	 * invoking anything.
	 */
	@Value("${reporting.lambda.function:}")
	private String lambdaFunction;

	@Value("${reporting.bucket}")
	private String reportsBucket;

	/**
	 * Leading and trailing slashes are stripped in reportKey, so "/reports/" and "reports" give
	 * the same keys.
	 */
	@Value("${reporting.prefix:reports}")
	private String reportsPrefix;

	@Value("${reporting.transcriptions.bucket}")
	private String transcriptionsBucket;

	@Value("${reporting.transcriptions.prefix:transcriptions}")
	private String transcriptionsPrefix;

	// a request stuck non-terminal this long gets its S3 object checked instead of just waiting
	@Value("${reporting.stale.minutes:60}")
	private long staleMinutes;

	/** Records the request and returns it. */
	public ReportRequestDetails create(ReportCode reportCode, String vendorId, String requestedBy,
			Object filters, String subDetails) throws SystemException {

		String filtersJson;
		try {
			// The filters are kept as JSON text so that filters(entity, type) can read them back
			// later as a typed object.
			filtersJson = objectMapper.writeValueAsString(filters);
		} catch (Exception ex) {
			throw new SystemException("Could not serialise report filters", ex);
		}

		// subDetails is cut to 500 characters by abbreviate, which ends it with "...".
		// attemptCount starts at 0, and only markInProgress raises it.
		ReportRequestEntity entity = ReportRequestEntity.builder()
				.id(UUID.randomUUID().toString())
				.vendorId(vendorId)
				.triggerType(TRIGGER_REQUESTED)
				.reportCode(reportCode.name())
				.subDetails(StringUtils.abbreviate(subDetails, 500))
				.request(filtersJson)
				.status(ReportRequestStatus.REQUESTED.name())
				.requestedBy(requestedBy)
				.requestedOn(System.currentTimeMillis())
				.attemptCount(0)
				.containsPii(Boolean.TRUE)
				.build();

		repository.save(entity);
		log.info("Report request {} ({}) created by {} for vendor {}", entity.getId(), reportCode, requestedBy,
				vendorId);

		return toDetails(entity);
	}

	/**
	 * Root callers get the newest 50 requests for the report code across all vendors; others get
	 * only their own vendor's newest 50, in both cases ordered by requestedOn descending.
	 */
	public List<ReportRequestDetails> list(ReportCode reportCode, String vendorId, boolean root) {
		List<ReportRequestEntity> rows = root
				? repository.findByReportCodeOrderByRequestedOnDesc(reportCode.name(),
						PageRequest.of(0, LIST_LIMIT))
				: repository.findByVendorIdAndReportCodeOrderByRequestedOnDesc(vendorId, reportCode.name(),
						PageRequest.of(0, LIST_LIMIT));

		List<ReportRequestDetails> out = new ArrayList<>();
		for (ReportRequestEntity entity : rows) {
			// Each row may be reconciled and saved before it is mapped, so listing can change a
			// stored status from IN_PROGRESS or REQUESTED to COMPLETED or FAILED.
			out.add(toDetails(reconcileIfStale(entity)));
		}
		return out;
	}

	/**
	 * Returns the stored state as it is, without the stale check that list applies.
	 */
	public ReportRequestDetails details(String id) throws ResourceNotFoundException {
		return toDetails(load(id));
	}

	/**
	 * Returns a fresh presigned GET url for a completed report.
	 * The scope check here is what keeps one vendor from retrieving another vendor's files.
	 */
	public ReportDownloadResponse download(String id, String vendorId, boolean root)
			throws ResourceNotFoundException, ForbiddenAccessException, UserInputException {

		ReportRequestEntity entity = repository.findById(id)
				.orElseThrow(() -> new ResourceNotFoundException("Report not found"));

		// Root callers skip the vendor comparison; all other callers must match the entity's
		// stored vendorId.
		if (!root && !StringUtils.equals(vendorId, entity.getVendorId())) {
			throw new ForbiddenAccessException("Report belongs to another client");
		}

		// Requires COMPLETED, a file key and an expiry still in the future, so expired or
		// unfinished reports are refused.
		if (!isDownloadable(entity)) {
			throw new UserInputException("Report is not ready for download (status " + entity.getStatus() + ")");
		}

		// The Content-Disposition override makes the browser save the object under the stored
		// fileName rather than the key's uuid name.
		GetObjectPresignRequest presign = GetObjectPresignRequest.builder()
				.signatureDuration(Duration.ofMinutes(downloadValidMinutes))
				.getObjectRequest(GetObjectRequest.builder()
						.bucket(entity.getFileBucket())
						.key(entity.getFileKey())
						.responseContentDisposition("attachment; filename=\"" + entity.getFileName() + "\"")
						.build())
				.build();

		// A new url is signed on every call, so each download link is valid for
		// downloadValidMinutes from the time of the request.
		String url = s3Presigner.presignGetObject(presign).url().toString();

		log.info("Report {} download link issued to vendor {} (valid {} min)", id, vendorId, downloadValidMinutes);

		return new ReportDownloadResponse(url, entity.getFileName(), downloadValidMinutes);
	}

	/** Starts the build. Returns the request as it stands, whether that is requested or failed. */
	public ReportRequestDetails dispatch(String id, TranscriptionAuditReportRequest filters)
			throws ResourceNotFoundException {
		ReportRequestEntity entity = load(id);

		if (StringUtils.isBlank(lambdaFunction)) {
			return fail(entity, "Report builder is not configured here (reporting.lambda.function)");
		}

		try {
			String json = objectMapper.writeValueAsString(payload(entity, filters));

			// EVENT invocation is asynchronous: Lambda queues the payload and returns without
			// running the build. The outcome arrives only through the callbacks or through stale
			// reconciliation.
			InvokeResponse response = lambdaClient.invoke(InvokeRequest.builder()
					.functionName(lambdaFunction)
					.invocationType(InvocationType.EVENT)
					.payload(SdkBytes.fromUtf8String(json))
					.build());

			// A status outside 200–299 means the event was not accepted, so the request is failed
			// here rather than left waiting until it goes stale.
			if (response.statusCode() < 200 || response.statusCode() >= 300) {
				return fail(entity, "Report builder refused the request (HTTP " + response.statusCode() + ")");
			}

			log.info("Report {} handed to Lambda {}", id, lambdaFunction);
			// The status is left at REQUESTED; the builder moves it forward via markInProgress.
			return toDetails(entity);
		} catch (Exception ex) {
			// Serialisation errors and SDK errors both become a FAILED request returned to the
			// caller instead of a thrown exception.
			log.error("Report {} could not be handed to Lambda {}: {}", id, lambdaFunction, ex.getMessage());
			return fail(entity, "Could not start the report builder: " + ex.getMessage());
		}
	}

	/**
	 * Both dates are parsed with the pattern "dd-MMM-yyyy, HH:mm", and the raw strings are passed
	 * along as labels. vendorId is taken from the filters, not from the entity.
	 */
	ReportBuildPayload payload(ReportRequestEntity entity, TranscriptionAuditReportRequest filters) {
		final String format = "dd-MMM-yyyy, HH:mm";
		return ReportBuildPayload.builder()
				.requestId(entity.getId())
				.reportCode(entity.getReportCode())
				.vendorId(filters.getVendorId())
				.doctorId(filters.getDoctorId())
				.fromMillis(DateTimeUtility.milliSecsFromDateString(filters.getAuditDateAfter(), format))
				.toMillis(DateTimeUtility.milliSecsFromDateString(filters.getAuditDateBefore(), format))
				.fromLabel(filters.getAuditDateAfter())
				.toLabel(filters.getAuditDateBefore())
				.transcriptionsBucket(transcriptionsBucket)
				.transcriptionsPrefix(transcriptionsPrefix)
				.reportsBucket(reportsBucket)
				.reportKey(reportKey(entity))
				.fileName(fileName(entity))
				.build();
	}

	/** {prefix}/{vendor}/{REPORT_CODE}/{requestId}.xlsx */
	String reportKey(ReportRequestEntity entity) {
		// A blank vendor folds into the "ROOT" folder. For example, prefix "/reports/", a blank
		// vendor and id abc give "reports/ROOT/{code}/abc.xlsx".
		return StringUtils.strip(reportsPrefix, "/") + "/"
				+ StringUtils.defaultIfBlank(entity.getVendorId(), "ROOT") + "/"
				+ entity.getReportCode() + "/"
				+ entity.getId() + ".xlsx";
	}

	String fileName(ReportRequestEntity entity) {
		// The name is built from requestedOn rather than the current time, so fileName returns the
		// same value at dispatch, at callback defaulting and at reconciliation.
		return entity.getReportCode().toLowerCase() + "_"
				+ DateTimeUtility.milliSecsToDateStringFormat(entity.getRequestedOn(), "yyyyMMdd_HHmm")
				+ ".xlsx";
	}

	/** Moves a requested report to in progress and counts the attempt. */
	public void markInProgress(String id) throws ResourceNotFoundException {
		ReportRequestEntity entity = load(id);
		// Only REQUESTED moves forward, so repeated or late calls are no-ops and attemptCount
		// counts real transitions.
		if (!ReportRequestStatus.REQUESTED.name().equals(entity.getStatus())) {
			return;
		}
		entity.setStatus(ReportRequestStatus.IN_PROGRESS.name());
		entity.setStartedOn(System.currentTimeMillis());
		// A null attemptCount is treated as 0, so the first transition records 1.
		entity.setAttemptCount((entity.getAttemptCount() == null ? 0 : entity.getAttemptCount()) + 1);
		repository.save(entity);
	}

	/** Callback for a finished build whose file is in S3. */
	public void completeFromCallback(String id, String bucket, String key, String fileName, Long rowCount,
			Long sizeBytes) throws ResourceNotFoundException {
		ReportRequestEntity entity = load(id);
		// isFinal also covers FAILED and EXPIRED, so a completion arriving after a stale failure
		// is dropped and the request stays FAILED.
		if (isFinal(entity)) {
			log.info("Report {} already {}; COMPLETED callback ignored", id, entity.getStatus());
			return;
		}

		// Bucket and file name fall back to the configured bucket and the computed name, and null
		// counts become 0. The key is stored exactly as the builder sent it.
		complete(entity,
				StringUtils.defaultIfBlank(bucket, reportsBucket),
				key,
				StringUtils.defaultIfBlank(fileName, fileName(entity)),
				rowCount == null ? 0 : rowCount,
				sizeBytes == null ? 0 : sizeBytes);
	}

	/** Callback for a failed build. */
	public void failFromCallback(String id, String errorMessage) throws ResourceNotFoundException {
		ReportRequestEntity entity = load(id);
		// Only COMPLETED blocks this callback, so a FAILED callback still overwrites the message
		// and processedOn of an already FAILED or EXPIRED request.
		if (ReportRequestStatus.COMPLETED.name().equals(entity.getStatus())) {
			log.info("Report {} already COMPLETED; FAILED callback ignored", id);
			return;
		}
		fail(entity, StringUtils.defaultIfBlank(errorMessage, "Report builder failed"));
	}

	/**
	 * Closes a request whose builder never reported back: once it has gone stale,
	 * S3 is checked when the request is next looked at.
	 */
	ReportRequestEntity reconcileIfStale(ReportRequestEntity entity) {
		if (isFinal(entity)) {
			return entity;
		}

		// Age is measured from startedOn when the builder has reported start, otherwise from
		// requestedOn. With staleMinutes 60, a request started 61 minutes ago goes on to the S3
		// check, while one started 59 minutes ago is returned untouched.
		Long since = entity.getStartedOn() != null ? entity.getStartedOn() : entity.getRequestedOn();
		if (since == null || (System.currentTimeMillis() - since) < TimeUnit.MINUTES.toMillis(staleMinutes)) {
			return entity;
		}

		String key = reportKey(entity);
		try {
			// The key is recomputed with reportKey and the configured bucket, so this finds only
			// objects written under the key sent in the dispatch payload.
			HeadObjectResponse head = s3Client.headObject(HeadObjectRequest.builder()
					.bucket(reportsBucket)
					.key(key)
					.build());

			// the file was written but never reported back
			log.warn("Report {} was built but never reported back; closing it from S3", entity.getId());
			// The size comes from S3's content length. rowCount keeps whatever the entity already
			// held, which is 0 if the builder never reported it.
			complete(entity, reportsBucket, key, fileName(entity),
					entity.getRowCount() == null ? 0 : entity.getRowCount(),
					head.contentLength() == null ? 0 : head.contentLength());
		} catch (NoSuchKeyException ex) {
			// A missing object after the stale period means the build is treated as lost and the
			// request is closed as FAILED.
			fail(entity, "The report builder did not report back within " + staleMinutes + " minutes");
		} catch (Exception ex) {
			// S3 being unreachable must not break listing - checked again next call
			log.warn("Could not check S3 for stale report {}: {}", entity.getId(), ex.getMessage());
		}
		// The same entity instance is returned, changed in place when it was completed or failed.
		return entity;
	}

	/**
	 * Clears any earlier error message, so a request that reached COMPLETED shows no leftover
	 * failure text.
	 */
	void complete(ReportRequestEntity entity, String bucket, String key, String fileName, long rowCount,
			long sizeBytes) {
		long now = System.currentTimeMillis();
		entity.setStatus(ReportRequestStatus.COMPLETED.name());
		entity.setProcessedOn(now);
		entity.setFileBucket(bucket);
		entity.setFileKey(key);
		entity.setFileName(fileName);
		entity.setRowCount(rowCount);
		entity.setFileSizeBytes(sizeBytes);
		entity.setErrorMessage(null);
		entity.setExpiresOn(now + TimeUnit.DAYS.toMillis(retentionDays));
		repository.save(entity);
	}

	/**
	 * Leaves the file fields untouched and cuts the message to 2000 characters. The details
	 * returned to the caller already reflect the FAILED state.
	 */
	ReportRequestDetails fail(ReportRequestEntity entity, String errorMessage) {
		entity.setStatus(ReportRequestStatus.FAILED.name());
		entity.setProcessedOn(System.currentTimeMillis());
		entity.setErrorMessage(StringUtils.abbreviate(errorMessage, 2000));
		repository.save(entity);
		return toDetails(entity);
	}

	/**
	 * These three statuses are terminal; reconcileIfStale and completeFromCallback leave them
	 * unchanged.
	 */
	private static boolean isFinal(ReportRequestEntity entity) {
		String status = entity.getStatus();
		return ReportRequestStatus.COMPLETED.name().equals(status)
				|| ReportRequestStatus.FAILED.name().equals(status)
				|| ReportRequestStatus.EXPIRED.name().equals(status);
	}

	private ReportRequestEntity load(String id) throws ResourceNotFoundException {
		return repository.findById(id)
				.orElseThrow(() -> new ResourceNotFoundException("Report request " + id + " not found"));
	}

	/**
	 * Reads the JSON written by create back into the caller's type; any failure to parse is
	 * rethrown as SystemException.
	 */
	public <T> T filters(ReportRequestEntity entity, Class<T> type) throws SystemException {
		try {
			return objectMapper.readValue(entity.getRequest(), type);
		} catch (Exception ex) {
			throw new SystemException("Stored report filters are unreadable", ex);
		}
	}

	/**
	 * A null expiresOn counts as never expiring.
	 */
	private boolean isDownloadable(ReportRequestEntity entity) {
		return ReportRequestStatus.COMPLETED.name().equals(entity.getStatus())
				&& entity.getFileKey() != null
				&& (entity.getExpiresOn() == null || entity.getExpiresOn() > System.currentTimeMillis());
	}

	/**
	 * downloadable is computed at mapping time, so an expired report shows false without its
	 * stored status changing.
	 */
	private ReportRequestDetails toDetails(ReportRequestEntity entity) {
		return ReportRequestDetails.builder()
				.id(entity.getId())
				.reportCode(entity.getReportCode())
				.vendorId(entity.getVendorId())
				.subDetails(entity.getSubDetails())
				.status(entity.getStatus())
				.requestedBy(entity.getRequestedBy())
				.requestedOn(entity.getRequestedOn())
				.processedOn(entity.getProcessedOn())
				.rowCount(entity.getRowCount())
				.fileSizeBytes(entity.getFileSizeBytes())
				.fileName(entity.getFileName())
				.errorMessage(entity.getErrorMessage())
				.expiresOn(entity.getExpiresOn())
				.downloadable(isDownloadable(entity))
				.build();
	}

	/** Root callers see every vendor's requests. */
	public boolean isRoot(String vendorId) {
		// This is the same literal that reportKey uses as the folder for a blank vendor.
		return "ROOT".equals(vendorId);
	}
}
