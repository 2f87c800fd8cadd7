/*
 * Holds one named threshold profile and six nullable numeric limits, and Gson binds each one to a
 * snake_case JSON key. The profile is a plain String, so any text is accepted and nothing checks
 * it against the two names given in its schema description. The limits are only stored: no method
 * here compares them with a CaptureMeasurements, and nothing checks that minBrightness is at most
 * maxBrightness. Fluent setters return this for chaining, and equals, hashCode and toString each
 * cover all seven fields.
 */
package com.cyralor.onerx.fraud.service.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * The threshold profile this image was judged against.
 */
@Schema(description = "The threshold profile this image was judged against.")

public class CaptureThresholds {
  /**
   * A String rather than an enum, so a profile name the client has never seen still deserializes
   * without error.
   */
  @SerializedName("profile")
  private String profile = null;

  /**
   * Every limit starts null, and a missing JSON key leaves it null, which is not the same as a
   * limit of zero.
   */
  @SerializedName("min_detection_confidence")
  private Double minDetectionConfidence = null;

  @SerializedName("min_face_size_px")
  private Double minFaceSizePx = null;

  /**
   * A single Double of degrees, unlike the measurements side, which carries a whole Pose object.
   */
  @SerializedName("max_pose_deg")
  private Double maxPoseDeg = null;

  @SerializedName("min_blur_score")
  private Double minBlurScore = null;

  /**
   * minBrightness and maxBrightness form a range whose order is never checked; either end can be
   * null on its own, and min 200 with max 50 would be stored unchanged.
   */
  @SerializedName("min_brightness")
  private Double minBrightness = null;

  @SerializedName("max_brightness")
  private Double maxBrightness = null;

  /**
   * Returns this so that a threshold set can be built in one expression, for example new
   * CaptureThresholds().profile("capture").maxPoseDeg(30.0).
   */
  public CaptureThresholds profile(String profile) {
    this.profile = profile;
    return this;
  }

   /**
   * &#39;enrollment&#39; (strict, used by /embed by default) or &#39;capture&#39; (relaxed, used by /check-image-quality and by /embed with strict&#x3D;false).
   * @return profile
  **/
  @Schema(description = "'enrollment' (strict, used by /embed by default) or 'capture' (relaxed, used by /check-image-quality and by /embed with strict=false).")
  public String getProfile() {
    return profile;
  }

  /**
   * Accepts any string, including null or an empty string, without checking it.
   */
  public void setProfile(String profile) {
    this.profile = profile;
  }

  public CaptureThresholds minDetectionConfidence(Double minDetectionConfidence) {
    this.minDetectionConfidence = minDetectionConfidence;
    return this;
  }

   /**
   * Get minDetectionConfidence
   * @return minDetectionConfidence
  **/
  @Schema(description = "")
  public Double getMinDetectionConfidence() {
    return minDetectionConfidence;
  }

  public void setMinDetectionConfidence(Double minDetectionConfidence) {
    this.minDetectionConfidence = minDetectionConfidence;
  }

  public CaptureThresholds minFaceSizePx(Double minFaceSizePx) {
    this.minFaceSizePx = minFaceSizePx;
    return this;
  }

   /**
   * Get minFaceSizePx
   * @return minFaceSizePx
  **/
  @Schema(description = "")
  public Double getMinFaceSizePx() {
    return minFaceSizePx;
  }

  public void setMinFaceSizePx(Double minFaceSizePx) {
    this.minFaceSizePx = minFaceSizePx;
  }

  /**
   * Sets the single pose limit; no unit conversion is done, so the value is kept exactly as
   * passed.
   */
  public CaptureThresholds maxPoseDeg(Double maxPoseDeg) {
    this.maxPoseDeg = maxPoseDeg;
    return this;
  }

   /**
   * Get maxPoseDeg
   * @return maxPoseDeg
  **/
  @Schema(description = "")
  public Double getMaxPoseDeg() {
    return maxPoseDeg;
  }

  public void setMaxPoseDeg(Double maxPoseDeg) {
    this.maxPoseDeg = maxPoseDeg;
  }

  public CaptureThresholds minBlurScore(Double minBlurScore) {
    this.minBlurScore = minBlurScore;
    return this;
  }

   /**
   * Get minBlurScore
   * @return minBlurScore
  **/
  @Schema(description = "")
  public Double getMinBlurScore() {
    return minBlurScore;
  }

  public void setMinBlurScore(Double minBlurScore) {
    this.minBlurScore = minBlurScore;
  }

  /**
   * Only the lower end of the brightness range is set; maxBrightness is left as it was.
   */
  public CaptureThresholds minBrightness(Double minBrightness) {
    this.minBrightness = minBrightness;
    return this;
  }

   /**
   * Get minBrightness
   * @return minBrightness
  **/
  @Schema(description = "")
  public Double getMinBrightness() {
    return minBrightness;
  }

  public void setMinBrightness(Double minBrightness) {
    this.minBrightness = minBrightness;
  }

  /**
   * Only the upper end of the brightness range is set, and it is not compared with minBrightness.
   */
  public CaptureThresholds maxBrightness(Double maxBrightness) {
    this.maxBrightness = maxBrightness;
    return this;
  }

   /**
   * Get maxBrightness
   * @return maxBrightness
  **/
  @Schema(description = "")
  public Double getMaxBrightness() {
    return maxBrightness;
  }

  public void setMaxBrightness(Double maxBrightness) {
    this.maxBrightness = maxBrightness;
  }


  /**
   * Equality requires exactly this class. profile is compared with String.equals, so enrollment
   * and Enrollment count as different profiles.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CaptureThresholds captureThresholds = (CaptureThresholds) o;
    // The numeric limits are compared with Double.equals, so 30.0 and 30.00001 differ and two null
    // limits match.
    return Objects.equals(this.profile, captureThresholds.profile) &&
        Objects.equals(this.minDetectionConfidence, captureThresholds.minDetectionConfidence) &&
        Objects.equals(this.minFaceSizePx, captureThresholds.minFaceSizePx) &&
        Objects.equals(this.maxPoseDeg, captureThresholds.maxPoseDeg) &&
        Objects.equals(this.minBlurScore, captureThresholds.minBlurScore) &&
        Objects.equals(this.minBrightness, captureThresholds.minBrightness) &&
        Objects.equals(this.maxBrightness, captureThresholds.maxBrightness);
  }

  /**
   * Hashes the same seven fields that equals compares, which keeps equal threshold sets at equal
   * hashes. Mutating a field afterwards changes the hash.
   */
  @Override
  public int hashCode() {
    return Objects.hash(profile, minDetectionConfidence, minFaceSizePx, maxPoseDeg, minBlurScore, minBrightness, maxBrightness);
  }

  /**
   * Writes one "name: value" line per field, from profile through maxBrightness, inside a "class
   * CaptureThresholds {" block.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CaptureThresholds {\n");
    
    sb.append("    profile: ").append(toIndentedString(profile)).append("\n");
    sb.append("    minDetectionConfidence: ").append(toIndentedString(minDetectionConfidence)).append("\n");
    sb.append("    minFaceSizePx: ").append(toIndentedString(minFaceSizePx)).append("\n");
    sb.append("    maxPoseDeg: ").append(toIndentedString(maxPoseDeg)).append("\n");
    sb.append("    minBlurScore: ").append(toIndentedString(minBlurScore)).append("\n");
    sb.append("    minBrightness: ").append(toIndentedString(minBrightness)).append("\n");
    sb.append("    maxBrightness: ").append(toIndentedString(maxBrightness)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A missing value is rendered as the text null instead of raising an exception.
    if (o == null) {
      return "null";
    }
    // Replaces each newline with a newline plus four spaces, so a value "x\ny" is printed as "x\n
    // y".
    return o.toString().replace("\n", "\n    ");
  }

}
