package com.cyralor.onerx.medicine.service.model;

/**
 * Dosage for one age group (DosageItem.ageSpecificDosage, AgeGroupDosages). Its fields are not read by any caller yet.
 */
public class AgeDosage {
}
