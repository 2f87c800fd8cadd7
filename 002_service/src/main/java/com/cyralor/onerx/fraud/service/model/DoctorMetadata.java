/*
 * Holds one doctor's enrollment record as seven nullable properties: an id, a list of float
 * embedding values, its dimension, a model version, a quality score, an enrollment time kept as a
 * string and an availability flag. Gson's @SerializedName binds each one to a snake_case JSON key.
 * Each property has a chaining method that returns this, a void setter and a getter. equals,
 * hashCode and toString all cover the same seven fields.
 */
package com.cyralor.onerx.fraud.service.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Portable enrollment payload. Store doctor_metadata (esp. embedding) to enable stateless payload-mode verification.
 */
@Schema(description = "Portable enrollment payload. Store doctor_metadata (esp. embedding) to enable stateless payload-mode verification.")

public class DoctorMetadata  {
  
  @SerializedName("doctor_id")
  private String doctorId = null;

  /**
   * Assigned by reference, not copied, so later changes to the caller's list show up here and in
   * equals and hashCode.
   */
  @SerializedName("embedding")
  private List<Float> embedding = null;

  /**
   * Stored on its own; setting or growing embedding never updates this count.
   */
  @SerializedName("embedding_dim")
  private Integer embeddingDim = null;

  @SerializedName("model_version")
  private String modelVersion = null;

  @SerializedName("quality_score")
  private Double qualityScore = null;

  @SerializedName("enrolled_at")
  private String enrolledAt = null;

  @SerializedName("embedding_available")
  private Boolean embeddingAvailable = null;

  /**
   * Returns this so calls chain, as in new DoctorMetadata().doctorId("d1").embeddingDim(512); the
   * matching setter assigns the same field but returns nothing.
   */
  public DoctorMetadata doctorId(String doctorId) {
    this.doctorId = doctorId;
    return this;
  }

   /**
   * Get doctorId
   * @return doctorId
  **/
  @Schema(description = "")
  public String getDoctorId() {
    return doctorId;
  }

  public void setDoctorId(String doctorId) {
    this.doctorId = doctorId;
  }

  public DoctorMetadata embedding(List<Float> embedding) {
    this.embedding = embedding;
    return this;
  }

  /**
   * Creates an ArrayList on first use, so two calls with 0.1f then 0.2f on a fresh object give
   * [0.1, 0.2]. If embedding() or setEmbedding() supplied a list that does not support add, this
   * throws UnsupportedOperationException.
   */
  public DoctorMetadata addEmbeddingItem(Float embeddingItem) {
    if (this.embedding == null) {
      this.embedding = new ArrayList<Float>();
    }
    this.embedding.add(embeddingItem);
    return this;
  }

   /**
   * 512-dimensional face embedding
   * @return embedding
  **/
  @Schema(description = "512-dimensional face embedding")
  public List<Float> getEmbedding() {
    return embedding;
  }

  public void setEmbedding(List<Float> embedding) {
    this.embedding = embedding;
  }

  public DoctorMetadata embeddingDim(Integer embeddingDim) {
    this.embeddingDim = embeddingDim;
    return this;
  }

   /**
   * Get embeddingDim
   * @return embeddingDim
  **/
  @Schema(description = "")
  public Integer getEmbeddingDim() {
    return embeddingDim;
  }

  public void setEmbeddingDim(Integer embeddingDim) {
    this.embeddingDim = embeddingDim;
  }

  public DoctorMetadata modelVersion(String modelVersion) {
    this.modelVersion = modelVersion;
    return this;
  }

   /**
   * Get modelVersion
   * @return modelVersion
  **/
  @Schema(description = "")
  public String getModelVersion() {
    return modelVersion;
  }

  public void setModelVersion(String modelVersion) {
    this.modelVersion = modelVersion;
  }

  public DoctorMetadata qualityScore(Double qualityScore) {
    this.qualityScore = qualityScore;
    return this;
  }

   /**
   * Get qualityScore
   * @return qualityScore
  **/
  @Schema(description = "")
  public Double getQualityScore() {
    return qualityScore;
  }

  public void setQualityScore(Double qualityScore) {
    this.qualityScore = qualityScore;
  }

  public DoctorMetadata enrolledAt(String enrolledAt) {
    this.enrolledAt = enrolledAt;
    return this;
  }

   /**
   * Get enrolledAt
   * @return enrolledAt
  **/
  @Schema(description = "")
  public String getEnrolledAt() {
    return enrolledAt;
  }

  public void setEnrolledAt(String enrolledAt) {
    this.enrolledAt = enrolledAt;
  }

  public DoctorMetadata embeddingAvailable(Boolean embeddingAvailable) {
    this.embeddingAvailable = embeddingAvailable;
    return this;
  }

   /**
   * Get embeddingAvailable
   * @return embeddingAvailable
  **/
  @Schema(description = "")
  public Boolean isEmbeddingAvailable() {
    // Returns the boxed value as stored, which is null when never set; unboxing it directly, as in
    // an if condition, throws NullPointerException.
    return embeddingAvailable;
  }

  public void setEmbeddingAvailable(Boolean embeddingAvailable) {
    this.embeddingAvailable = embeddingAvailable;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Because this uses getClass instead of instanceof, a subclass instance never equals a plain
    // DoctorMetadata, even with identical fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DoctorMetadata doctorMetadata = (DoctorMetadata) o;
    // Two nulls count as equal, and the embedding lists compare element by element in order.
    // Float.equals compares bit patterns, so NaN matches NaN while 0.0f and -0.0f differ.
    return Objects.equals(this.doctorId, doctorMetadata.doctorId) &&
        Objects.equals(this.embedding, doctorMetadata.embedding) &&
        Objects.equals(this.embeddingDim, doctorMetadata.embeddingDim) &&
        Objects.equals(this.modelVersion, doctorMetadata.modelVersion) &&
        Objects.equals(this.qualityScore, doctorMetadata.qualityScore) &&
        Objects.equals(this.enrolledAt, doctorMetadata.enrolledAt) &&
        Objects.equals(this.embeddingAvailable, doctorMetadata.embeddingAvailable);
  }

  @Override
  public int hashCode() {
    // Hashes the fields that equals compares, so equal objects hash alike; changing a field or the
    // shared list while the object sits in a HashSet or as a HashMap key changes its hash.
    return Objects.hash(doctorId, embedding, embeddingDim, modelVersion, qualityScore, enrolledAt, embeddingAvailable);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DoctorMetadata {\n");
    
    sb.append("    doctorId: ").append(toIndentedString(doctorId)).append("\n");
    sb.append("    embedding: ").append(toIndentedString(embedding)).append("\n");
    sb.append("    embeddingDim: ").append(toIndentedString(embeddingDim)).append("\n");
    sb.append("    modelVersion: ").append(toIndentedString(modelVersion)).append("\n");
    sb.append("    qualityScore: ").append(toIndentedString(qualityScore)).append("\n");
    sb.append("    enrolledAt: ").append(toIndentedString(enrolledAt)).append("\n");
    sb.append("    embeddingAvailable: ").append(toIndentedString(embeddingAvailable)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    // Puts four spaces after each newline but not before the first line, so "a\nb" becomes "a\n
    // b" and a multi-line value stays nested under its label.
    return o.toString().replace("\n", "\n    ");
  }

}
