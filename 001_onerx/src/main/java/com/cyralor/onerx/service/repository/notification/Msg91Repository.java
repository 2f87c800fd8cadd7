/*
 * Sends outbound notifications through the Msg91 HTTP API: click-to-call, WhatsApp template
 * messages, OTP SMS requests and email. Each public method builds a request object or query
 * string, serializes it to JSON with the inherited objectMapper and posts it with the inherited
 * okHttpClient, adding the shared accept, content-type and authkey headers. Every WhatsApp variant
 * fills a WhatsappRequest with one WhatsappComponent and passes it to the private
 * sendWhatsApp(WhatsappRequest), which does the HTTP call. Methods marked @Async run off the
 * caller's thread and return nothing. Failures are logged and turned into null or a success=false
 * response rather than thrown.
 */
package com.cyralor.onerx.service.repository.notification;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.service.component.CommonUtilityComponent;
import com.cyralor.onerx.service.pojo.Msg91EmailMessage;
import com.cyralor.onerx.service.pojo.Msg91OtpMessage;
import com.cyralor.onerx.service.pojo.TwoWayCall;
import com.cyralor.onerx.service.pojo.TwoWayCallResponse;
import com.cyralor.onerx.service.pojo.TwoWayCallResponseData;
import com.cyralor.onerx.service.pojo.whatsapp.WhatsappButtonParameterBody;
import com.cyralor.onerx.service.pojo.whatsapp.WhatsappComponent;
import com.cyralor.onerx.service.pojo.whatsapp.WhatsappParameterBody;
import com.cyralor.onerx.service.pojo.whatsapp.WhatsappRequest;
import com.cyralor.onerx.service.repository.SqlRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Resource;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Repository;

/**
 * Registered under BEAN_NAME; objectMapper, okHttpClient and the three-argument downloadAudioFile
 * are not declared here and come from CommonC2CRepository or its ancestors.
 */
@Repository(Msg91Repository.BEAN_NAME)
public class Msg91Repository extends CommonC2CRepository {

    private static final Logger log = LogManager.getLogger(Msg91Repository.class);

    public static final String BEAN_NAME = "msg91Repository";

    /**
     * Public WhatsApp template name that sendWhatsappForOTP uses for the passcode message.
     */
    public static final String ONERX_PASSCODE = "otp_passcode_1rx";

    /**
     * Each endpoint has a built-in default that a property of the same key overrides.
     */
    @Value("${msg91.click.to.call.url:https://control.msg91.com/api/v5/voice/call/ctc}")
    private String clickToCallEndpoint;

    @Value("${msg91.whatsapp.url:https://api.msg91.com/api/v5/whatsapp/whatsapp-outbound-message/bulk/}")
    private String whatsappEndpoint;

    @Value("${msg91.otp.url:https://control.msg91.com/api/v5/otp}")
    private String otpEndpoint;

    @Value("${msg91.email.url:https://control.msg91.com/api/v5/email/send}")
    private String emailEndpoint;

    /**
     * Header names shared by the WhatsApp, OTP and email requests; initiate2WayCalling writes the
     * same names as literals.
     */
    private static final String AUTH_KEY_HEADER = "authkey";

    private static final String CONTENT_TYPE_HEADER = "content-type";

    private static final String ACCEPT_HEADER = "accept";

    private static final String ORDER_CANCELLATION_TEMPLATE = "order_cancel_update";

    /**
     * Prefixed to phone numbers by plain string concatenation with no separator, so "9876543210"
     * becomes "919876543210"; callers must pass the number without its country code.
     */
    private static final String COUNTRY_CODE = "91";

    private static final String EN = "en";

    /**
     * Has no default value, so the property must be supplied for the bean to be created; the same
     * key authenticates every request sent from this class.
     */
    @Value("${msg91.auth.key}")
    private String msg91AuthKey;

    /**
     * Used as a prefix: sendWhatsappForOrderHoldWithCallBack appends the rx id directly, so the
     * configured value must end where the id should begin.
     */
    @Value("${onerx.app.rx.callback.url}")
    private String callbackUrl;

    @Resource(name = "sqlRepository")
    private SqlRepository sqlRepository;

    /**
     * Defaults to false; when true, initiate2WayCalling answers without contacting the service.
     */
    @Value("${c2c.call.disabled:false}")
    private Boolean callDisabled;

    @Resource(name = "commonUtilityComponent")
    private CommonUtilityComponent commonUtilityComponent;

    /**
     * Starts a click-to-call by posting the serialized TwoWayCall to clickToCallEndpoint and
     * mapping the reply through process2WayCallingResponse; never throws, returning success=false
     * for serialization, transport or parse errors.
     */
    public TwoWayCallResponse initiate2WayCalling(final TwoWayCall twoWayCallVO) {

        // With calls disabled the caller still receives a success flag and a fresh random UUID as
        // data, so downstream code that stores or logs an id keeps working without a real call.
        if (BooleanUtils.isTrue(callDisabled)) {
            return TwoWayCallResponse.builder().success(true).data(new TwoWayCallResponseData(UUID.randomUUID().toString()))
                    .build();
        }

        // This changes the shared inherited mapper, so from the first call onward every later
        // serialization through objectMapper in this class also omits null fields.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        String twoWayCallBodyString;
        try {
            // A serialization failure returns before any HTTP request is built, so nothing is
            // sent.
            twoWayCallBodyString = objectMapper.writeValueAsString(twoWayCallVO);
        } catch (JsonProcessingException e) {
            log.error("Error while creating msg91 2 way calling", e);
            return TwoWayCallResponse.builder().success(false).build();
        }

        log.info("Call request for msg91:" + twoWayCallVO);

        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, twoWayCallBodyString);

        Request request = new Request.Builder().url(clickToCallEndpoint).method("POST", body)
                .addHeader("accept", "application/json").addHeader("content-type", "application/json")
                .addHeader("authkey", this.msg91AuthKey).build();

        // The broad catch covers IOException from execute() as well as runtime errors, and the
        // try-with-resources closes the response after process2WayCallingResponse has read it.
        try (Response response = okHttpClient.newCall(request).execute()) {

            return process2WayCallingResponse(response);
        } catch (Exception e) {
            log.error("Error while creating msg91 2 way calling", e);
            return TwoWayCallResponse.builder().success(false).build();
        }
    }

    /**
     * Converts the raw reply to TwoWayCallResponse; if the body cannot be read or parsed, the
     * exception message is placed in message so callers see why instead of only success=false.
     */
    private TwoWayCallResponse process2WayCallingResponse(Response response) {

        try {
            // string() consumes the body stream, so it is read once here and the same text is both
            // logged and parsed.
            String responseBody = response.body().string();
            log.info("Call Response : {}", responseBody);
            TwoWayCallResponse twoWayCallResponse = objectMapper.readValue(responseBody, TwoWayCallResponse.class);
            return twoWayCallResponse;
        } catch (Exception e) {
            log.error("Error while parsing 2 way call response", e);
            return TwoWayCallResponse.builder().success(false).message(e.getMessage()).build();
        }
    }

    private Response sendWhatsApp(final WhatsappRequest whatsappRequest) {
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body;
        try {
            body = RequestBody.create(mediaType, objectMapper.writeValueAsString(whatsappRequest));
        } catch (JsonProcessingException e) {
            log.error("Error while sending whatsapp to user", e);
            return null;
        }

        log.info("whatsapp body {}", body);

        Request request = new Request.Builder().url(whatsappEndpoint).method("POST", body)
                .addHeader(ACCEPT_HEADER, "application/json").
                addHeader(CONTENT_TYPE_HEADER, "application/json").addHeader(AUTH_KEY_HEADER, msg91AuthKey).build();

        try (Response response = okHttpClient.newCall(request).execute()) {
            return response;
        } catch (Exception e) {
            // Only the template name is logged on failure, not the recipients or body values.
            String template = whatsappRequest.getPayload().getTemplate().getName();
            log.error("Error while sending whatsapp to user for template {}", template, e);
            return null;
        }
    }

    /**
     * Delegates to the inherited overload, supplying the header name and this class's auth key so
     * the download is authenticated the same way as the other requests.
     */
    public byte[] downloadAudioFile(final String audioUrl) throws SystemException {

        return downloadAudioFile(audioUrl, "authkey", msg91AuthKey);
    }

    /**
     * Runs asynchronously; a null or empty doctorIds set does nothing, and an empty contact lookup
     * stops before any request is built.
     */
    @Async
    public void sendWhatsAppToDoctor(final Set<String> doctorIds, final String patientName, final String orderId) {

        if (CollectionUtils.isNotEmpty(doctorIds)) {

            // Looks up phone numbers for all given doctors in one query; the result is passed on
            // as stored, with no COUNTRY_CODE prefix added.
            List<String> contacts = sqlRepository.getDoctorContactNumber(doctorIds);

            if (CollectionUtils.isEmpty(contacts)) {
                log.info("send whatsapp contact list is empty for orderId {} ", orderId);
                return;
            }

            // Goes through the list overload, which puts all contacts into one bulk message.
            sendWhatsApp(contacts, patientName, orderId);

        }
    }

    /**
     * Same message as sendWhatsAppToDoctor, but the caller supplies the contacts directly; null or
     * empty contacts send nothing.
     */
    @Async
    public void sendWhatsAppToAdmin(final String patientName, final String orderId, final List<String> contacts) {

        if (CollectionUtils.isEmpty(contacts)) {
            return;
        }

        sendWhatsApp(contacts, patientName, orderId);
    }

    /**
     * Sets only the recipients and the two body values, patient name in body_1 and order id in
     * body_2; the template name, namespace, language and integrated number stay as
     * WhatsappRequest's constructor leaves them.
     */
    private void sendWhatsApp(final List<String> contacts, final String patientName, final String orderId) {

        WhatsappRequest request = new WhatsappRequest();
        // The following get(0) calls address the component added here only while a new request's
        // to_and_components list starts out empty.
        request.getPayload().getTemplate().getTo_and_components().add(new WhatsappComponent());
        request.getPayload().getTemplate().getTo_and_components().get(0).setTo(contacts);
        request.getPayload().getTemplate().getTo_and_components().get(0).getComponents()
                .setBody_1(new WhatsappParameterBody());
        request.getPayload().getTemplate().getTo_and_components().get(0).getComponents().getBody_1()
                .setValue(patientName);
        request.getPayload().getTemplate().getTo_and_components().get(0).getComponents()
                .setBody_2(new WhatsappParameterBody());
        request.getPayload().getTemplate().getTo_and_components().get(0).getComponents().getBody_2().setValue(orderId);

        sendWhatsApp(request);
    }

    /**
     * Requests an OTP message: the details travel as query parameters and the params map is sent
     * as the JSON body; returns the response on success or failure of the HTTP status, and null if
     * serialization or the call throws.
     */
    public Response sendOTP(final Msg91OtpMessage otpMessage) {

        MediaType mediaType = MediaType.parse("application/json");

        StringBuilder sb = new StringBuilder();

        sb.append(otpEndpoint);
        // Values are appended without URL encoding, so they must already be URL-safe; a mobile of
        // "9876543210" yields mobile=919876543210.
        sb.append("?mobile=").append(COUNTRY_CODE + otpMessage.getMobile());
        sb.append("&template_id=").append(otpMessage.getTemplateId());
        sb.append("&otp=").append(otpMessage.getOtp());
        // The length is taken from the OTP string itself, so "4821" sends otp_length=4; getOtp()
        // must not be null here.
        sb.append("&otp_length=").append(otpMessage.getOtp().length());
        if (otpMessage.getOtpExpiry() != null) {
            // The otp_expiry parameter is left out entirely when no expiry is set.
            sb.append("&otp_expiry=").append(otpMessage.getOtpExpiry().intValue());
        }
        // Appended even when null, in which case the query carries the text "null".
        sb.append("&unicode=").append(otpMessage.getUnicode());
        RequestBody body = null;

        try {
            body = RequestBody.create(mediaType, objectMapper.writeValueAsString(otpMessage.getParams()));
        } catch (JsonProcessingException e) {
            log.error("Error while sending otp to user", e);
            return null;
        }

        Request request = new Request.Builder()
                .url(sb.toString())
                .method("POST", body)
                .addHeader(ACCEPT_HEADER, "application/json")
                .addHeader(CONTENT_TYPE_HEADER, "application/json")
                .addHeader(AUTH_KEY_HEADER, msg91AuthKey)
                .build();

        try (Response response = okHttpClient.newCall(request).execute()) {

            // A non-2xx status is not logged here; callers must check the returned response
            // themselves.
            if (response.isSuccessful()) {
                log.info("Otp sent successfully");
            }
            return response;
        } catch (Exception e) {
            log.error("Error while sending otp to user", e);
            return null;
        }
    }

    /**
     * Posts the serialized email message and returns the raw response body text; returns null if
     * serialization fails, the call throws or the response has no body.
     */
    public String sendEmail(final Msg91EmailMessage emailMessage) {
        try {
            String emailBody = objectMapper.writeValueAsString(emailMessage);

            MediaType mediaType = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(mediaType, emailBody);

            Request request = new Request.Builder()
                    .url(emailEndpoint)
                    .post(body)
                    .addHeader(ACCEPT_HEADER, "application/json")
                    .addHeader(CONTENT_TYPE_HEADER, "application/json")
                    .addHeader(AUTH_KEY_HEADER, msg91AuthKey)
                    .build();

            try (Response response = okHttpClient.newCall(request).execute()) {
                // The status only selects the log level; the body is returned either way, so an
                // error payload reaches the caller as a normal string.
                if (response.isSuccessful()) {
                    log.info("email sent successfully");
                } else {
                    log.warn("Email failed, status: {}", response.code());
                }
                return response.body() != null ? response.body().string() : null;

            } catch (Exception e) {
                log.error("Error while sending otp to user", e);
                return null;
            }
        } catch (Exception e) {
            log.error("Error while sending mail via Msg91 to user", e);
            return null;
        }
    }

    /**
     * Informs a customer that an order was cancelled; the vendor must have both an integrated
     * number and a namespace configured, otherwise nothing is sent and only an info line is
     * logged.
     */
    @Async
    public void sendWhatsappForOrderCancelltionDueToCallNotAnswered(final long createTimeMillis, final String vendorId, final String phone) {

        // Integrated number and namespace are read per vendor, so vendors can send from different
        // WhatsApp numbers and template namespaces.
        String integratedNumber = commonUtilityComponent.getVendorStringPropertyOrDefault(vendorId, "@_@whatsapp.integrated.number");

        if (StringUtils.isBlank(integratedNumber)) {
            log.info("Integrated number not configured for vendor id {}", vendorId);
            return;
        }

        String namespace = commonUtilityComponent.getVendorStringPropertyOrDefault(vendorId, "@_@whatsapp.namespace.id");

        if (StringUtils.isBlank(namespace)) {
            log.info("namespace not configured for vendor id {}", vendorId);
            return;
        }

        WhatsappRequest whatsappRequest = new WhatsappRequest();
            whatsappRequest.setIntegrated_number(integratedNumber);
        // Unlike the doctor and admin messages, this one sets the template name, namespace and
        // language explicitly.
        whatsappRequest.getPayload().getTemplate().setName(ORDER_CANCELLATION_TEMPLATE);
        whatsappRequest.getPayload().getTemplate().setNamespace(namespace);
        whatsappRequest.getPayload().getTemplate().getLanguage().setCode(EN);

        WhatsappComponent wc = new WhatsappComponent();
        wc.setTo(new ArrayList<>());
        wc.getTo().add(COUNTRY_CODE + phone);
        wc.getComponents().setBody_1(new WhatsappParameterBody());
        // The order creation time is formatted as a 12-hour clock with an AM/PM marker, so a
        // creation time of 14:05 shows as "02:05 PM" after the day, month and year.
        wc.getComponents().getBody_1().setValue(DateTimeUtility.milliSecsToDateStringFormat(createTimeMillis, "dd-MM-yyyy hh:mm a"));
        whatsappRequest.getPayload().getTemplate().getTo_and_components().add(wc);

        sendWhatsApp(whatsappRequest);
    }

    /**
     * Same vendor checks and request shape as the cancellation message, but the template name is
     * chosen by the caller and the only body value is the current time plus 60,000 ms.
     */
    @Async
    public void sendWhatsappForFirstHold(final String vendorId, final String phone, final String templateName) {

        String integratedNumber = commonUtilityComponent.getVendorStringPropertyOrDefault(vendorId, "@_@whatsapp.integrated.number");

        if (StringUtils.isBlank(integratedNumber)) {
            log.info("Integrated number not configured for vendor id {}", vendorId);
            return;
        }

        String namespace = commonUtilityComponent.getVendorStringPropertyOrDefault(vendorId, "@_@whatsapp.namespace.id");

        if (StringUtils.isBlank(namespace)) {
            log.info("namespace not configured for vendor id {}", vendorId);
            return;
        }

        WhatsappRequest whatsappRequest = new WhatsappRequest();
        whatsappRequest.setIntegrated_number(integratedNumber);
        whatsappRequest.getPayload().getTemplate().setName(templateName);
        whatsappRequest.getPayload().getTemplate().setNamespace(namespace);
        whatsappRequest.getPayload().getTemplate().getLanguage().setCode(EN);

        WhatsappComponent wc = new WhatsappComponent();
        wc.setTo(new ArrayList<>());
        wc.getTo().add(COUNTRY_CODE + phone);
        wc.getComponents().setBody_1(new WhatsappParameterBody());
        // time shown to the user is one minute from now
        wc.getComponents().getBody_1().setValue(DateTimeUtility.milliSecsToDateStringFormat(System.currentTimeMillis() + (60 * 1000), "dd-MM-yyyy hh:mm a"));
        whatsappRequest.getPayload().getTemplate().getTo_and_components().add(wc);

        sendWhatsApp(whatsappRequest);
    }

    /**
     * Sends the order-hold template with a callback link; this message sets no integrated number
     * or namespace, unlike the vendor-based methods.
     */
    @Async
    public void sendWhatsappForOrderHoldWithCallBack(final String rxId, final String pharmacyName, final String time,
                                                     final String date, final String phone) {
        // Plain concatenation: a callbackUrl ending in "/rx/" and rxId "R1" give "/rx/R1" at the
        // end of the link.
        final String url = callbackUrl + rxId;
        WhatsappRequest whatsappRequest = new WhatsappRequest();
        whatsappRequest.getPayload().getTemplate().setName("order_hold");
        whatsappRequest.getPayload().getTemplate().getLanguage().setCode(EN);

        WhatsappComponent wc = new WhatsappComponent();
        wc.setTo(new ArrayList<>());
        wc.getTo().add(COUNTRY_CODE + phone);
        // Body slots are positional in the template: pharmacy name, callback URL, time, date.
        wc.getComponents().setBody_1(new WhatsappParameterBody());
        wc.getComponents().setBody_2(new WhatsappParameterBody());
        wc.getComponents().setBody_3(new WhatsappParameterBody());
        wc.getComponents().setBody_4(new WhatsappParameterBody());

        wc.getComponents().getBody_1().setValue(pharmacyName);
        wc.getComponents().getBody_2().setValue(url);
        wc.getComponents().getBody_3().setValue(time);
        wc.getComponents().getBody_4().setValue(date);
        whatsappRequest.getPayload().getTemplate().getTo_and_components().add(wc);

        sendWhatsApp(whatsappRequest);
    }

    /**
     * Sends the prescription URL over WhatsApp. Skipped when no template name is
     * given. Body params: patient name, chemist name, prescription URL.
     */
    @Async
    public void sendWhatsappForChemistPrescription(final String patientName, final String prescriptionUrl,
                                                    final String phone, final String chemistName,
                                                    final String templateName) {
        if (StringUtils.isBlank(templateName)) {
            log.info("Chemist prescription WhatsApp skipped (no template configured) — patient={} chemist={} url={}",
                    patientName, chemistName, prescriptionUrl);
            return;
        }
        WhatsappRequest whatsappRequest = new WhatsappRequest();
        whatsappRequest.getPayload().getTemplate().setName(templateName);
        whatsappRequest.getPayload().getTemplate().getLanguage().setCode(EN);

        WhatsappComponent wc = new WhatsappComponent();
        wc.setTo(new java.util.ArrayList<>());
        // One recipient per message; the phone is prefixed with COUNTRY_CODE like every other
        // WhatsApp method here.
        wc.getTo().add(COUNTRY_CODE + phone);
        wc.getComponents().setBody_1(new WhatsappParameterBody());
        wc.getComponents().setBody_2(new WhatsappParameterBody());
        wc.getComponents().setBody_3(new WhatsappParameterBody());

        wc.getComponents().getBody_1().setValue(patientName);
        wc.getComponents().getBody_2().setValue(chemistName);
        wc.getComponents().getBody_3().setValue(prescriptionUrl);
        whatsappRequest.getPayload().getTemplate().getTo_and_components().add(wc);

        sendWhatsApp(whatsappRequest);
    }

    /**
     * Fraud alert sent in one WhatsApp call to all given phones on the same template.
     *
     * body_1 = pharmacyId, body_2 = clientName, body_3 = reason.
     */
    @Async
    public void sendWhatsappForFraudAlert(final java.util.Set<String> phones, final String pharmacyId,
                                           final String clientName, final String reason, final String templateName) {
        // A null set, an empty set or a blank template name all stop here before any request is
        // built.
        if (CollectionUtils.isEmpty(phones) || StringUtils.isBlank(templateName)) {
            log.info("Fraud alert WhatsApp skipped (no contacts or template) — pharmacy={} contacts={}", pharmacyId, phones);
            return;
        }
        WhatsappRequest whatsappRequest = new WhatsappRequest();
        whatsappRequest.getPayload().getTemplate().setName(templateName);
        whatsappRequest.getPayload().getTemplate().getLanguage().setCode(EN);

        WhatsappComponent wc = new WhatsappComponent();
        wc.setTo(new java.util.ArrayList<>());
        // Every phone gets the country prefix and the to list follows the set's iteration order;
        // {"9000000001","9000000002"} becomes two entries, "919000000001" and "919000000002".
        for (String p : phones) {
            wc.getTo().add(COUNTRY_CODE + p);
        }
        wc.getComponents().setBody_1(new WhatsappParameterBody());
        wc.getComponents().setBody_2(new WhatsappParameterBody());
        wc.getComponents().setBody_3(new WhatsappParameterBody());

        wc.getComponents().getBody_1().setValue(pharmacyId);
        wc.getComponents().getBody_2().setValue(clientName);
        wc.getComponents().getBody_3().setValue(reason);
        whatsappRequest.getPayload().getTemplate().getTo_and_components().add(wc);

        sendWhatsApp(whatsappRequest);
    }

    /**
     * Notifies the patient via WhatsApp that the consultation was cancelled.
     * Skipped when no template name is given. Body params: patient name,
     * chemist name, reason text.
     */
    @Async
    public void sendWhatsappForChemistConsultationCancelled(final String patientName, final String chemistName,
                                                             final String reason, final String phone,
                                                             final String templateName) {
        if (StringUtils.isBlank(templateName)) {
            log.info("Chemist cancellation WhatsApp skipped (no template configured) — patient={} chemist={} reason={}",
                    patientName, chemistName, reason);
            return;
        }
        // Built the same way as the prescription message, with the reason text in body_3 where
        // that message carries the URL.
        WhatsappRequest whatsappRequest = new WhatsappRequest();
        whatsappRequest.getPayload().getTemplate().setName(templateName);
        whatsappRequest.getPayload().getTemplate().getLanguage().setCode(EN);

        WhatsappComponent wc = new WhatsappComponent();
        wc.setTo(new java.util.ArrayList<>());
        wc.getTo().add(COUNTRY_CODE + phone);
        wc.getComponents().setBody_1(new WhatsappParameterBody());
        wc.getComponents().setBody_2(new WhatsappParameterBody());
        wc.getComponents().setBody_3(new WhatsappParameterBody());

        wc.getComponents().getBody_1().setValue(patientName);
        wc.getComponents().getBody_2().setValue(chemistName);
        wc.getComponents().getBody_3().setValue(reason);
        whatsappRequest.getPayload().getTemplate().getTo_and_components().add(wc);

        sendWhatsApp(whatsappRequest);
    }

    /**
     * Sends a video consultation link; this method sets no language code, so the language stays as
     * WhatsappRequest's constructor leaves it.
     */
    @Async
    public void sendWhatsappToPatientForVideoConsultation(final String patientName, final String url, final String phone,
                                                          final Integer time) {
        WhatsappRequest whatsappRequest = new WhatsappRequest();
        whatsappRequest.getPayload().getTemplate().setName("video_consultation_link");

        WhatsappComponent wc = new WhatsappComponent();
        wc.setTo(new ArrayList<>());
        wc.getTo().add(COUNTRY_CODE + phone);
        wc.getComponents().setBody_1(new WhatsappParameterBody());
        wc.getComponents().setBody_2(new WhatsappParameterBody());
        wc.getComponents().setBody_3(new WhatsappParameterBody());

        wc.getComponents().getBody_1().setValue(patientName);
        wc.getComponents().getBody_2().setValue(url);
        // time must not be null, since toString() is called on it to fill body_3.
        wc.getComponents().getBody_3().setValue(time.toString());
        whatsappRequest.getPayload().getTemplate().getTo_and_components().add(wc);

        sendWhatsApp(whatsappRequest);
    }

    /**
     * Uses a fixed template with body values ordered patient name, vendor name, then report URL,
     * so the URL is last here but second in the video message.
     */
    @Async
    public void sendWhatsappToPatientForDiagnosticReport(final String patientName, final String url, final String phone,
                                                         final String vendorName) {
        WhatsappRequest whatsappRequest = new WhatsappRequest();
        whatsappRequest.getPayload().getTemplate().setName("pharmacy_report_download");
        whatsappRequest.getPayload().getTemplate().getLanguage().setCode("en");

        WhatsappComponent wc = new WhatsappComponent();
        wc.setTo(new ArrayList<>());
        wc.getTo().add(COUNTRY_CODE + phone);
        wc.getComponents().setBody_1(new WhatsappParameterBody());
        wc.getComponents().setBody_2(new WhatsappParameterBody());
        wc.getComponents().setBody_3(new WhatsappParameterBody());

        wc.getComponents().getBody_1().setValue(patientName);
        wc.getComponents().getBody_2().setValue(vendorName);
        wc.getComponents().getBody_3().setValue(url);
        whatsappRequest.getPayload().getTemplate().getTo_and_components().add(wc);

        sendWhatsApp(whatsappRequest);
    }

    /**
     * Runs asynchronously, so the caller learns nothing about delivery; the same OTP fills both
     * body_1 and the button parameter.
     */
    @Async
    public void sendWhatsappForOTP(final String otp, final String phone) {
        WhatsappRequest whatsappRequest = new WhatsappRequest();
        whatsappRequest.getPayload().getTemplate().getLanguage().setCode(EN);
        whatsappRequest.getPayload().getTemplate().setName(ONERX_PASSCODE);

        WhatsappComponent wc = new WhatsappComponent();
        wc.setTo(new ArrayList<>());
        wc.getTo().add(COUNTRY_CODE + phone);
        wc.getComponents().setBody_1(new WhatsappParameterBody());
        wc.getComponents().getBody_1().setValue(otp);

        // The template carries a button parameter as well as body text, and it receives the same
        // OTP value.
        wc.getComponents().setButton_1(new WhatsappButtonParameterBody());
        wc.getComponents().getButton_1().setValue(otp);

        whatsappRequest.getPayload().getTemplate().getTo_and_components().add(wc);

        sendWhatsApp(whatsappRequest);
    }
}
