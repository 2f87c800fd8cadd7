package com.cyralor.onerx.medicine.service.model;

/**
 * A file sent inline with an extraction request (ExtractRequest.files). Its fields are not read by any caller yet.
 */
public class FilePayload {
}
