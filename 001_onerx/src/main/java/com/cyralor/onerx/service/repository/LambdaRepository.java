/*
 * Serialises the payload to JSON with the injected ObjectMapper and sends it through the injected
 * LambdaClient as a single invoke request. It then logs the returned HTTP status together with the
 * payload's audit id.
 */
package com.cyralor.onerx.service.repository;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyralor.onerx.service.pojo.LambdaPayload;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.lambda.LambdaClient;
import software.amazon.awssdk.services.lambda.model.InvocationType;
import software.amazon.awssdk.services.lambda.model.InvokeRequest;
import software.amazon.awssdk.services.lambda.model.InvokeResponse;

/**
 * Hands a payload to an AWS Lambda function as an asynchronous (Event) invocation. Failures are
 * logged, never thrown: the callers go on whether or not the function was reached.
 */
@Repository(LambdaRepository.BEAN_NAME)
public class LambdaRepository {

    private static final Logger log = LogManager.getLogger(LambdaRepository.class);

    public static final String BEAN_NAME = "lambdaRepository";

    @Autowired
    private LambdaClient lambdaClient;

    @Autowired
    private ObjectMapper objectMapper;

    public void invokeLambda(final String functionName, final LambdaPayload payload) {
        try {
            // With the EVENT type, the call returns once the Lambda service has queued the
            // request, normally with status 202. The function's own result or error never appears
            // in this response.
            final InvokeResponse response = lambdaClient.invoke(InvokeRequest.builder()
                    .functionName(functionName)
                    .invocationType(InvocationType.EVENT)
                    .payload(SdkBytes.fromUtf8String(objectMapper.writeValueAsString(payload)))
                    .build());
            // The payload must not be null, because its audit id is read for this log line.
            log.info("Lambda {} invoked for audit {}, status {}", functionName, payload.getAuditId(),
                    response.statusCode());
        } catch (Exception e) {
            log.error("Error while invoking lambda {} for audit {}", functionName, payload.getAuditId(), e);
        }
    }
}
