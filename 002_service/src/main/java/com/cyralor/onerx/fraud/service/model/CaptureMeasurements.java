/*
 * Carries six values measured on an image: the face count, the detection confidence, the face's
 * minimum side, a nested Pose, a blur score and the brightness. Each value is nullable and bound
 * by Gson to a snake_case JSON key. Fluent setters return this for chaining, and the getters and
 * setters read and write the fields directly with no validation. equals, hashCode and toString
 * each cover all six fields, and they reach into the Pose through its own methods.
 */
package com.cyralor.onerx.fraud.service.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Everything measured on the image, whether or not it caused an issue.
 */
@Schema(description = "Everything measured on the image, whether or not it caused an issue.")

public class CaptureMeasurements {
  /**
   * Integer rather than int, so a missing faces_detected key stays null and can be told apart from
   * a count of zero faces.
   */
  @SerializedName("faces_detected")
  private Integer facesDetected = null;

  @SerializedName("detection_confidence")
  private Double detectionConfidence = null;

  @SerializedName("face_min_side_px")
  private Double faceMinSidePx = null;

  /**
   * A nested object that Gson fills from the pose JSON object; it is null when the key is absent
   * and is shared by reference, not copied.
   */
  @SerializedName("pose")
  private Pose pose = null;

  @SerializedName("blur_score")
  private Double blurScore = null;

  @SerializedName("brightness")
  private Double brightness = null;

  /**
   * Returns this so that setters chain, for example new
   * CaptureMeasurements().facesDetected(1).blurScore(120.0).
   */
  public CaptureMeasurements facesDetected(Integer facesDetected) {
    this.facesDetected = facesDetected;
    return this;
  }

   /**
   * Get facesDetected
   * @return facesDetected
  **/
  @Schema(description = "")
  public Integer getFacesDetected() {
    return facesDetected;
  }

  public void setFacesDetected(Integer facesDetected) {
    this.facesDetected = facesDetected;
  }

  public CaptureMeasurements detectionConfidence(Double detectionConfidence) {
    this.detectionConfidence = detectionConfidence;
    return this;
  }

   /**
   * Get detectionConfidence
   * @return detectionConfidence
  **/
  @Schema(description = "")
  public Double getDetectionConfidence() {
    return detectionConfidence;
  }

  public void setDetectionConfidence(Double detectionConfidence) {
    this.detectionConfidence = detectionConfidence;
  }

  public CaptureMeasurements faceMinSidePx(Double faceMinSidePx) {
    this.faceMinSidePx = faceMinSidePx;
    return this;
  }

   /**
   * Get faceMinSidePx
   * @return faceMinSidePx
  **/
  @Schema(description = "")
  public Double getFaceMinSidePx() {
    return faceMinSidePx;
  }

  public void setFaceMinSidePx(Double faceMinSidePx) {
    this.faceMinSidePx = faceMinSidePx;
  }

  /**
   * Stores the given Pose reference as it is, so later changes to that Pose show through this
   * object.
   */
  public CaptureMeasurements pose(Pose pose) {
    this.pose = pose;
    return this;
  }

   /**
   * Get pose
   * @return pose
  **/
  @Schema(description = "")
  public Pose getPose() {
    return pose;
  }

  public void setPose(Pose pose) {
    this.pose = pose;
  }

  public CaptureMeasurements blurScore(Double blurScore) {
    this.blurScore = blurScore;
    return this;
  }

   /**
   * Get blurScore
   * @return blurScore
  **/
  @Schema(description = "")
  public Double getBlurScore() {
    return blurScore;
  }

  public void setBlurScore(Double blurScore) {
    this.blurScore = blurScore;
  }

  /**
   * No range check is made: a value such as 300.0 or -5.0 is stored unchanged even though the
   * documented range is 0-255.
   */
  public CaptureMeasurements brightness(Double brightness) {
    this.brightness = brightness;
    return this;
  }

   /**
   * Mean luminance of the face crop, 0-255.
   * @return brightness
  **/
  @Schema(description = "Mean luminance of the face crop, 0-255.")
  public Double getBrightness() {
    return brightness;
  }

  public void setBrightness(Double brightness) {
    this.brightness = brightness;
  }


  /**
   * Only an object of exactly this class can be equal. Fields are compared with Objects.equals, so
   * two nulls match, and pose relies on Pose.equals.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CaptureMeasurements captureMeasurements = (CaptureMeasurements) o;
    // Numbers are compared with Double.equals, so 0.0 and -0.0 differ and NaN equals NaN. A
    // confidence of 0.9 against 0.9000001 therefore counts as unequal, because no tolerance is
    // applied.
    return Objects.equals(this.facesDetected, captureMeasurements.facesDetected) &&
        Objects.equals(this.detectionConfidence, captureMeasurements.detectionConfidence) &&
        Objects.equals(this.faceMinSidePx, captureMeasurements.faceMinSidePx) &&
        Objects.equals(this.pose, captureMeasurements.pose) &&
        Objects.equals(this.blurScore, captureMeasurements.blurScore) &&
        Objects.equals(this.brightness, captureMeasurements.brightness);
  }

  /**
   * Uses the same six fields as equals, so two equal measurement objects get equal hashes. The
   * pose contributes through Pose.hashCode.
   */
  @Override
  public int hashCode() {
    return Objects.hash(facesDetected, detectionConfidence, faceMinSidePx, pose, blurScore, brightness);
  }

  /**
   * Lists one field per line inside a "class CaptureMeasurements {" block, with null fields shown
   * as the text null.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CaptureMeasurements {\n");
    
    sb.append("    facesDetected: ").append(toIndentedString(facesDetected)).append("\n");
    sb.append("    detectionConfidence: ").append(toIndentedString(detectionConfidence)).append("\n");
    sb.append("    faceMinSidePx: ").append(toIndentedString(faceMinSidePx)).append("\n");
    // The Pose's own toString output is passed through toIndentedString, so any inner lines of it
    // move four spaces right and stay nested under pose.
    sb.append("    pose: ").append(toIndentedString(pose)).append("\n");
    sb.append("    blurScore: ").append(toIndentedString(blurScore)).append("\n");
    sb.append("    brightness: ").append(toIndentedString(brightness)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Returns the text null instead of calling toString on a missing value, which would throw.
    if (o == null) {
      return "null";
    }
    // Adds four spaces after each newline, so the first line stays level with the field label and
    // the lines after it are indented.
    return o.toString().replace("\n", "\n    ");
  }

}
