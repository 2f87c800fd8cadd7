/*
 * Carries the fields of an error response body as a mutable bean that Gson reads and writes
 * through the @SerializedName keys, so each Java field maps to one snake_case JSON key such as
 * doctor_id or error_message. Callers fill it with either the fluent methods or the plain setters.
 * The fluent methods assign and return the same instance for chaining. Both forms write the same
 * field, so the last call wins. equals, hashCode and toString each walk the same fourteen fields.
 * toString routes every value through toIndentedString, so nested gate and measurement objects
 * print as indented blocks. No value is checked or derived here; each is stored as given.
 */
package com.cyralor.onerx.fraud.service.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Has only the implicit no-argument constructor, which Gson can use when it builds an instance
 * from JSON. Every field starts null until something sets it.
 */
public class ErrorDetail {

  /**
   * success is a Boolean wrapper, so it stays null when never set. isSuccess returns it as is, and
   * a caller that unboxes it in a condition such as if (detail.isSuccess()) gets a
   * NullPointerException in that case.
   */
  @SerializedName("success")
  private Boolean success = null;

  @SerializedName("doctor_id")
  private String doctorId = null;

  @SerializedName("error_code")
  private String errorCode = null;

  @SerializedName("error_message")
  private String errorMessage = null;

  @SerializedName("request_id")
  private String requestId = null;

  /**
   * Code of the single most important problem. Returned by /embed on a 422 quality rejection, using
   * the same vocabulary as /check-image-quality so one renderer handles both.
   */
  @SerializedName("primary_issue")
  private String primaryIssue = null;

  /**
   * Every problem found, ordered most important first. Returned by /embed on a 422 quality
   * rejection.
   */
  @SerializedName("issues")
  private List<CaptureIssue> issues = null;

  @SerializedName("measurements")
  private CaptureMeasurements measurements = null;

  @SerializedName("thresholds")
  private CaptureThresholds thresholds = null;

  /**
   * qualityGate, liveQualityGate, imageAQualityGate and imageBQualityGate share the QualityGate
   * type but are separate references. Setting one leaves the others null, and one instance may be
   * passed to more than one of them.
   */
  @SerializedName("quality_gate")
  private QualityGate qualityGate = null;

  @SerializedName("live_quality_gate")
  private QualityGate liveQualityGate = null;

  /** image_a or image_b (for /verify-images gate failures) */
  @SerializedName("failed_image")
  private String failedImage = null;

  @SerializedName("image_a_quality_gate")
  private QualityGate imageAQualityGate = null;

  @SerializedName("image_b_quality_gate")
  private QualityGate imageBQualityGate = null;

  /**
   * Does the same assignment as setSuccess but returns this, so calls can chain, e.g. new
   * ErrorDetail().success(false).errorCode(code).errorMessage(message).
   */
  public ErrorDetail success(Boolean success) {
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

  public ErrorDetail doctorId(String doctorId) {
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

  public ErrorDetail errorCode(String errorCode) {
    this.errorCode = errorCode;
    return this;
  }

   /**
   * Get errorCode
   * @return errorCode
  **/
  @Schema(description = "")
  public String getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  public ErrorDetail errorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
    return this;
  }

   /**
   * Get errorMessage
   * @return errorMessage
  **/
  @Schema(description = "")
  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public ErrorDetail requestId(String requestId) {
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

  public ErrorDetail primaryIssue(String primaryIssue) {
    this.primaryIssue = primaryIssue;
    return this;
  }

   /**
   * Code of the single most important problem. Returned by /embed on a 422 quality rejection, using the same vocabulary as /check-image-quality so one renderer handles both.
   * @return primaryIssue
  **/
  @Schema(description = "Code of the single most important problem. Returned by /embed on a 422 quality rejection, using the same vocabulary as /check-image-quality so one renderer handles both.")
  public String getPrimaryIssue() {
    return primaryIssue;
  }

  public void setPrimaryIssue(String primaryIssue) {
    this.primaryIssue = primaryIssue;
  }

  /**
   * Stores the caller's list reference, not a copy, so later changes to that list show up in this
   * object and in its equals, hashCode and toString. Passing null clears the list, and the next
   * addIssuesItem then starts a fresh one.
   */
  public ErrorDetail issues(List<CaptureIssue> issues) {
    this.issues = issues;
    return this;
  }

  /**
   * Creates the list lazily on the first add, so issues stays null, not empty, until an item is
   * added. Items go to the end, so callers must add them in order of importance to keep that
   * ordering. If the list came in through issues or setIssues and is unmodifiable, add throws
   * UnsupportedOperationException.
   */
  public ErrorDetail addIssuesItem(CaptureIssue issuesItem) {
    if (this.issues == null) {
      this.issues = new ArrayList<CaptureIssue>();
    }
    this.issues.add(issuesItem);
    return this;
  }

   /**
   * Every problem found, ordered most important first. Returned by /embed on a 422 quality rejection.
   * @return issues
  **/
  @Schema(description = "Every problem found, ordered most important first. Returned by /embed on a 422 quality rejection.")
  public List<CaptureIssue> getIssues() {
    // Returns the live list rather than a copy, so changing it changes this object.
    return issues;
  }

  public void setIssues(List<CaptureIssue> issues) {
    this.issues = issues;
  }

  public ErrorDetail measurements(CaptureMeasurements measurements) {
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

  public ErrorDetail thresholds(CaptureThresholds thresholds) {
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

  public ErrorDetail qualityGate(QualityGate qualityGate) {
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

  public ErrorDetail liveQualityGate(QualityGate liveQualityGate) {
    this.liveQualityGate = liveQualityGate;
    return this;
  }

   /**
   * Get liveQualityGate
   * @return liveQualityGate
  **/
  @Schema(description = "")
  public QualityGate getLiveQualityGate() {
    return liveQualityGate;
  }

  public void setLiveQualityGate(QualityGate liveQualityGate) {
    this.liveQualityGate = liveQualityGate;
  }

  public ErrorDetail failedImage(String failedImage) {
    this.failedImage = failedImage;
    return this;
  }

   /**
   * image_a or image_b (for /verify-images gate failures)
   * @return failedImage
  **/
  @Schema(description = "image_a or image_b (for /verify-images gate failures)")
  public String getFailedImage() {
    return failedImage;
  }

  public void setFailedImage(String failedImage) {
    this.failedImage = failedImage;
  }

  public ErrorDetail imageAQualityGate(QualityGate imageAQualityGate) {
    this.imageAQualityGate = imageAQualityGate;
    return this;
  }

   /**
   * Get imageAQualityGate
   * @return imageAQualityGate
  **/
  @Schema(description = "")
  public QualityGate getImageAQualityGate() {
    return imageAQualityGate;
  }

  public void setImageAQualityGate(QualityGate imageAQualityGate) {
    this.imageAQualityGate = imageAQualityGate;
  }

  public ErrorDetail imageBQualityGate(QualityGate imageBQualityGate) {
    this.imageBQualityGate = imageBQualityGate;
    return this;
  }

   /**
   * Get imageBQualityGate
   * @return imageBQualityGate
  **/
  @Schema(description = "")
  public QualityGate getImageBQualityGate() {
    return imageBQualityGate;
  }

  public void setImageBQualityGate(QualityGate imageBQualityGate) {
    this.imageBQualityGate = imageBQualityGate;
  }


  /**
   * Compares classes with getClass rather than instanceof, so a subclass instance never equals an
   * ErrorDetail, even with identical fields. Each field goes through Objects.equals, which treats
   * two nulls as equal and otherwise defers to the field type's own equals for the list and nested
   * objects.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ErrorDetail errorDetail = (ErrorDetail) o;
    return Objects.equals(this.success, errorDetail.success) &&
        Objects.equals(this.doctorId, errorDetail.doctorId) &&
        Objects.equals(this.errorCode, errorDetail.errorCode) &&
        Objects.equals(this.errorMessage, errorDetail.errorMessage) &&
        Objects.equals(this.requestId, errorDetail.requestId) &&
        Objects.equals(this.primaryIssue, errorDetail.primaryIssue) &&
        Objects.equals(this.issues, errorDetail.issues) &&
        Objects.equals(this.measurements, errorDetail.measurements) &&
        Objects.equals(this.thresholds, errorDetail.thresholds) &&
        Objects.equals(this.qualityGate, errorDetail.qualityGate) &&
        Objects.equals(this.liveQualityGate, errorDetail.liveQualityGate) &&
        Objects.equals(this.failedImage, errorDetail.failedImage) &&
        Objects.equals(this.imageAQualityGate, errorDetail.imageAQualityGate) &&
        Objects.equals(this.imageBQualityGate, errorDetail.imageBQualityGate);
  }

  @Override
  public int hashCode() {
    // Hashes the same fourteen fields that equals compares, so equal objects get equal hashes. The
    // issues list and nested objects are hashed by content. Changing them after this object is
    // stored in a HashSet, or used as a HashMap key, leaves it in the wrong bucket.
    return Objects.hash(success, doctorId, errorCode, errorMessage, requestId, primaryIssue, issues, measurements, thresholds, qualityGate, liveQualityGate, failedImage, imageAQualityGate, imageBQualityGate);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ErrorDetail {\n");
    
    // Each field becomes one line of four spaces, its name and its value. Nested values keep their
    // own line breaks but are shifted right by toIndentedString, so the whole dump stays aligned.
    sb.append("    success: ").append(toIndentedString(success)).append("\n");
    sb.append("    doctorId: ").append(toIndentedString(doctorId)).append("\n");
    sb.append("    errorCode: ").append(toIndentedString(errorCode)).append("\n");
    sb.append("    errorMessage: ").append(toIndentedString(errorMessage)).append("\n");
    sb.append("    requestId: ").append(toIndentedString(requestId)).append("\n");
    sb.append("    primaryIssue: ").append(toIndentedString(primaryIssue)).append("\n");
    sb.append("    issues: ").append(toIndentedString(issues)).append("\n");
    sb.append("    measurements: ").append(toIndentedString(measurements)).append("\n");
    sb.append("    thresholds: ").append(toIndentedString(thresholds)).append("\n");
    sb.append("    qualityGate: ").append(toIndentedString(qualityGate)).append("\n");
    sb.append("    liveQualityGate: ").append(toIndentedString(liveQualityGate)).append("\n");
    sb.append("    failedImage: ").append(toIndentedString(failedImage)).append("\n");
    sb.append("    imageAQualityGate: ").append(toIndentedString(imageAQualityGate)).append("\n");
    sb.append("    imageBQualityGate: ").append(toIndentedString(imageBQualityGate)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as the text null instead of throwing on toString.
    if (o == null) {
      return "null";
    }
    // Adds four spaces after every line break in the nested text. A QualityGate that prints as
    // "class QualityGate {\n    facesDetected: 1\n}" therefore appears here with its field at
    // eight spaces and its closing brace at four, one level below this object's own fields.
    return o.toString().replace("\n", "\n    ");
  }
}
