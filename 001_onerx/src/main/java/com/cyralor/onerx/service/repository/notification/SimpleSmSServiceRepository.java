/*
 * SMS gateway client holding a configured base URL and the shared HTTP client and mapper. sendSms
 * builds one JSON POST per message and returns nothing. Callers therefore cannot tell whether the
 * gateway accepted the message.
 */
package com.cyralor.onerx.service.repository.notification;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyralor.onerx.service.pojo.SMSMessage;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

/**
 * Sends a plain text SMS through the SMS gateway: the message is posted as JSON to {base}/send.
 * Failures are logged, not thrown, so an unsent SMS never fails the caller's request.
 */
@Repository(SimpleSmSServiceRepository.BEAN_NAME)
public class SimpleSmSServiceRepository {

    private static final Logger log = LogManager.getLogger(SimpleSmSServiceRepository.class);

    /**
     * The bean name is "smsRespository" as spelled here, and lookups by name must match it
     * exactly.
     */
    public static final String BEAN_NAME = "smsRespository";

    /**
     * Configured base URL. "/send" is appended with its own leading slash.
     */
    @Value("${sms.service.base.url}")
    private String baseUrl;

    @Autowired
    private OkHttpClient okHttpClient;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * The message object is serialized whole. Its mobile number is used only in the log lines.
     */
    public void sendSms(final SMSMessage smsMessage) {
        try {
            final Request request = new Request.Builder().url(baseUrl + "/send")
                    .post(RequestBody.create(MediaType.parse("application/json"),
                            objectMapper.writeValueAsString(smsMessage)))
                    .build();
            // The response is closed without reading its body, and only the status code is
            // checked.
            try (Response response = okHttpClient.newCall(request).execute()) {
                // A non-2xx status is logged with the mobile number and code. No retry is made.
                if (!response.isSuccessful()) {
                    log.error("SMS to {} not sent, HTTP {}", smsMessage.getMobile(), response.code());
                }
            }
        } catch (Exception e) {
            // Catches JSON serialization errors, a malformed base URL and network failures alike.
            log.error("Error while sending SMS to {}", smsMessage.getMobile(), e);
        }
    }
}
