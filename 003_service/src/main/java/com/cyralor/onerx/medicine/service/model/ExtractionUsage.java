package com.cyralor.onerx.medicine.service.model;

/**
 * Usage figures of one extraction (ExtractionData.usage). Its fields are not read by any caller yet.
 */
public class ExtractionUsage {
}
