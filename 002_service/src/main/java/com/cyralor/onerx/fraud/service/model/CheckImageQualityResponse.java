/*
 * Carries the result of an image quality check as it arrives in JSON: success and passed flags, a
 * request id, a primary issue code, a list of CaptureIssue entries, nested CaptureMeasurements and
 * CaptureThresholds, and image metadata. Gson fills the fields by their snake_case keys, and every
 * field starts null. Each field is stored independently, so nothing here keeps passed,
 * primaryIssue and issues consistent with one another; code that builds a response must set them
 * together. equals, hashCode and toString cover all ten fields and delegate to the nested objects'
 * own methods.
 */
package com.cyralor.onerx.fraud.service.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Result of an advisory capture check. Always HTTP 200 for any image that could be decoded -- read &#x60;passed&#x60;, not the status code. A failed check is a prompt to retake, not an error.
 */
@Schema(description = "Result of an advisory capture check. Always HTTP 200 for any image that could be decoded -- read `passed`, not the status code. A failed check is a prompt to retake, not an error.")

public class CheckImageQualityResponse {
  /**
   * A Boolean, not a boolean, so a missing success key gives null, and unboxing isSuccess()
   * straight into a boolean would then throw a NullPointerException.
   */
  @SerializedName("success")
  private Boolean success = null;

  /**
   * Stored separately from success and from issues; nothing here derives passed from whether the
   * issues list is empty.
   */
  @SerializedName("passed")
  private Boolean passed = null;

  @SerializedName("request_id")
  private String requestId = null;

  /**
   * Not updated when issues changes. After addIssuesItem or setIssues, primaryIssue keeps its old
   * value until it is set explicitly.
   */
  @SerializedName("primary_issue")
  private String primaryIssue = null;

  /**
   * Starts null rather than as an empty list, so a response with no issues key returns null from
   * getIssues(), and iterating over it without a check throws.
   */
  @SerializedName("issues")
  private List<CaptureIssue> issues = null;

  @SerializedName("measurements")
  private CaptureMeasurements measurements = null;

  @SerializedName("thresholds")
  private CaptureThresholds thresholds = null;

  /**
   * Kept as a single String, so no numeric width or height is parsed or checked here.
   */
  @SerializedName("image_resolution")
  private String imageResolution = null;

  /**
   * A Long, so an image size above Integer.MAX_VALUE bytes (about 2.1 GB) still fits without
   * overflow.
   */
  @SerializedName("image_size_bytes")
  private Long imageSizeBytes = null;

  /**
   * A Double, so fractional milliseconds such as 12.5 are kept.
   */
  @SerializedName("processing_time_ms")
  private Double processingTimeMs = null;

  public CheckImageQualityResponse success(Boolean success) {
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

  public CheckImageQualityResponse passed(Boolean passed) {
    this.passed = passed;
    return this;
  }

   /**
   * True when no issues were found.
   * @return passed
  **/
  @Schema(description = "True when no issues were found.")
  public Boolean isPassed() {
    // May return null when the passed key was absent, and the schema text is not enforced against
    // issues.
    return passed;
  }

  public void setPassed(Boolean passed) {
    this.passed = passed;
  }

  public CheckImageQualityResponse requestId(String requestId) {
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

  public CheckImageQualityResponse primaryIssue(String primaryIssue) {
    this.primaryIssue = primaryIssue;
    return this;
  }

   /**
   * Code of the most important issue, or null when passed. Use this when the UI has room for one line. Always equal to issues[0].code.
   * @return primaryIssue
  **/
  @Schema(description = "Code of the most important issue, or null when passed. Use this when the UI has room for one line. Always equal to issues[0].code.")
  public String getPrimaryIssue() {
    return primaryIssue;
  }

  public void setPrimaryIssue(String primaryIssue) {
    this.primaryIssue = primaryIssue;
  }

  /**
   * Stores the caller's list reference without copying it, so later changes to that list show
   * through this response.
   */
  public CheckImageQualityResponse issues(List<CaptureIssue> issues) {
    this.issues = issues;
    return this;
  }

  /**
   * Creates an ArrayList on the first call when issues is null, so adding works without calling
   * setIssues first. If issues was set to an immutable list such as List.of(), add throws
   * UnsupportedOperationException.
   */
  public CheckImageQualityResponse addIssuesItem(CaptureIssue issuesItem) {
    if (this.issues == null) {
      this.issues = new ArrayList<>();
    }
    // Appends in call order, so the most important issue must be added first to match the
    // documented ordering; two calls starting from null give a two-element list in that order.
    this.issues.add(issuesItem);
    return this;
  }

   /**
   * Every problem found, not just the first, so one retake can fix all of them. Ordered most important first.
   * @return issues
  **/
  @Schema(description = "Every problem found, not just the first, so one retake can fix all of them. Ordered most important first.")
  public List<CaptureIssue> getIssues() {
    return issues;
  }

  /**
   * Replaces the whole list, including with null. Any list built earlier through addIssuesItem is
   * dropped, and primaryIssue is not touched.
   */
  public void setIssues(List<CaptureIssue> issues) {
    this.issues = issues;
  }

  public CheckImageQualityResponse measurements(CaptureMeasurements measurements) {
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

  public CheckImageQualityResponse thresholds(CaptureThresholds thresholds) {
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

  public CheckImageQualityResponse imageResolution(String imageResolution) {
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

  public CheckImageQualityResponse imageSizeBytes(Long imageSizeBytes) {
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

  public CheckImageQualityResponse processingTimeMs(Double processingTimeMs) {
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
   * Requires exactly this class and compares all ten fields. issues is compared with List.equals,
   * so the same issues in a different order make two responses unequal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CheckImageQualityResponse checkImageQualityResponse = (CheckImageQualityResponse) o;
    // processingTimeMs and requestId take part in the comparison, so two responses that differ
    // only in timing or id are not equal.
    return Objects.equals(this.success, checkImageQualityResponse.success) &&
        Objects.equals(this.passed, checkImageQualityResponse.passed) &&
        Objects.equals(this.requestId, checkImageQualityResponse.requestId) &&
        Objects.equals(this.primaryIssue, checkImageQualityResponse.primaryIssue) &&
        Objects.equals(this.issues, checkImageQualityResponse.issues) &&
        Objects.equals(this.measurements, checkImageQualityResponse.measurements) &&
        Objects.equals(this.thresholds, checkImageQualityResponse.thresholds) &&
        Objects.equals(this.imageResolution, checkImageQualityResponse.imageResolution) &&
        Objects.equals(this.imageSizeBytes, checkImageQualityResponse.imageSizeBytes) &&
        Objects.equals(this.processingTimeMs, checkImageQualityResponse.processingTimeMs);
  }

  /**
   * Hashes the same ten fields that equals compares, including the list and the nested objects
   * through their own hashCode methods. Adding an issue changes the hash.
   */
  @Override
  public int hashCode() {
    return Objects.hash(success, passed, requestId, primaryIssue, issues, measurements, thresholds, imageResolution, imageSizeBytes, processingTimeMs);
  }

  /**
   * Writes the ten fields in declaration order, one per line, each passed through
   * toIndentedString.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CheckImageQualityResponse {\n");
    
    sb.append("    success: ").append(toIndentedString(success)).append("\n");
    sb.append("    passed: ").append(toIndentedString(passed)).append("\n");
    sb.append("    requestId: ").append(toIndentedString(requestId)).append("\n");
    sb.append("    primaryIssue: ").append(toIndentedString(primaryIssue)).append("\n");
    // The list prints through its own toString, and any newlines inside nested issue output get
    // four extra spaces.
    sb.append("    issues: ").append(toIndentedString(issues)).append("\n");
    // The nested CaptureMeasurements prints as a multi-line block; toIndentedString shifts its
    // inner lines so they sit under measurements.
    sb.append("    measurements: ").append(toIndentedString(measurements)).append("\n");
    sb.append("    thresholds: ").append(toIndentedString(thresholds)).append("\n");
    sb.append("    imageResolution: ").append(toIndentedString(imageResolution)).append("\n");
    sb.append("    imageSizeBytes: ").append(toIndentedString(imageSizeBytes)).append("\n");
    sb.append("    processingTimeMs: ").append(toIndentedString(processingTimeMs)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Prints null fields as the text null, which covers the many fields that start null and were
    // never set.
    if (o == null) {
      return "null";
    }
    // Indents each line after the first by four spaces, so nested blocks gain one more level of
    // indentation at every depth.
    return o.toString().replace("\n", "\n    ");
  }

}
