/*
 * Records the outcome of a face quality check as plain data. It holds a face count and a list of
 * detected faces, then four checks that each pair a threshold with a pass flag: detection
 * confidence, face size, pose and blur. Three of the checks also store a measured value, while
 * face size stores only a bounding box. An overall flag and the name of the first failing check
 * complete it. Nothing here computes a flag from its value and threshold or checks that
 * overallPassed agrees with the per-check flags; whoever builds the object sets each one. Gson
 * maps the fields to their snake_case keys, and equals, hashCode and toString all run over the
 * same sixteen fields.
 */
package com.cyralor.onerx.fraud.service.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Proof-of-life quality gate returned on every relevant response.
 */
@Schema(description = "Proof-of-life quality gate returned on every relevant response.")
public class QualityGate {

  /**
   * facesDetected is a separate count, not derived from allDetectedFaces, so the two can disagree.
   * For example, facesDetected(2) followed by one addAllDetectedFacesItem leaves a count of 2 and
   * a one-element list.
   */
  @SerializedName("faces_detected")
  private Integer facesDetected = null;

  @SerializedName("all_detected_faces")
  private List<DetectedFace> allDetectedFaces = null;

  @SerializedName("detection_confidence")
  private Double detectionConfidence = null;

  /**
   * The threshold is stored beside its measured value, so the response carries both sides of the
   * comparison. Which direction counts as passing is not encoded here; it is decided by whatever
   * sets detectionConfidencePassed.
   */
  @SerializedName("detection_confidence_threshold")
  private Double detectionConfidenceThreshold = null;

  /**
   * Pass flags are Boolean wrappers, so null means not set, which is distinct from false. Unboxing
   * a null flag, as in if (gate.isDetectionConfidencePassed()), throws NullPointerException.
   */
  @SerializedName("detection_confidence_passed")
  private Boolean detectionConfidencePassed = null;

  @SerializedName("bounding_box")
  private BoundingBox boundingBox = null;

  /**
   * Face size has a pixel threshold and a pass flag but no measured-size field. The only size data
   * in this object is boundingBox.
   */
  @SerializedName("face_size_threshold_px")
  private Double faceSizeThresholdPx = null;

  @SerializedName("face_size_passed")
  private Boolean faceSizePassed = null;

  @SerializedName("pose")
  private Pose pose = null;

  /**
   * Pose carries three angles while poseThresholdDeg is a single number, so this object records
   * one limit for all three axes.
   */
  @SerializedName("pose_threshold_deg")
  private Double poseThresholdDeg = null;

  @SerializedName("pose_passed")
  private Boolean posePassed = null;

  @SerializedName("blur_score")
  private Double blurScore = null;

  @SerializedName("blur_threshold")
  private Double blurThreshold = null;

  @SerializedName("blur_passed")
  private Boolean blurPassed = null;

  /**
   * overallPassed is stored independently of the four per-check flags. A gate whose checks are all
   * true can still carry overallPassed false, or null if it was never set.
   */
  @SerializedName("overall_passed")
  private Boolean overallPassed = null;

  /**
   * firstFailedCheck is free text with no enforced link to which pass flag is false. It stays null
   * until a caller sets it.
   */
  @SerializedName("first_failed_check")
  private String firstFailedCheck = null;

  public QualityGate facesDetected(Integer facesDetected) {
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

  /**
   * Stores the given list itself, not a copy, so later changes to it are visible here and alter
   * equals and hashCode.
   */
  public QualityGate allDetectedFaces(List<DetectedFace> allDetectedFaces) {
    this.allDetectedFaces = allDetectedFaces;
    return this;
  }

  /**
   * Starts a new ArrayList on the first add, so allDetectedFaces is null, not empty, until a face
   * is added or a list is set. A list supplied earlier through allDetectedFaces or
   * setAllDetectedFaces must accept add, or this throws UnsupportedOperationException.
   */
  public QualityGate addAllDetectedFacesItem(DetectedFace allDetectedFacesItem) {
    if (this.allDetectedFaces == null) {
      this.allDetectedFaces = new ArrayList<DetectedFace>();
    }
    this.allDetectedFaces.add(allDetectedFacesItem);
    return this;
  }

   /**
   * Get allDetectedFaces
   * @return allDetectedFaces
  **/
  @Schema(description = "")
  public List<DetectedFace> getAllDetectedFaces() {
    // Returns the live list, so callers that modify it modify this gate.
    return allDetectedFaces;
  }

  public void setAllDetectedFaces(List<DetectedFace> allDetectedFaces) {
    this.allDetectedFaces = allDetectedFaces;
  }

  public QualityGate detectionConfidence(Double detectionConfidence) {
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

  public QualityGate detectionConfidenceThreshold(Double detectionConfidenceThreshold) {
    this.detectionConfidenceThreshold = detectionConfidenceThreshold;
    return this;
  }

   /**
   * Get detectionConfidenceThreshold
   * @return detectionConfidenceThreshold
  **/
  @Schema(description = "")
  public Double getDetectionConfidenceThreshold() {
    return detectionConfidenceThreshold;
  }

  public void setDetectionConfidenceThreshold(Double detectionConfidenceThreshold) {
    this.detectionConfidenceThreshold = detectionConfidenceThreshold;
  }

  public QualityGate detectionConfidencePassed(Boolean detectionConfidencePassed) {
    this.detectionConfidencePassed = detectionConfidencePassed;
    return this;
  }

   /**
   * Get detectionConfidencePassed
   * @return detectionConfidencePassed
  **/
  @Schema(description = "")
  public Boolean isDetectionConfidencePassed() {
    return detectionConfidencePassed;
  }

  public void setDetectionConfidencePassed(Boolean detectionConfidencePassed) {
    this.detectionConfidencePassed = detectionConfidencePassed;
  }

  public QualityGate boundingBox(BoundingBox boundingBox) {
    this.boundingBox = boundingBox;
    return this;
  }

   /**
   * Get boundingBox
   * @return boundingBox
  **/
  @Schema(description = "")
  public BoundingBox getBoundingBox() {
    return boundingBox;
  }

  public void setBoundingBox(BoundingBox boundingBox) {
    this.boundingBox = boundingBox;
  }

  public QualityGate faceSizeThresholdPx(Double faceSizeThresholdPx) {
    this.faceSizeThresholdPx = faceSizeThresholdPx;
    return this;
  }

   /**
   * Get faceSizeThresholdPx
   * @return faceSizeThresholdPx
  **/
  @Schema(description = "")
  public Double getFaceSizeThresholdPx() {
    return faceSizeThresholdPx;
  }

  public void setFaceSizeThresholdPx(Double faceSizeThresholdPx) {
    this.faceSizeThresholdPx = faceSizeThresholdPx;
  }

  public QualityGate faceSizePassed(Boolean faceSizePassed) {
    this.faceSizePassed = faceSizePassed;
    return this;
  }

   /**
   * Get faceSizePassed
   * @return faceSizePassed
  **/
  @Schema(description = "")
  public Boolean isFaceSizePassed() {
    return faceSizePassed;
  }

  public void setFaceSizePassed(Boolean faceSizePassed) {
    this.faceSizePassed = faceSizePassed;
  }

  public QualityGate pose(Pose pose) {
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

  public QualityGate poseThresholdDeg(Double poseThresholdDeg) {
    this.poseThresholdDeg = poseThresholdDeg;
    return this;
  }

   /**
   * Get poseThresholdDeg
   * @return poseThresholdDeg
  **/
  @Schema(description = "")
  public Double getPoseThresholdDeg() {
    return poseThresholdDeg;
  }

  public void setPoseThresholdDeg(Double poseThresholdDeg) {
    this.poseThresholdDeg = poseThresholdDeg;
  }

  public QualityGate posePassed(Boolean posePassed) {
    this.posePassed = posePassed;
    return this;
  }

   /**
   * Get posePassed
   * @return posePassed
  **/
  @Schema(description = "")
  public Boolean isPosePassed() {
    return posePassed;
  }

  public void setPosePassed(Boolean posePassed) {
    this.posePassed = posePassed;
  }

  public QualityGate blurScore(Double blurScore) {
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

  public QualityGate blurThreshold(Double blurThreshold) {
    this.blurThreshold = blurThreshold;
    return this;
  }

   /**
   * Get blurThreshold
   * @return blurThreshold
  **/
  @Schema(description = "")
  public Double getBlurThreshold() {
    return blurThreshold;
  }

  public void setBlurThreshold(Double blurThreshold) {
    this.blurThreshold = blurThreshold;
  }

  public QualityGate blurPassed(Boolean blurPassed) {
    this.blurPassed = blurPassed;
    return this;
  }

   /**
   * Get blurPassed
   * @return blurPassed
  **/
  @Schema(description = "")
  public Boolean isBlurPassed() {
    return blurPassed;
  }

  public void setBlurPassed(Boolean blurPassed) {
    this.blurPassed = blurPassed;
  }

  public QualityGate overallPassed(Boolean overallPassed) {
    this.overallPassed = overallPassed;
    return this;
  }

   /**
   * Get overallPassed
   * @return overallPassed
  **/
  @Schema(description = "")
  public Boolean isOverallPassed() {
    return overallPassed;
  }

  public void setOverallPassed(Boolean overallPassed) {
    this.overallPassed = overallPassed;
  }

  public QualityGate firstFailedCheck(String firstFailedCheck) {
    this.firstFailedCheck = firstFailedCheck;
    return this;
  }

   /**
   * Get firstFailedCheck
   * @return firstFailedCheck
  **/
  @Schema(description = "")
  public String getFirstFailedCheck() {
    return firstFailedCheck;
  }

  public void setFirstFailedCheck(String firstFailedCheck) {
    this.firstFailedCheck = firstFailedCheck;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    QualityGate qualityGate = (QualityGate) o;
    // The getClass test means a subclass instance never equals a QualityGate. The nested pose, the
    // bounding box and the list elements are compared through their own equals. Two gates whose
    // poses differ only in a yaw of 0.0 versus -0.0 are therefore unequal.
    return Objects.equals(this.facesDetected, qualityGate.facesDetected) &&
        Objects.equals(this.allDetectedFaces, qualityGate.allDetectedFaces) &&
        Objects.equals(this.detectionConfidence, qualityGate.detectionConfidence) &&
        Objects.equals(this.detectionConfidenceThreshold, qualityGate.detectionConfidenceThreshold) &&
        Objects.equals(this.detectionConfidencePassed, qualityGate.detectionConfidencePassed) &&
        Objects.equals(this.boundingBox, qualityGate.boundingBox) &&
        Objects.equals(this.faceSizeThresholdPx, qualityGate.faceSizeThresholdPx) &&
        Objects.equals(this.faceSizePassed, qualityGate.faceSizePassed) &&
        Objects.equals(this.pose, qualityGate.pose) &&
        Objects.equals(this.poseThresholdDeg, qualityGate.poseThresholdDeg) &&
        Objects.equals(this.posePassed, qualityGate.posePassed) &&
        Objects.equals(this.blurScore, qualityGate.blurScore) &&
        Objects.equals(this.blurThreshold, qualityGate.blurThreshold) &&
        Objects.equals(this.blurPassed, qualityGate.blurPassed) &&
        Objects.equals(this.overallPassed, qualityGate.overallPassed) &&
        Objects.equals(this.firstFailedCheck, qualityGate.firstFailedCheck);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so the two stay consistent. The detected-faces
    // list and the nested pose are hashed by content. Mutating either after the gate is used as a
    // map key or set element leaves the gate where that collection can no longer find it.
    return Objects.hash(facesDetected, allDetectedFaces, detectionConfidence, detectionConfidenceThreshold, detectionConfidencePassed, boundingBox, faceSizeThresholdPx, faceSizePassed, pose, poseThresholdDeg, posePassed, blurScore, blurThreshold, blurPassed, overallPassed, firstFailedCheck);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class QualityGate {\n");
    
    sb.append("    facesDetected: ").append(toIndentedString(facesDetected)).append("\n");
    sb.append("    allDetectedFaces: ").append(toIndentedString(allDetectedFaces)).append("\n");
    sb.append("    detectionConfidence: ").append(toIndentedString(detectionConfidence)).append("\n");
    sb.append("    detectionConfidenceThreshold: ").append(toIndentedString(detectionConfidenceThreshold)).append("\n");
    sb.append("    detectionConfidencePassed: ").append(toIndentedString(detectionConfidencePassed)).append("\n");
    sb.append("    boundingBox: ").append(toIndentedString(boundingBox)).append("\n");
    sb.append("    faceSizeThresholdPx: ").append(toIndentedString(faceSizeThresholdPx)).append("\n");
    sb.append("    faceSizePassed: ").append(toIndentedString(faceSizePassed)).append("\n");
    // A nested Pose prints as its own block through toIndentedString. Its angle lines sit at eight
    // spaces under this pose line, and its closing brace sits at four.
    sb.append("    pose: ").append(toIndentedString(pose)).append("\n");
    sb.append("    poseThresholdDeg: ").append(toIndentedString(poseThresholdDeg)).append("\n");
    sb.append("    posePassed: ").append(toIndentedString(posePassed)).append("\n");
    sb.append("    blurScore: ").append(toIndentedString(blurScore)).append("\n");
    sb.append("    blurThreshold: ").append(toIndentedString(blurThreshold)).append("\n");
    sb.append("    blurPassed: ").append(toIndentedString(blurPassed)).append("\n");
    sb.append("    overallPassed: ").append(toIndentedString(overallPassed)).append("\n");
    sb.append("    firstFailedCheck: ").append(toIndentedString(firstFailedCheck)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Null fields print as null, so an unset check shows, for example, "blurPassed: null" rather
    // than being left out.
    if (o == null) {
      return "null";
    }
    // Replaces every newline with a newline plus four spaces. The first line gets no indent
    // because it follows the field label on the same line.
    return o.toString().replace("\n", "\n    ");
  }
}
