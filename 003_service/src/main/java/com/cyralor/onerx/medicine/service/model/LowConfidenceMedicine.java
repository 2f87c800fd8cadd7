package com.cyralor.onerx.medicine.service.model;

/**
 * A medicine the batch could not read with confidence (BatchMetadata.lowConfidenceMedicines). Its fields are not read by any caller yet.
 */
public class LowConfidenceMedicine {
}
