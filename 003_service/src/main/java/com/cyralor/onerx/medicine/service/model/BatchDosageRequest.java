/*
 * The JSON body of a batch dosage recommendation, written by Gson under the serialized names. It
 * has only setters, so it is write-only.
 */
package com.cyralor.onerx.medicine.service.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A patient's age and gender and the medicines to recommend dosages for.
 */
public class BatchDosageRequest {
  /**
   * Left out of the JSON when unset, as Gson skips null fields by default.
   */
  @SerializedName("age")
  private Integer age = null;

  @SerializedName("gender")
  private String gender = null;

  @SerializedName("medications")
  private List<String> medications = null;

  public void setAge(Integer age) {
    this.age = age;
  }

  public void setGender(String gender) {
    this.gender = gender;
  }

  public void setMedications(List<String> medications) {
    this.medications = medications;
  }
}
