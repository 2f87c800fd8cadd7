/*
 * Carries the outcome of one photo-embedding request as 23 nullable properties: status flags, the
 * doctor id, an optional nested DoctorMetadata, a top-level embedding with its dimension, norm and
 * model version, and the quality gate result with its issues, measurements and thresholds. It also
 * holds details of the uploaded image, two time strings, timing and a request id. Gson's
 * @SerializedName binds each field to its snake_case JSON key. Every property has a chaining
 * method returning this, a void setter and a getter, and the two list properties also get an add
 * method that creates the list on first use. equals, hashCode and toString walk all 23 fields in
 * the same order and defer to nested objects' own methods.
 */
package com.cyralor.onerx.fraud.service.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Result of POST /embed. Covers both response shapes: when saveEmbed=true the embedding fields are populated and saved=true; when saveEmbed=false nothing is computed or stored past the quality check, saved=false, and doctor_metadata / embedding / enrolled_at / updated_at are null. Always branch on saved rather than null-checking individual fields.
 */
@Schema(description = "Result of POST /embed. Covers both response shapes: when saveEmbed=true the embedding fields are populated and saved=true; when saveEmbed=false nothing is computed or stored past the quality check, saved=false, and doctor_metadata / embedding / enrolled_at / updated_at are null. Always branch on saved rather than null-checking individual fields.")

public class EmbedResponse  {
  
  /**
   * This flag and saved, passed and strict are boxed Boolean values, so each may be true, false or
   * null. Null is what remains when the field is never set or its key is missing from parsed JSON.
   */
  @SerializedName("success")
  private Boolean success = null;

  @SerializedName("doctor_id")
  private String doctorId = null;

  @SerializedName("saved")
  private Boolean saved = null;

  @SerializedName("passed")
  private Boolean passed = null;

  @SerializedName("strict")
  private Boolean strict = null;

  @SerializedName("profile")
  private String profile = null;

  /**
   * A separate object with its own embedding and embeddingDim; setting the top-level embedding
   * fields here leaves those inside it untouched, and the reverse.
   */
  @SerializedName("doctor_metadata")
  private DoctorMetadata doctorMetadata = null;

  /**
   * Assigned by reference, not copied; if the same list instance is also handed to the nested
   * DoctorMetadata, a change through either one shows in both.
   */
  @SerializedName("embedding")
  private List<Float> embedding = null;

  /**
   * Stored on its own; setting or growing embedding never updates it.
   */
  @SerializedName("embedding_dim")
  private Integer embeddingDim = null;

  /**
   * Only stored and returned; no code here derives it from the embedding values.
   */
  @SerializedName("embedding_norm_before_normalisation")
  private Double embeddingNormBeforeNormalisation = null;

  @SerializedName("model_version")
  private String modelVersion = null;

  @SerializedName("quality_gate")
  private QualityGate qualityGate = null;

  /**
   * A plain string set independently of the CaptureIssue entries in issues; neither one is filled
   * from the other here.
   */
  @SerializedName("primary_issue")
  private String primaryIssue = null;

  /**
   * A null list and an empty one are distinct states: equals treats them as unequal, and toString
   * prints "null" versus "[]".
   */
  @SerializedName("issues")
  private List<CaptureIssue> issues = null;

  @SerializedName("measurements")
  private CaptureMeasurements measurements = null;

  @SerializedName("thresholds")
  private CaptureThresholds thresholds = null;

  @SerializedName("image_filename")
  private String imageFilename = null;

  /**
   * Declared as a Long, so sizes above Integer.MAX_VALUE (2,147,483,647 bytes) still fit.
   */
  @SerializedName("image_size_bytes")
  private Long imageSizeBytes = null;

  /**
   * Held as one string; nothing here splits it into width and height.
   */
  @SerializedName("image_resolution")
  private String imageResolution = null;

  /**
   * Both time values are plain strings that are never parsed here, so equals compares them as text
   * and the same instant written in two formats counts as different.
   */
  @SerializedName("enrolled_at")
  private String enrolledAt = null;

  @SerializedName("updated_at")
  private String updatedAt = null;

  /**
   * A Double, so fractional milliseconds such as 12.5 are kept; equals compares it with
   * Double.equals.
   */
  @SerializedName("processing_time_ms")
  private Double processingTimeMs = null;

  /**
   * Compared and hashed like every other field, so two responses that differ only in request id or
   * processing time are unequal.
   */
  @SerializedName("request_id")
  private String requestId = null;

  /**
   * Returns this so a response can be built in one chain, as in new
   * EmbedResponse().success(true).saved(false).passed(true); the matching setter does the same
   * assignment without returning anything.
   */
  public EmbedResponse success(Boolean success) {
    this.success = success;
    return this;
  }

   /**
   * Get success
   * @return success
  **/
  @Schema(description = "")
  public Boolean isSuccess() {
    return success;
  }

  public void setSuccess(Boolean success) {
    this.success = success;
  }

  public EmbedResponse doctorId(String doctorId) {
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

  public EmbedResponse saved(Boolean saved) {
    this.saved = saved;
    return this;
  }

   /**
   * True when the embedding was written to the database. False for a saveEmbed&#x3D;false dry run, where every embedding field below is null.
   * @return saved
  **/
  @Schema(description = "True when the embedding was written to the database. False for a saveEmbed=false dry run, where every embedding field below is null.")
  public Boolean isSaved() {
    // Returns the boxed value as stored; when saved was never set this is null, and unboxing it
    // directly in a condition throws NullPointerException.
    return saved;
  }

  public void setSaved(Boolean saved) {
    this.saved = saved;
  }

  public EmbedResponse passed(Boolean passed) {
    this.passed = passed;
    return this;
  }

   /**
   * True when the photo passed its quality checks. A failing photo returns 422, so this is true on any 200.
   * @return passed
  **/
  @Schema(description = "True when the photo passed its quality checks. A failing photo returns 422, so this is true on any 200.")
  public Boolean isPassed() {
    return passed;
  }

  public void setPassed(Boolean passed) {
    this.passed = passed;
  }

  public EmbedResponse strict(Boolean strict) {
    this.strict = strict;
    return this;
  }

   /**
   * Whether the strict enrollment profile was applied. Only returned on a saveEmbed&#x3D;false dry run.
   * @return strict
  **/
  @Schema(description = "Whether the strict enrollment profile was applied. Only returned on a saveEmbed=false dry run.")
  public Boolean isStrict() {
    return strict;
  }

  public void setStrict(Boolean strict) {
    this.strict = strict;
  }

  public EmbedResponse profile(String profile) {
    this.profile = profile;
    return this;
  }

   /**
   * &#39;enrollment&#39; or &#39;capture&#39;. Only returned on a saveEmbed&#x3D;false dry run.
   * @return profile
  **/
  @Schema(description = "'enrollment' or 'capture'. Only returned on a saveEmbed=false dry run.")
  public String getProfile() {
    return profile;
  }

  public void setProfile(String profile) {
    this.profile = profile;
  }

  public EmbedResponse doctorMetadata(DoctorMetadata doctorMetadata) {
    this.doctorMetadata = doctorMetadata;
    return this;
  }

   /**
   * Get doctorMetadata
   * @return doctorMetadata
  **/
  @Schema(description = "")
  public DoctorMetadata getDoctorMetadata() {
    // Returns the nested object itself, so setters called on it change this response's equals and
    // hashCode results.
    return doctorMetadata;
  }

  public void setDoctorMetadata(DoctorMetadata doctorMetadata) {
    this.doctorMetadata = doctorMetadata;
  }

  public EmbedResponse embedding(List<Float> embedding) {
    this.embedding = embedding;
    return this;
  }

  /**
   * Creates an ArrayList on first use, so three calls on a fresh object yield a three-element list
   * in call order. If embedding() or setEmbedding() supplied a list that does not support add, the
   * call throws UnsupportedOperationException.
   */
  public EmbedResponse addEmbeddingItem(Float embeddingItem) {
    if (this.embedding == null) {
      this.embedding = new ArrayList<Float>();
    }
    this.embedding.add(embeddingItem);
    return this;
  }

   /**
   * Get embedding
   * @return embedding
  **/
  @Schema(description = "")
  public List<Float> getEmbedding() {
    // Returns the stored list itself rather than a copy, so edits by the caller change this
    // response.
    return embedding;
  }

  public void setEmbedding(List<Float> embedding) {
    this.embedding = embedding;
  }

  public EmbedResponse embeddingDim(Integer embeddingDim) {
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

  public EmbedResponse embeddingNormBeforeNormalisation(Double embeddingNormBeforeNormalisation) {
    this.embeddingNormBeforeNormalisation = embeddingNormBeforeNormalisation;
    return this;
  }

   /**
   * Get embeddingNormBeforeNormalisation
   * @return embeddingNormBeforeNormalisation
  **/
  @Schema(description = "")
  public Double getEmbeddingNormBeforeNormalisation() {
    return embeddingNormBeforeNormalisation;
  }

  public void setEmbeddingNormBeforeNormalisation(Double embeddingNormBeforeNormalisation) {
    this.embeddingNormBeforeNormalisation = embeddingNormBeforeNormalisation;
  }

  public EmbedResponse modelVersion(String modelVersion) {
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

  public EmbedResponse qualityGate(QualityGate qualityGate) {
    this.qualityGate = qualityGate;
    return this;
  }

   /**
   * Get qualityGate
   * @return qualityGate
  **/
  @Schema(description = "")
  public QualityGate getQualityGate() {
    return qualityGate;
  }

  public void setQualityGate(QualityGate qualityGate) {
    this.qualityGate = qualityGate;
  }

  public EmbedResponse primaryIssue(String primaryIssue) {
    this.primaryIssue = primaryIssue;
    return this;
  }

   /**
   * Always null on a 200. Present for symmetry with the 422 body.
   * @return primaryIssue
  **/
  @Schema(description = "Always null on a 200. Present for symmetry with the 422 body.")
  public String getPrimaryIssue() {
    return primaryIssue;
  }

  public void setPrimaryIssue(String primaryIssue) {
    this.primaryIssue = primaryIssue;
  }

  public EmbedResponse issues(List<CaptureIssue> issues) {
    this.issues = issues;
    return this;
  }

  /**
   * Uses the same lazy creation as for embedding: the first call on a null field makes a
   * one-element ArrayList. An immutable list set through issues(), such as
   * Collections.emptyList(), makes add throw UnsupportedOperationException.
   */
  public EmbedResponse addIssuesItem(CaptureIssue issuesItem) {
    if (this.issues == null) {
      this.issues = new ArrayList<CaptureIssue>();
    }
    this.issues.add(issuesItem);
    return this;
  }

   /**
   * Always empty on a 200.
   * @return issues
  **/
  @Schema(description = "Always empty on a 200.")
  public List<CaptureIssue> getIssues() {
    // Hands out the stored list itself, so adding through the returned reference changes this
    // object's contents and hash code.
    return issues;
  }

  public void setIssues(List<CaptureIssue> issues) {
    this.issues = issues;
  }

  public EmbedResponse measurements(CaptureMeasurements measurements) {
    this.measurements = measurements;
    return this;
  }

   /**
   * Get measurements
   * @return measurements
  **/
  @Schema(description = "")
  public CaptureMeasurements getMeasurements() {
    return measurements;
  }

  public void setMeasurements(CaptureMeasurements measurements) {
    this.measurements = measurements;
  }

  public EmbedResponse thresholds(CaptureThresholds thresholds) {
    this.thresholds = thresholds;
    return this;
  }

   /**
   * Get thresholds
   * @return thresholds
  **/
  @Schema(description = "")
  public CaptureThresholds getThresholds() {
    return thresholds;
  }

  public void setThresholds(CaptureThresholds thresholds) {
    this.thresholds = thresholds;
  }

  public EmbedResponse imageFilename(String imageFilename) {
    this.imageFilename = imageFilename;
    return this;
  }

   /**
   * Get imageFilename
   * @return imageFilename
  **/
  @Schema(description = "")
  public String getImageFilename() {
    return imageFilename;
  }

  public void setImageFilename(String imageFilename) {
    this.imageFilename = imageFilename;
  }

  public EmbedResponse imageSizeBytes(Long imageSizeBytes) {
    this.imageSizeBytes = imageSizeBytes;
    return this;
  }

   /**
   * Get imageSizeBytes
   * @return imageSizeBytes
  **/
  @Schema(description = "")
  public Long getImageSizeBytes() {
    return imageSizeBytes;
  }

  public void setImageSizeBytes(Long imageSizeBytes) {
    this.imageSizeBytes = imageSizeBytes;
  }

  public EmbedResponse imageResolution(String imageResolution) {
    this.imageResolution = imageResolution;
    return this;
  }

   /**
   * Get imageResolution
   * @return imageResolution
  **/
  @Schema(description = "")
  public String getImageResolution() {
    return imageResolution;
  }

  public void setImageResolution(String imageResolution) {
    this.imageResolution = imageResolution;
  }

  public EmbedResponse enrolledAt(String enrolledAt) {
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

  public EmbedResponse updatedAt(String updatedAt) {
    this.updatedAt = updatedAt;
    return this;
  }

   /**
   * Get updatedAt
   * @return updatedAt
  **/
  @Schema(description = "")
  public String getUpdatedAt() {
    return updatedAt;
  }

  public void setUpdatedAt(String updatedAt) {
    this.updatedAt = updatedAt;
  }

  public EmbedResponse processingTimeMs(Double processingTimeMs) {
    this.processingTimeMs = processingTimeMs;
    return this;
  }

   /**
   * Get processingTimeMs
   * @return processingTimeMs
  **/
  @Schema(description = "")
  public Double getProcessingTimeMs() {
    return processingTimeMs;
  }

  public void setProcessingTimeMs(Double processingTimeMs) {
    this.processingTimeMs = processingTimeMs;
  }

  public EmbedResponse requestId(String requestId) {
    this.requestId = requestId;
    return this;
  }

   /**
   * Get requestId
   * @return requestId
  **/
  @Schema(description = "")
  public String getRequestId() {
    return requestId;
  }

  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    // The same reference returns true before any field is compared.
    if (this == o) {
      return true;
    }
    // Because this uses getClass instead of instanceof, a subclass instance never equals a plain
    // EmbedResponse, even with identical fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EmbedResponse embedResponse = (EmbedResponse) o;
    // Compares field by field and stops at the first mismatch. Two nulls count as equal, and lists
    // compare element by element in order. Float and Double values compare by bit pattern, so NaN
    // matches NaN, and nested objects decide equality through their own equals.
    return Objects.equals(this.success, embedResponse.success) &&
        Objects.equals(this.doctorId, embedResponse.doctorId) &&
        Objects.equals(this.saved, embedResponse.saved) &&
        Objects.equals(this.passed, embedResponse.passed) &&
        Objects.equals(this.strict, embedResponse.strict) &&
        Objects.equals(this.profile, embedResponse.profile) &&
        Objects.equals(this.doctorMetadata, embedResponse.doctorMetadata) &&
        Objects.equals(this.embedding, embedResponse.embedding) &&
        Objects.equals(this.embeddingDim, embedResponse.embeddingDim) &&
        Objects.equals(this.embeddingNormBeforeNormalisation, embedResponse.embeddingNormBeforeNormalisation) &&
        Objects.equals(this.modelVersion, embedResponse.modelVersion) &&
        Objects.equals(this.qualityGate, embedResponse.qualityGate) &&
        Objects.equals(this.primaryIssue, embedResponse.primaryIssue) &&
        Objects.equals(this.issues, embedResponse.issues) &&
        Objects.equals(this.measurements, embedResponse.measurements) &&
        Objects.equals(this.thresholds, embedResponse.thresholds) &&
        Objects.equals(this.imageFilename, embedResponse.imageFilename) &&
        Objects.equals(this.imageSizeBytes, embedResponse.imageSizeBytes) &&
        Objects.equals(this.imageResolution, embedResponse.imageResolution) &&
        Objects.equals(this.enrolledAt, embedResponse.enrolledAt) &&
        Objects.equals(this.updatedAt, embedResponse.updatedAt) &&
        Objects.equals(this.processingTimeMs, embedResponse.processingTimeMs) &&
        Objects.equals(this.requestId, embedResponse.requestId);
  }

  @Override
  public int hashCode() {
    // Hashes the same 23 fields that equals compares, so equal responses hash alike; mutating a
    // field or a shared list while the object is a HashMap key or HashSet member changes its hash.
    return Objects.hash(success, doctorId, saved, passed, strict, profile, doctorMetadata, embedding, embeddingDim, embeddingNormBeforeNormalisation, modelVersion, qualityGate, primaryIssue, issues, measurements, thresholds, imageFilename, imageSizeBytes, imageResolution, enrolledAt, updatedAt, processingTimeMs, requestId);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Builds a multi-line listing with one labelled line per field in declaration order, each
    // indented four spaces, and closes it with a brace on its own line.
    sb.append("class EmbedResponse {\n");
    
    // Every value passes through toIndentedString so multi-line nested output stays under its
    // label. Lists print through their own toString, so a 512-value embedding appears in full on
    // one line.
    sb.append("    success: ").append(toIndentedString(success)).append("\n");
    sb.append("    doctorId: ").append(toIndentedString(doctorId)).append("\n");
    sb.append("    saved: ").append(toIndentedString(saved)).append("\n");
    sb.append("    passed: ").append(toIndentedString(passed)).append("\n");
    sb.append("    strict: ").append(toIndentedString(strict)).append("\n");
    sb.append("    profile: ").append(toIndentedString(profile)).append("\n");
    // For a nested DoctorMetadata, the label line carries "class DoctorMetadata {". Its field
    // lines gain four more spaces to sit at eight, and its closing brace lands at four.
    sb.append("    doctorMetadata: ").append(toIndentedString(doctorMetadata)).append("\n");
    sb.append("    embedding: ").append(toIndentedString(embedding)).append("\n");
    sb.append("    embeddingDim: ").append(toIndentedString(embeddingDim)).append("\n");
    sb.append("    embeddingNormBeforeNormalisation: ").append(toIndentedString(embeddingNormBeforeNormalisation)).append("\n");
    sb.append("    modelVersion: ").append(toIndentedString(modelVersion)).append("\n");
    sb.append("    qualityGate: ").append(toIndentedString(qualityGate)).append("\n");
    sb.append("    primaryIssue: ").append(toIndentedString(primaryIssue)).append("\n");
    sb.append("    issues: ").append(toIndentedString(issues)).append("\n");
    sb.append("    measurements: ").append(toIndentedString(measurements)).append("\n");
    sb.append("    thresholds: ").append(toIndentedString(thresholds)).append("\n");
    sb.append("    imageFilename: ").append(toIndentedString(imageFilename)).append("\n");
    sb.append("    imageSizeBytes: ").append(toIndentedString(imageSizeBytes)).append("\n");
    sb.append("    imageResolution: ").append(toIndentedString(imageResolution)).append("\n");
    sb.append("    enrolledAt: ").append(toIndentedString(enrolledAt)).append("\n");
    sb.append("    updatedAt: ").append(toIndentedString(updatedAt)).append("\n");
    sb.append("    processingTimeMs: ").append(toIndentedString(processingTimeMs)).append("\n");
    sb.append("    requestId: ").append(toIndentedString(requestId)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Null becomes the text "null", so unset fields still show their label rather than being
    // skipped.
    if (o == null) {
      return "null";
    }
    // Indents every line after the first by four spaces, so "x\ny" becomes "x\n    y".
    return o.toString().replace("\n", "\n    ");
  }

}
