/*
 * Carries summary figures for one batch: counts of medicines processed, found and not found, the
 * names not found, low-confidence entries, a response time, patient age and gender, an AI flag and
 * drug-interaction check counts. Gson maps each field to its snake_case JSON key through
 * @SerializedName. Every field starts null, so an absent value can be told apart from zero or
 * false. Values arrive through chained fluent methods that return this, through plain setters, or,
 * for the two lists, one item at a time through add methods that create the list on first use.
 * equals, hashCode and toString all cover the same twelve fields.
 */
package com.cyralor.onerx.medicine.service.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Present only when include_metadata&#x3D;true.
 */
@Schema(description = "Present only when include_metadata=true.")
public class BatchMetadata {
  /**
   * Integer rather than int lets null stand for a count that was not supplied. The class does not
   * check that totalProcessed equals foundInDatabase plus notFoundInDatabase, and it checks no
   * other relation between the counts.
   */
  @SerializedName("total_processed")
  private Integer totalProcessed = null;

  @SerializedName("found_in_database")
  private Integer foundInDatabase = null;

  @SerializedName("not_found_in_database")
  private Integer notFoundInDatabase = null;

  /**
   * The list reference is stored and returned exactly as given. A caller's later changes to that
   * list therefore show up in this object, including in equals and hashCode.
   */
  @SerializedName("not_found_medicines")
  private List<String> notFoundMedicines = null;

  /**
   * lowConfidenceCount and the size of lowConfidenceMedicines are set independently, and nothing
   * here keeps them in step.
   */
  @SerializedName("low_confidence_count")
  private Integer lowConfidenceCount = null;

  @SerializedName("low_confidence_medicines")
  private List<LowConfidenceMedicine> lowConfidenceMedicines = null;

  /**
   * A boxed Float, so null means no timing was reported. equals compares it with Float.equals,
   * which treats NaN as equal to NaN but 0.0f and -0.0f as different.
   */
  @SerializedName("response_time_ms")
  private Float responseTimeMs = null;

  /**
   * Stored as text with no parsing or range check, so whatever string the caller or the JSON
   * supplies is kept as it is.
   */
  @SerializedName("patient_age")
  private String patientAge = null;

  @SerializedName("patient_gender")
  private String patientGender = null;

  /**
   * The getter for this field is named isAiEnhanced, yet it returns the boxed Boolean and can
   * yield null. Unboxing that null into a boolean throws NullPointerException.
   */
  @SerializedName("ai_enhanced")
  private Boolean aiEnhanced = null;

  @SerializedName("ddi_checks_performed")
  private Integer ddiChecksPerformed = null;

  @SerializedName("ddi_interactions_found")
  private Integer ddiInteractionsFound = null;

  public BatchMetadata totalProcessed(Integer totalProcessed) {
    this.totalProcessed = totalProcessed;
    return this;
  }

  /**
   * Get totalProcessed
   * @return totalProcessed
  */
  @Schema(description = "")
  public Integer getTotalProcessed() {
    return totalProcessed;
  }

  public void setTotalProcessed(Integer totalProcessed) {
    this.totalProcessed = totalProcessed;
  }

  public BatchMetadata foundInDatabase(Integer foundInDatabase) {
    this.foundInDatabase = foundInDatabase;
    return this;
  }

  /**
   * Get foundInDatabase
   * @return foundInDatabase
  */
  @Schema(description = "")
  public Integer getFoundInDatabase() {
    return foundInDatabase;
  }

  public void setFoundInDatabase(Integer foundInDatabase) {
    this.foundInDatabase = foundInDatabase;
  }

  public BatchMetadata notFoundInDatabase(Integer notFoundInDatabase) {
    this.notFoundInDatabase = notFoundInDatabase;
    return this;
  }

  /**
   * Get notFoundInDatabase
   * @return notFoundInDatabase
  */
  @Schema(description = "")
  public Integer getNotFoundInDatabase() {
    return notFoundInDatabase;
  }

  public void setNotFoundInDatabase(Integer notFoundInDatabase) {
    this.notFoundInDatabase = notFoundInDatabase;
  }

  /**
   * Replaces the whole list and drops anything added earlier through addNotFoundMedicinesItem.
   * Passing null resets the field, so the next add starts a fresh list.
   */
  public BatchMetadata notFoundMedicines(List<String> notFoundMedicines) {
    this.notFoundMedicines = notFoundMedicines;
    return this;
  }

  /**
   * Creates an ArrayList on the first add while the field is null, so new
   * BatchMetadata().addNotFoundMedicinesItem("x").addNotFoundMedicinesItem("y") yields ["x", "y"].
   * Duplicates and null items are kept. If a list was set earlier, items go into that same list,
   * and a list that does not support add throws here.
   */
  public BatchMetadata addNotFoundMedicinesItem(String notFoundMedicinesItem) {
    if (this.notFoundMedicines == null) {
      this.notFoundMedicines = new ArrayList<>();
    }
    this.notFoundMedicines.add(notFoundMedicinesItem);
    return this;
  }

  /**
   * Get notFoundMedicines
   * @return notFoundMedicines
  */
  @Schema(description = "")
  public List<String> getNotFoundMedicines() {
    return notFoundMedicines;
  }

  public void setNotFoundMedicines(List<String> notFoundMedicines) {
    this.notFoundMedicines = notFoundMedicines;
  }

  public BatchMetadata lowConfidenceCount(Integer lowConfidenceCount) {
    this.lowConfidenceCount = lowConfidenceCount;
    return this;
  }

  /**
   * Get lowConfidenceCount
   * @return lowConfidenceCount
  */
  @Schema(description = "")
  public Integer getLowConfidenceCount() {
    return lowConfidenceCount;
  }

  public void setLowConfidenceCount(Integer lowConfidenceCount) {
    this.lowConfidenceCount = lowConfidenceCount;
  }

  public BatchMetadata lowConfidenceMedicines(List<LowConfidenceMedicine> lowConfidenceMedicines) {
    this.lowConfidenceMedicines = lowConfidenceMedicines;
    return this;
  }

  /**
   * Uses the same lazy creation as addNotFoundMedicinesItem but leaves lowConfidenceCount alone.
   * After three adds on a fresh object, the list holds three items while the count is still null.
   */
  public BatchMetadata addLowConfidenceMedicinesItem(LowConfidenceMedicine lowConfidenceMedicinesItem) {
    if (this.lowConfidenceMedicines == null) {
      this.lowConfidenceMedicines = new ArrayList<>();
    }
    this.lowConfidenceMedicines.add(lowConfidenceMedicinesItem);
    return this;
  }

  /**
   * Get lowConfidenceMedicines
   * @return lowConfidenceMedicines
  */
  @Schema(description = "")
  public List<LowConfidenceMedicine> getLowConfidenceMedicines() {
    return lowConfidenceMedicines;
  }

  public void setLowConfidenceMedicines(List<LowConfidenceMedicine> lowConfidenceMedicines) {
    this.lowConfidenceMedicines = lowConfidenceMedicines;
  }

  public BatchMetadata responseTimeMs(Float responseTimeMs) {
    this.responseTimeMs = responseTimeMs;
    return this;
  }

  /**
   * Get responseTimeMs
   * @return responseTimeMs
  */
  @Schema(description = "")
  public Float getResponseTimeMs() {
    return responseTimeMs;
  }

  public void setResponseTimeMs(Float responseTimeMs) {
    this.responseTimeMs = responseTimeMs;
  }

  public BatchMetadata patientAge(String patientAge) {
    this.patientAge = patientAge;
    return this;
  }

  /**
   * Patient age as a string, or \&quot;not provided\&quot; when omitted.
   * @return patientAge
  */
  @Schema(description = "Patient age as a string, or \"not provided\" when omitted.")
  public String getPatientAge() {
    return patientAge;
  }

  public void setPatientAge(String patientAge) {
    this.patientAge = patientAge;
  }

  public BatchMetadata patientGender(String patientGender) {
    this.patientGender = patientGender;
    return this;
  }

  /**
   * Get patientGender
   * @return patientGender
  */
  @Schema(description = "")
  public String getPatientGender() {
    return patientGender;
  }

  public void setPatientGender(String patientGender) {
    this.patientGender = patientGender;
  }

  public BatchMetadata aiEnhanced(Boolean aiEnhanced) {
    this.aiEnhanced = aiEnhanced;
    return this;
  }

  /**
   * Get aiEnhanced
   * @return aiEnhanced
  */
  @Schema(description = "")
  public Boolean isAiEnhanced() {
    return aiEnhanced;
  }

  public void setAiEnhanced(Boolean aiEnhanced) {
    this.aiEnhanced = aiEnhanced;
  }

  public BatchMetadata ddiChecksPerformed(Integer ddiChecksPerformed) {
    this.ddiChecksPerformed = ddiChecksPerformed;
    return this;
  }

  /**
   * Get ddiChecksPerformed
   * @return ddiChecksPerformed
  */
  @Schema(description = "")
  public Integer getDdiChecksPerformed() {
    return ddiChecksPerformed;
  }

  public void setDdiChecksPerformed(Integer ddiChecksPerformed) {
    this.ddiChecksPerformed = ddiChecksPerformed;
  }

  public BatchMetadata ddiInteractionsFound(Integer ddiInteractionsFound) {
    this.ddiInteractionsFound = ddiInteractionsFound;
    return this;
  }

  /**
   * Get ddiInteractionsFound
   * @return ddiInteractionsFound
  */
  @Schema(description = "")
  public Integer getDdiInteractionsFound() {
    return ddiInteractionsFound;
  }

  public void setDdiInteractionsFound(Integer ddiInteractionsFound) {
    this.ddiInteractionsFound = ddiInteractionsFound;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Because of getClass(), a subclass instance is never equal to a BatchMetadata, even when all
    // twelve fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BatchMetadata batchMetadata = (BatchMetadata) o;
    // Lists compare element by element in order, so the same medicine names in a different order
    // make two objects unequal.
    return Objects.equals(this.totalProcessed, batchMetadata.totalProcessed) &&
        Objects.equals(this.foundInDatabase, batchMetadata.foundInDatabase) &&
        Objects.equals(this.notFoundInDatabase, batchMetadata.notFoundInDatabase) &&
        Objects.equals(this.notFoundMedicines, batchMetadata.notFoundMedicines) &&
        Objects.equals(this.lowConfidenceCount, batchMetadata.lowConfidenceCount) &&
        Objects.equals(this.lowConfidenceMedicines, batchMetadata.lowConfidenceMedicines) &&
        Objects.equals(this.responseTimeMs, batchMetadata.responseTimeMs) &&
        Objects.equals(this.patientAge, batchMetadata.patientAge) &&
        Objects.equals(this.patientGender, batchMetadata.patientGender) &&
        Objects.equals(this.aiEnhanced, batchMetadata.aiEnhanced) &&
        Objects.equals(this.ddiChecksPerformed, batchMetadata.ddiChecksPerformed) &&
        Objects.equals(this.ddiInteractionsFound, batchMetadata.ddiInteractionsFound);
  }

  @Override
  public int hashCode() {
    // Covers the same twelve fields as equals. The lists are hashed by content, so changing a
    // stored list changes the hash of an object already held in a HashSet or used as a HashMap
    // key.
    return Objects.hash(totalProcessed, foundInDatabase, notFoundInDatabase, notFoundMedicines, lowConfidenceCount, lowConfidenceMedicines, responseTimeMs, patientAge, patientGender, aiEnhanced, ddiChecksPerformed, ddiInteractionsFound);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class BatchMetadata {\n");
    
    sb.append("    totalProcessed: ").append(toIndentedString(totalProcessed)).append("\n");
    sb.append("    foundInDatabase: ").append(toIndentedString(foundInDatabase)).append("\n");
    sb.append("    notFoundInDatabase: ").append(toIndentedString(notFoundInDatabase)).append("\n");
    sb.append("    notFoundMedicines: ").append(toIndentedString(notFoundMedicines)).append("\n");
    sb.append("    lowConfidenceCount: ").append(toIndentedString(lowConfidenceCount)).append("\n");
    // A list prints on one line unless an element's own toString contains newlines, and
    // toIndentedString then indents those lines.
    sb.append("    lowConfidenceMedicines: ").append(toIndentedString(lowConfidenceMedicines)).append("\n");
    sb.append("    responseTimeMs: ").append(toIndentedString(responseTimeMs)).append("\n");
    sb.append("    patientAge: ").append(toIndentedString(patientAge)).append("\n");
    sb.append("    patientGender: ").append(toIndentedString(patientGender)).append("\n");
    sb.append("    aiEnhanced: ").append(toIndentedString(aiEnhanced)).append("\n");
    sb.append("    ddiChecksPerformed: ").append(toIndentedString(ddiChecksPerformed)).append("\n");
    sb.append("    ddiInteractionsFound: ").append(toIndentedString(ddiInteractionsFound)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // Indents every line after the first by four spaces so nested output lines up under its label.
    // A null field prints as the text null rather than throwing.
    return o.toString().replace("\n", "\n    ");
  }

}
