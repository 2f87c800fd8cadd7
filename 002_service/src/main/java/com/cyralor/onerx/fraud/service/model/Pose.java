/*
 * Holds a head pose as three nullable angles in degrees, which Gson reads and writes under the
 * pitch_deg, yaw_deg and roll_deg keys. Values are stored as given, with no range check or
 * normalisation. The fluent methods and setters write the same fields, and equals, hashCode and
 * toString all cover exactly those three.
 */
package com.cyralor.onerx.fraud.service.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

public class Pose {

  @SerializedName("pitch_deg")
  private Double pitchDeg = null;

  @SerializedName("yaw_deg")
  private Double yawDeg = null;

  @SerializedName("roll_deg")
  private Double rollDeg = null;

  public Pose pitchDeg(Double pitchDeg) {
    this.pitchDeg = pitchDeg;
    return this;
  }

   /**
   * Get pitchDeg
   * @return pitchDeg
  **/
  @Schema(description = "")
  public Double getPitchDeg() {
    return pitchDeg;
  }

  public void setPitchDeg(Double pitchDeg) {
    this.pitchDeg = pitchDeg;
  }

  public Pose yawDeg(Double yawDeg) {
    this.yawDeg = yawDeg;
    return this;
  }

   /**
   * Get yawDeg
   * @return yawDeg
  **/
  @Schema(description = "")
  public Double getYawDeg() {
    return yawDeg;
  }

  public void setYawDeg(Double yawDeg) {
    this.yawDeg = yawDeg;
  }

  public Pose rollDeg(Double rollDeg) {
    this.rollDeg = rollDeg;
    return this;
  }

   /**
   * Get rollDeg
   * @return rollDeg
  **/
  @Schema(description = "")
  public Double getRollDeg() {
    return rollDeg;
  }

  public void setRollDeg(Double rollDeg) {
    this.rollDeg = rollDeg;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Pose pose = (Pose) o;
    // Objects.equals on Double uses Double.equals, which compares bit patterns. A yaw of 0.0 and
    // one of -0.0 are therefore unequal here, while two NaN values are equal.
    return Objects.equals(this.pitchDeg, pose.pitchDeg) &&
        Objects.equals(this.yawDeg, pose.yawDeg) &&
        Objects.equals(this.rollDeg, pose.rollDeg);
  }

  @Override
  public int hashCode() {
    // With all three angles null, Objects.hash gives ((1*31+0)*31+0)*31+0 = 29791, the same value
    // for every unset Pose.
    return Objects.hash(pitchDeg, yawDeg, rollDeg);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Pose {\n");
    
    sb.append("    pitchDeg: ").append(toIndentedString(pitchDeg)).append("\n");
    sb.append("    yawDeg: ").append(toIndentedString(yawDeg)).append("\n");
    sb.append("    rollDeg: ").append(toIndentedString(rollDeg)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // An angle that was never set prints as null rather than as a number.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
