/*
 * Describes one interaction between a pair of medicines: the two medicine names and their salts, a
 * severity, a free-text description and recommendation, a source and a confidence value. Gson maps
 * the fields to snake_case JSON keys through @SerializedName, and each field starts null.
 * Instances are filled by chained fluent methods that return this or by plain setters. equals,
 * hashCode and toString each cover all nine fields.
 */
package com.cyralor.onerx.medicine.service.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * A pairwise drug-drug interaction result (present in /recommendation when 2+ medications are sent).
 */
@Schema(description = "A pairwise drug-drug interaction result (present in /recommendation when 2+ medications are sent).")
public class DrugInteraction {
  /**
   * The pair is ordered: equals compares medicineA with medicineA and medicineB with medicineB. An
   * interaction recorded as A,B is therefore not equal to the same interaction recorded as B,A.
   */
  @SerializedName("medicine_a")
  private String medicineA = null;

  @SerializedName("medicine_b")
  private String medicineB = null;

  /**
   * saltA goes with medicineA and saltB with medicineB. Nothing here checks that the salts match
   * their medicines or that either pair is filled.
   */
  @SerializedName("salt_a")
  private String saltA = null;

  @SerializedName("salt_b")
  private String saltB = null;

  /**
   * Kept as a plain String, so any text is accepted. The values listed on the getter are not
   * enforced, and equals compares severity case-sensitively.
   */
  @SerializedName("severity")
  private String severity = null;

  @SerializedName("description")
  private String description = null;

  @SerializedName("recommendation")
  private String recommendation = null;

  @SerializedName("source")
  private String source = null;

  /**
   * A boxed Float with no range check, where null means no confidence was given. Objects.equals on
   * Float treats NaN as equal to NaN but 0.0f and -0.0f as different.
   */
  @SerializedName("confidence")
  private Float confidence = null;

  /**
   * Returns this so a record can be built in one chain, for example new
   * DrugInteraction().medicineA("x").medicineB("y").severity("mild").
   */
  public DrugInteraction medicineA(String medicineA) {
    this.medicineA = medicineA;
    return this;
  }

  /**
   * Get medicineA
   * @return medicineA
  */
  @Schema(description = "")
  public String getMedicineA() {
    return medicineA;
  }

  public void setMedicineA(String medicineA) {
    this.medicineA = medicineA;
  }

  public DrugInteraction medicineB(String medicineB) {
    this.medicineB = medicineB;
    return this;
  }

  /**
   * Get medicineB
   * @return medicineB
  */
  @Schema(description = "")
  public String getMedicineB() {
    return medicineB;
  }

  public void setMedicineB(String medicineB) {
    this.medicineB = medicineB;
  }

  public DrugInteraction saltA(String saltA) {
    this.saltA = saltA;
    return this;
  }

  /**
   * Get saltA
   * @return saltA
  */
  @Schema(description = "")
  public String getSaltA() {
    return saltA;
  }

  public void setSaltA(String saltA) {
    this.saltA = saltA;
  }

  public DrugInteraction saltB(String saltB) {
    this.saltB = saltB;
    return this;
  }

  /**
   * Get saltB
   * @return saltB
  */
  @Schema(description = "")
  public String getSaltB() {
    return saltB;
  }

  public void setSaltB(String saltB) {
    this.saltB = saltB;
  }

  public DrugInteraction severity(String severity) {
    this.severity = severity;
    return this;
  }

  /**
   * none | mild | moderate | severe | contraindicated | unknown
   * @return severity
  */
  @Schema(description = "none | mild | moderate | severe | contraindicated | unknown")
  public String getSeverity() {
    return severity;
  }

  public void setSeverity(String severity) {
    this.severity = severity;
  }

  public DrugInteraction description(String description) {
    this.description = description;
    return this;
  }

  /**
   * Get description
   * @return description
  */
  @Schema(description = "")
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public DrugInteraction recommendation(String recommendation) {
    this.recommendation = recommendation;
    return this;
  }

  /**
   * Get recommendation
   * @return recommendation
  */
  @Schema(description = "")
  public String getRecommendation() {
    return recommendation;
  }

  public void setRecommendation(String recommendation) {
    this.recommendation = recommendation;
  }

  public DrugInteraction source(String source) {
    this.source = source;
    return this;
  }

  /**
   * Get source
   * @return source
  */
  @Schema(description = "")
  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public DrugInteraction confidence(Float confidence) {
    this.confidence = confidence;
    return this;
  }

  /**
   * Get confidence
   * @return confidence
  */
  @Schema(description = "")
  public Float getConfidence() {
    return confidence;
  }

  public void setConfidence(Float confidence) {
    this.confidence = confidence;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Because of getClass(), a subclass instance never equals a DrugInteraction, even when all
    // nine fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DrugInteraction drugInteraction = (DrugInteraction) o;
    return Objects.equals(this.medicineA, drugInteraction.medicineA) &&
        Objects.equals(this.medicineB, drugInteraction.medicineB) &&
        Objects.equals(this.saltA, drugInteraction.saltA) &&
        Objects.equals(this.saltB, drugInteraction.saltB) &&
        Objects.equals(this.severity, drugInteraction.severity) &&
        Objects.equals(this.description, drugInteraction.description) &&
        Objects.equals(this.recommendation, drugInteraction.recommendation) &&
        Objects.equals(this.source, drugInteraction.source) &&
        Objects.equals(this.confidence, drugInteraction.confidence);
  }

  @Override
  public int hashCode() {
    // Hashes the same nine fields, in the same order, that equals compares, so two equal
    // interactions always hash alike. Swapping medicineA and medicineB generally changes the hash,
    // just as it breaks equality.
    return Objects.hash(medicineA, medicineB, saltA, saltB, severity, description, recommendation, source, confidence);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DrugInteraction {\n");
    
    sb.append("    medicineA: ").append(toIndentedString(medicineA)).append("\n");
    sb.append("    medicineB: ").append(toIndentedString(medicineB)).append("\n");
    sb.append("    saltA: ").append(toIndentedString(saltA)).append("\n");
    sb.append("    saltB: ").append(toIndentedString(saltB)).append("\n");
    sb.append("    severity: ").append(toIndentedString(severity)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    sb.append("    recommendation: ").append(toIndentedString(recommendation)).append("\n");
    sb.append("    source: ").append(toIndentedString(source)).append("\n");
    sb.append("    confidence: ").append(toIndentedString(confidence)).append("\n");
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
    // Indents each line after the first by four spaces so a multi-line value lines up under its
    // label. A null field prints as null instead of throwing.
    return o.toString().replace("\n", "\n    ");
  }

}
