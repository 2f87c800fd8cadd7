/*
 * Calls vendor webhook URLs over OkHttp and keeps an audit row for every attempt, whether it
 * succeeded or not. JSON events go through processPrescriptionWebhookRequest. File uploads go
 * through the private upload, called once by the order upload methods and repeatedly by the retry
 * method. Both share addHeaders for the vendor's headers and token, execute for the HTTP call, and
 * audit for the history row. The history can later be paged and read back, limited to the caller's
 * vendor unless the caller is ROOT.
 */
package com.cyralor.onerx.service.component;

import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.notifications.WebhookHistoryDetails;
import com.cyralor.onerx.model.notifications.WebhookHistoryRequest;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.service.entity.WebhookAuditHistoryEntity;
import com.cyralor.onerx.service.pojo.Webhook;
import com.cyralor.onerx.service.repository.WebhookAuditHistoryRepository;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * Sends a vendor's webhooks (JSON events and prescription file uploads) to the URLs of its webhook configuration,
 * with its auth headers and OAuth token, and records every call in the webhook audit history.
 */
@Component(WebhookComponent.BEAN_NAME)
public class WebhookComponent extends UserContext {

    private static final Logger log = LogManager.getLogger(WebhookComponent.class);

    public static final String BEAN_NAME = "webhookComponent";
    /** The event of a prescription file upload; a "Success" one marks the order's file as uploaded. */
    private static final String RX_UPLOAD_EVENT = "RX_UPLOAD";
    /**
     * These two strings are the only statuses written to the audit; an upload counts as done only
     * when its status equals SUCCESS.
     */
    private static final String SUCCESS = "Success";
    private static final String FAILED = "Failed";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String DEFAULT_FILE_ATTRIBUTE = "file";
    /**
     * A caller whose vendor id is ROOT can read every vendor's history and payloads. As a filter
     * value, ROOT means no vendor filter.
     */
    private static final String ROOT_VENDOR = "ROOT";
    /** History columns a search may sort on. */
    private static final List<String> SORTABLE = Arrays.asList("id", "vendorId", "prescriptionId", "pharmacyOrderId",
            "eventName", "httpMethod", "status", "triggeredTimeMillis");

    /**
     * Values below 1 still give one attempt.
     */
    @Value("${webhook.upload.max.attempts:3}")
    private int maxUploadAttempts;

    /**
     * This is the base pause. With the defaults, the pause after attempt 1 is 2000 ms and after
     * attempt 2 is 4000 ms, and there is none after the last attempt.
     */
    @Value("${webhook.upload.retry.delay.millis:2000}")
    private long uploadRetryDelayMillis;

    @Resource(name = WebhookAuditHistoryRepository.BEAN_NAME)
    private WebhookAuditHistoryRepository webhookAuditHistoryRepository;

    @Autowired
    private OkHttpClient okHttpClient;

    @Autowired
    private ObjectMapper objectMapper;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Sends the payload as JSON with the method to the URL; nothing is sent to a blank URL. Failures are logged and
     * recorded, never thrown.
     */
    public void processPrescriptionWebhookRequest(final String vendorId, final Object payload, final String url,
            final String pharmacyOrderId, final HttpMethod method, final String prescriptionId,
            final Webhook webhookConfig, final String authToken, final String eventName) {
        if (StringUtils.isBlank(url)) {
            log.info("No webhook URL for event {} of vendor {}", eventName, vendorId);
            return;
        }
        // A null method is sent as POST, and the name used is also the one recorded in the audit.
        final String httpMethod = method == null ? HttpMethod.POST.name() : method.name();
        // The body stays null and the status FAILED when serialization throws, and the audit below
        // still records the attempt.
        String body = null;
        String status = FAILED;
        try {
            body = objectMapper.writeValueAsString(payload);
            final Request.Builder request = new Request.Builder().url(url)
                    .method(httpMethod, RequestBody.create(JSON, body));
            addHeaders(request, webhookConfig, authToken);
            // Any non-2xx answer comes back as FAILED. A network exception lands in the catch with
            // the status still FAILED.
            status = execute(request.build(), vendorId, eventName);
        } catch (final Exception e) {
            log.error("Webhook {} to vendor {} failed for rx {}", eventName, vendorId, prescriptionId, e);
        }
        // Reached on every path after the URL check, so each attempted event leaves exactly one
        // history row.
        audit(vendorId, prescriptionId, pharmacyOrderId, eventName, httpMethod, status, body);
    }

    /** Uploads the order's prescription file to its upload URL now; true when the vendor accepted it. */
    public boolean uploadOrderedPrescriptionSync(final String pharmacyOrderId, final String prescriptionId,
            final String vendorId, final String uploadUrl, final byte[] fileContent, final String contentType,
            final String fileUploadAttributeName, final Webhook webhookConfig, final String authToken,
            final Map<String, Object> fileInfoAttributes) {
        // Any content type containing "html", in any case, gives the .html name; everything else,
        // including a null type, gives .pdf. For example, "text/HTML" for order ORD1 gives
        // ORD1.html.
        final String fileName = pharmacyOrderId + (StringUtils.containsIgnoreCase(contentType, "html") ? ".html" : ".pdf");
        return upload(vendorId, prescriptionId, pharmacyOrderId, uploadUrl, fileName, fileContent, contentType,
                fileUploadAttributeName, webhookConfig, authToken, fileInfoAttributes);
    }

    /** uploadOrderedPrescriptionSync on another thread. */
    @Async
    public void uploadOrderedPrescription(final String pharmacyOrderId, final String prescriptionId,
            final String vendorId, final String uploadUrl, final byte[] fileContent, final String contentType,
            final String fileUploadAttributeName, final Webhook webhookConfig, final String authToken,
            final Map<String, Object> fileInfoAttributes) {
        uploadOrderedPrescriptionSync(pharmacyOrderId, prescriptionId, vendorId, uploadUrl, fileContent, contentType,
                fileUploadAttributeName, webhookConfig, authToken, fileInfoAttributes);
    }

    /**
     * On another thread, uploads the prescription PDF to the vendor's prescription-end URL under its file attribute,
     * trying up to webhook.upload.max.attempts times with a growing pause (the delay times the attempt number).
     */
    @Async
    public void uploadPrescriptionWebhookWithRetries(final String pharmacyOrderId, final String prescriptionId,
            final String vendorId, final Webhook webhookConfig, final String fileName, final byte[] fileContent,
            final String authToken) {
        if (webhookConfig == null || StringUtils.isBlank(webhookConfig.getWebhookUrlForPrescriptionEnd())) {
            log.info("No prescription upload URL for vendor {}", vendorId);
            return;
        }
        // Each attempt is a separate upload call, so a vendor that fails three times leaves three
        // FAILED RX_UPLOAD rows in the history.
        final int attempts = Math.max(1, maxUploadAttempts);
        for (int attempt = 1; attempt <= attempts; attempt++) {
            if (upload(vendorId, prescriptionId, pharmacyOrderId, webhookConfig.getWebhookUrlForPrescriptionEnd(),
                    fileName, fileContent, "application/pdf", webhookConfig.getFileUploadAttributeName(),
                    webhookConfig, authToken, null)) {
                return;
            }
            if (attempt < attempts) {
                try {
                    // The pause grows linearly. Attempt n waits uploadRetryDelayMillis times n
                    // before attempt n+1 starts.
                    Thread.sleep(uploadRetryDelayMillis * attempt);
                } catch (final InterruptedException e) {
                    // The interrupt flag is restored for the executor, and retrying stops without
                    // the final error log.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        log.error("Prescription {} of order {} not uploaded to vendor {} after {} attempts", prescriptionId,
                pharmacyOrderId, vendorId, attempts);
    }

    /** The JSON sent by one recorded webhook call; null when unknown or of another vendor than the caller's. */
    public String getWebhookPayload(final long id) {
        final WebhookAuditHistoryEntity entity = webhookAuditHistoryRepository.findById(id).orElse(null);
        // A non-ROOT caller asking for another vendor's row gets null, the same answer as for an
        // id that does not exist.
        if (entity == null || (!ROOT_VENDOR.equals(getVendorId()) && !StringUtils.equals(getVendorId(),
                entity.getVendorId()))) {
            return null;
        }
        return entity.getPayload();
    }

    /**
     * One page of the recorded webhook calls, newest first unless another sort is asked. Callers outside ROOT see only
     * their own vendor's; the search text matches an order or prescription id exactly.
     */
    public DataTableResponse<List<WebhookHistoryDetails>> getWebhookHistory(final WebhookHistoryRequest filter)
            throws UserInputException {
        // Paging must have a limit of at least 1 and an offset that is not negative; a missing
        // filter fails the same way.
        if (filter == null || filter.getLimit() < 1 || filter.getOffset() < 0) {
            throw new UserInputException("Invalid limit or offset.");
        }
        // Only ROOT may choose the vendor, or leave it blank to see all vendors. Every other
        // caller is held to its own vendor id, whatever the filter says.
        final String vendorId = ROOT_VENDOR.equals(getVendorId()) ? filter.getVendorId() : getVendorId();
        if (StringUtils.isBlank(vendorId) && !ROOT_VENDOR.equals(getVendorId())) {
            throw new UserInputException("No vendor given.");
        }
        // The always-true start lets each optional filter append itself with " and".
        final StringBuilder where = new StringBuilder(" where 1 = 1");
        final Map<String, Object> params = new HashMap<>();
        if (StringUtils.isNotBlank(vendorId) && !ROOT_VENDOR.equals(vendorId)) {
            where.append(" and w.vendorId = :vendorId");
            params.put("vendorId", vendorId);
        }
        if (StringUtils.isNotBlank(filter.getSearchText())) {
            where.append(" and (w.pharmacyOrderId = :text or w.prescriptionId = :text)");
            params.put("text", filter.getSearchText().trim());
        }
        // The sort field is checked against SORTABLE because it is pasted into the query text.
        // Anything else, including null, falls back to the trigger time.
        final String sortBy = SORTABLE.contains(filter.getSortBy()) ? filter.getSortBy() : "triggeredTimeMillis";
        // Only "ASC", in any case, sorts ascending; every other value, including null, sorts
        // descending.
        final String direction = "ASC".equalsIgnoreCase(filter.getOrderBy()) ? "asc" : "desc";

        final TypedQuery<Long> count = entityManager.createQuery(
                "select count(w) from WebhookAuditHistoryEntity w" + where, Long.class);
        final TypedQuery<WebhookAuditHistoryEntity> page = entityManager.createQuery(
                "select w from WebhookAuditHistoryEntity w" + where + " order by w." + sortBy + " " + direction
                        + ", w.id " + direction, WebhookAuditHistoryEntity.class);
        // Both queries are built from the same where clause, so they take the same parameters.
        params.forEach((name, value) -> {
            count.setParameter(name, value);
            page.setParameter(name, value);
        });
        page.setFirstResult(filter.getOffset());
        page.setMaxResults(filter.getLimit());

        final DataTableResponse<List<WebhookHistoryDetails>> response = new DataTableResponse<>();
        // The total counts every row that matches, not just the rows on this page, so a table can
        // page through it.
        response.setRecordsTotal(count.getSingleResult());
        response.setData(page.getResultList().stream().map(entity -> {
            final WebhookHistoryDetails details = new WebhookHistoryDetails();
            // The payload is left out of the list rows; getWebhookPayload returns it one row at a
            // time.
            BeanUtils.copyProperties(entity, details, "payload");
            return details;
        }).collect(Collectors.toList()));
        return response;
    }

    /** One multipart upload of a file, with the extra form fields, recorded as an RX_UPLOAD call. */
    private boolean upload(final String vendorId, final String prescriptionId, final String pharmacyOrderId,
            final String url, final String fileName, final byte[] fileContent, final String contentType,
            final String fileAttribute, final Webhook webhookConfig, final String authToken,
            final Map<String, Object> formFields) {
        // For uploads, the audit payload describes the file (URL, name, type, size, form fields)
        // instead of holding the file's bytes.
        final Map<String, Object> record = new LinkedHashMap<>();
        record.put("url", url);
        record.put("fileName", fileName);
        record.put("contentType", contentType);
        record.put("sizeBytes", fileContent == null ? 0 : fileContent.length);
        if (formFields != null) {
            record.put("fileInfoAttributes", formFields);
        }
        String status = FAILED;
        try {
            // A blank URL or empty content is recorded as a FAILED upload without sending a
            // request.
            if (StringUtils.isBlank(url) || fileContent == null || fileContent.length == 0) {
                log.error("Nothing to upload, or no upload URL, for rx {} of vendor {}", prescriptionId, vendorId);
            } else {
                // The file part uses the field name "file" and type application/octet-stream when
                // the configured ones are blank.
                final MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart(StringUtils.defaultIfBlank(fileAttribute, DEFAULT_FILE_ATTRIBUTE), fileName,
                                RequestBody.create(MediaType.parse(StringUtils.defaultIfBlank(contentType,
                                        "application/octet-stream")), fileContent));
                if (formFields != null) {
                    for (final Map.Entry<String, Object> field : formFields.entrySet()) {
                        if (field.getKey() != null && field.getValue() != null) {
                            // A String value is sent as it is; any other value is sent as its JSON
                            // text. For example, 5 becomes "5" and a list becomes a JSON array.
                            // Null keys and null values are skipped.
                            body.addFormDataPart(field.getKey(), field.getValue() instanceof String
                                    ? (String) field.getValue() : objectMapper.writeValueAsString(field.getValue()));
                        }
                    }
                }
                final Request.Builder request = new Request.Builder().url(url).post(body.build());
                addHeaders(request, webhookConfig, authToken);
                status = execute(request.build(), vendorId, RX_UPLOAD_EVENT);
            }
        } catch (final Exception e) {
            log.error("Upload of rx {} to vendor {} failed", prescriptionId, vendorId, e);
        }
        // If the record cannot be serialized, the audit row is still written with a null payload.
        String payload = null;
        try {
            payload = objectMapper.writeValueAsString(record);
        } catch (final Exception e) {
            log.warn("Could not write the upload record of rx {}", prescriptionId, e);
        }
        audit(vendorId, prescriptionId, pharmacyOrderId, RX_UPLOAD_EVENT, HttpMethod.POST.name(), status, payload);
        // True only when the vendor answered with a 2xx status.
        return SUCCESS.equals(status);
    }

    /** The vendor's configured headers, then its OAuth token as the Authorization header when there is one. */
    private static void addHeaders(final Request.Builder request, final Webhook webhookConfig, final String authToken) {
        // Entries with a blank name or a null value are skipped.
        if (webhookConfig != null && webhookConfig.getAuthHeaders() != null) {
            webhookConfig.getAuthHeaders().forEach((name, value) -> {
                if (StringUtils.isNotBlank(name) && value != null) {
                    request.header(name, value);
                }
            });
        }
        if (StringUtils.isNotBlank(authToken)) {
            // OkHttp's header() replaces earlier values with the same name, so the token overrides
            // any configured Authorization header.
            request.header("Authorization", authToken);
        }
    }

    /**
     * Returns SUCCESS for a 2xx answer and FAILED for any other code, after logging it. IO errors
     * are thrown to the caller, and the response is always closed by the try block.
     */
    private String execute(final Request request, final String vendorId, final String eventName) throws Exception {
        try (Response response = okHttpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                return SUCCESS;
            }
            log.error("Vendor {} answered {} {} with HTTP {}", vendorId, request.method(), eventName, response.code());
            return FAILED;
        }
    }

    /** Records the call; a failure to record is only logged. */
    private void audit(final String vendorId, final String prescriptionId, final String pharmacyOrderId,
            final String eventName, final String httpMethod, final String status, final String payload) {
        try {
            final WebhookAuditHistoryEntity entity = new WebhookAuditHistoryEntity();
            entity.setVendorId(vendorId);
            entity.setPrescriptionId(prescriptionId);
            entity.setPharmacyOrderId(pharmacyOrderId);
            entity.setEventName(eventName);
            entity.setHttpMethod(httpMethod);
            entity.setStatus(status);
            entity.setPayload(payload);
            // The time is taken when the row is written, which is after the HTTP call has
            // finished.
            entity.setTriggeredTimeMillis(System.currentTimeMillis());
            webhookAuditHistoryRepository.save(entity);
        } catch (final Exception e) {
            log.error("Could not record webhook {} of vendor {} for rx {}", eventName, vendorId, prescriptionId, e);
        }
    }
}
