/*
 * A serializable result record for comparing two images: similarity score, applied threshold,
 * review-band edge, margin, decision label, gate mode, per-image analyses and timing. Each
 * property has a chaining setter that returns this, a getter and a plain setter, and Gson maps
 * every field to the snake_case JSON key in its annotation. Nothing here computes or cross-checks
 * values, so whoever builds the response must keep verified, decision and margin consistent with
 * similarity and threshold. equals, hashCode and toString cover all fourteen fields in the same
 * order, so a field added to one should be added to all three.
 */
package com.cyralor.onerx.fraud.service.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Successful stateless image-to-image comparison. A non-match is a result, not an error.
 */
@Schema(description = "Successful stateless image-to-image comparison. A non-match is a result, not an error.")

public class VerifyImagesResponse   {
  /**
   * Every field starts as null rather than false or zero, so a property that was never set stays
   * distinguishable from one explicitly set to a falsy value.
   */
  @SerializedName("success")
  private Boolean success = null;

  @SerializedName("request_id")
  private String requestId = null;

  @SerializedName("verified")
  private Boolean verified = null;

  @SerializedName("decision")
  private String decision = null;

  /**
   * Boxed Double so the score can be absent; the setter applies no range check, so values outside
   * -1.0 to 1.0 are stored as given.
   */
  @SerializedName("similarity")
  private Double similarity = null;

  @SerializedName("threshold")
  private Double threshold = null;

  @SerializedName("threshold_source")
  private String thresholdSource = null;

  /**
   * Stored independently of threshold; nothing here requires it to be at or below the threshold.
   */
  @SerializedName("review_band_low")
  private Double reviewBandLow = null;

  /**
   * Not derived here: with similarity 0.82 and threshold 0.75 the caller must set 0.07 itself
   * (about 0.07 after floating-point rounding), and a negative value means the score fell short.
   */
  @SerializedName("margin")
  private Double margin = null;

  @SerializedName("model_version")
  private String modelVersion = null;

  /**
   * Free-form string; values other than lenient or strict are accepted unchanged.
   */
  @SerializedName("gate_mode")
  private String gateMode = null;

  @SerializedName("image_a")
  private ImageAnalysis imageA = null;

  @SerializedName("image_b")
  private ImageAnalysis imageB = null;

  @SerializedName("processing_time_ms")
  private Double processingTimeMs = null;

  /**
   * Chaining form: it returns this, so calls like new
   * VerifyImagesResponse().similarity(0.82).threshold(0.75) build the response in one expression.
   */
  public VerifyImagesResponse success(Boolean success) {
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

  public VerifyImagesResponse requestId(String requestId) {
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

  /**
   * Only stores the flag; setting true while similarity is below threshold is not rejected.
   */
  public VerifyImagesResponse verified(Boolean verified) {
    this.verified = verified;
    return this;
  }

  /**
   * True when similarity &gt;&#x3D; threshold
   * @return verified
  **/
  @Schema(description = "True when similarity >= threshold")
  public Boolean isVerified() {
    return verified;
  }

  public void setVerified(Boolean verified) {
    this.verified = verified;
  }

  /**
   * Plain string rather than an enum, so any label, including a misspelt one, is stored and
   * serialized as is.
   */
  public VerifyImagesResponse decision(String decision) {
    this.decision = decision;
    return this;
  }

  /**
   * match, review (manual band) or no_match
   * @return decision
  **/
  @Schema(description = "match, review (manual band) or no_match")
  public String getDecision() {
    return decision;
  }

  public void setDecision(String decision) {
    this.decision = decision;
  }

  public VerifyImagesResponse similarity(Double similarity) {
    this.similarity = similarity;
    return this;
  }

  /**
   * Cosine similarity, range -1.0 to 1.0
   * @return similarity
  **/
  @Schema(description = "Cosine similarity, range -1.0 to 1.0")
  public Double getSimilarity() {
    return similarity;
  }

  public void setSimilarity(Double similarity) {
    this.similarity = similarity;
  }

  public VerifyImagesResponse threshold(Double threshold) {
    this.threshold = threshold;
    return this;
  }

  /**
   * Get threshold
   * @return threshold
  **/
  @Schema(description = "")
  public Double getThreshold() {
    return threshold;
  }

  public void setThreshold(Double threshold) {
    this.threshold = threshold;
  }

  public VerifyImagesResponse thresholdSource(String thresholdSource) {
    this.thresholdSource = thresholdSource;
    return this;
  }

  /**
   * Where the applied threshold came from (config)
   * @return thresholdSource
  **/
  @Schema(description = "Where the applied threshold came from (config)")
  public String getThresholdSource() {
    return thresholdSource;
  }

  public void setThresholdSource(String thresholdSource) {
    this.thresholdSource = thresholdSource;
  }

  public VerifyImagesResponse reviewBandLow(Double reviewBandLow) {
    this.reviewBandLow = reviewBandLow;
    return this;
  }

  /**
   * Lower edge of the manual review band
   * @return reviewBandLow
  **/
  @Schema(description = "Lower edge of the manual review band")
  public Double getReviewBandLow() {
    return reviewBandLow;
  }

  public void setReviewBandLow(Double reviewBandLow) {
    this.reviewBandLow = reviewBandLow;
  }

  public VerifyImagesResponse margin(Double margin) {
    this.margin = margin;
    return this;
  }

  /**
   * similarity minus threshold
   * @return margin
  **/
  @Schema(description = "similarity minus threshold")
  public Double getMargin() {
    return margin;
  }

  public void setMargin(Double margin) {
    this.margin = margin;
  }

  public VerifyImagesResponse modelVersion(String modelVersion) {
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

  public VerifyImagesResponse gateMode(String gateMode) {
    this.gateMode = gateMode;
    return this;
  }

  /**
   * lenient (2 checks) or strict (all 5)
   * @return gateMode
  **/
  @Schema(description = "lenient (2 checks) or strict (all 5)")
  public String getGateMode() {
    return gateMode;
  }

  public void setGateMode(String gateMode) {
    this.gateMode = gateMode;
  }

  /**
   * Stores the reference as passed, so later changes to that ImageAnalysis object show through
   * this response.
   */
  public VerifyImagesResponse imageA(ImageAnalysis imageA) {
    this.imageA = imageA;
    return this;
  }

  /**
   * Get imageA
   * @return imageA
  **/
  @Schema(description = "")
  public ImageAnalysis getImageA() {
    return imageA;
  }

  public void setImageA(ImageAnalysis imageA) {
    this.imageA = imageA;
  }

  public VerifyImagesResponse imageB(ImageAnalysis imageB) {
    this.imageB = imageB;
    return this;
  }

  /**
   * Get imageB
   * @return imageB
  **/
  @Schema(description = "")
  public ImageAnalysis getImageB() {
    return imageB;
  }

  public void setImageB(ImageAnalysis imageB) {
    this.imageB = imageB;
  }

  public VerifyImagesResponse processingTimeMs(Double processingTimeMs) {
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


  /**
   * Two responses are equal only when all fourteen fields match pairwise; the nested images are
   * compared through ImageAnalysis's own equals.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The exact-class check means a subclass instance never equals a VerifyImagesResponse, even
    // with identical fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    VerifyImagesResponse verifyImagesResponse = (VerifyImagesResponse) o;
    // Objects.equals treats two nulls as equal, and boxed Double equality compares bit patterns,
    // so NaN equals NaN while 0.0 and -0.0 differ.
    return Objects.equals(this.success, verifyImagesResponse.success) &&
        Objects.equals(this.requestId, verifyImagesResponse.requestId) &&
        Objects.equals(this.verified, verifyImagesResponse.verified) &&
        Objects.equals(this.decision, verifyImagesResponse.decision) &&
        Objects.equals(this.similarity, verifyImagesResponse.similarity) &&
        Objects.equals(this.threshold, verifyImagesResponse.threshold) &&
        Objects.equals(this.thresholdSource, verifyImagesResponse.thresholdSource) &&
        Objects.equals(this.reviewBandLow, verifyImagesResponse.reviewBandLow) &&
        Objects.equals(this.margin, verifyImagesResponse.margin) &&
        Objects.equals(this.modelVersion, verifyImagesResponse.modelVersion) &&
        Objects.equals(this.gateMode, verifyImagesResponse.gateMode) &&
        Objects.equals(this.imageA, verifyImagesResponse.imageA) &&
        Objects.equals(this.imageB, verifyImagesResponse.imageB) &&
        Objects.equals(this.processingTimeMs, verifyImagesResponse.processingTimeMs);
  }

  /**
   * Hashes the same fields that equals compares, keeping equal objects on equal hash codes;
   * changing any field later changes the hash, so mutating an instance stored in a hash set or map
   * key loses it.
   */
  @Override
  public int hashCode() {
    return Objects.hash(success, requestId, verified, decision, similarity, threshold, thresholdSource, reviewBandLow, margin, modelVersion, gateMode, imageA, imageB, processingTimeMs);
  }


  /**
   * Builds a multi-line, human-readable dump with one "name: value" line per field, using
   * toIndentedString so nested objects stay indented under their field.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class VerifyImagesResponse {\n");
    
    sb.append("    success: ").append(toIndentedString(success)).append("\n");
    sb.append("    requestId: ").append(toIndentedString(requestId)).append("\n");
    sb.append("    verified: ").append(toIndentedString(verified)).append("\n");
    sb.append("    decision: ").append(toIndentedString(decision)).append("\n");
    sb.append("    similarity: ").append(toIndentedString(similarity)).append("\n");
    sb.append("    threshold: ").append(toIndentedString(threshold)).append("\n");
    sb.append("    thresholdSource: ").append(toIndentedString(thresholdSource)).append("\n");
    sb.append("    reviewBandLow: ").append(toIndentedString(reviewBandLow)).append("\n");
    sb.append("    margin: ").append(toIndentedString(margin)).append("\n");
    sb.append("    modelVersion: ").append(toIndentedString(modelVersion)).append("\n");
    sb.append("    gateMode: ").append(toIndentedString(gateMode)).append("\n");
    sb.append("    imageA: ").append(toIndentedString(imageA)).append("\n");
    sb.append("    imageB: ").append(toIndentedString(imageB)).append("\n");
    sb.append("    processingTimeMs: ").append(toIndentedString(processingTimeMs)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Null fields print as the literal text null instead of throwing.
    if (o == null) {
      return "null";
    }
    // Each newline inside a nested value gets four spaces after it, so "a\nb" becomes "a\n    b"
    // and the second line aligns with the field lines; the first line is left as is because it
    // follows the field label.
    return o.toString().replace("\n", "\n    ");
  }
}
