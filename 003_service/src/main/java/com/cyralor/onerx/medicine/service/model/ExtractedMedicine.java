package com.cyralor.onerx.medicine.service.model;

/**
 * One medicine read from a prescription by extraction (ExtractionData.medicines). Its fields are not read by any caller yet.
 */
public class ExtractedMedicine {
}
