/*
 * The JSON body of a prefetch call: the names of the medicines whose dosage data should be loaded
 * ahead of use.
 */
package com.cyralor.onerx.medicine.service.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Medicines whose dosage data the service should load ahead of use.
 */
public class PrefetchRequest {
  /**
   * Left out of the JSON when never set, as Gson skips null fields by default.
   */
  @SerializedName("medications")
  private List<String> medications = null;

  public void setMedications(List<String> medications) {
    this.medications = medications;
  }
}
