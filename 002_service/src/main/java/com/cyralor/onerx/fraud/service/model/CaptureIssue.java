package com.cyralor.onerx.fraud.service.model;

/**
 * One problem found in a captured image (issues of CheckImageQualityResponse, EmbedResponse and ErrorDetail). Its fields are not read by any caller yet.
 */
public class CaptureIssue {
}
