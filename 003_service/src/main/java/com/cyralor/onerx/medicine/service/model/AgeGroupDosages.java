/*
 * Holds one optional AgeDosage for each of five age brackets, and Gson's @SerializedName ties each
 * field to a JSON key such as "child_2_12" that differs from the Java name. Every field starts
 * null. Values are filled either by chaining the fluent methods, which return this, or by the
 * plain setters. equals, hashCode and toString all cover the same five fields, so two instances
 * match only when every bracket matches.
 */
package com.cyralor.onerx.medicine.service.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Agewise dosage map keyed by age bracket. Fields are absent when no dosage data is available.
 */
@Schema(description = "Agewise dosage map keyed by age bracket. Fields are absent when no dosage data is available.")
public class AgeGroupDosages {
  /**
   * Each bracket stays null until it is set or read from JSON, and equals treats two null brackets
   * as equal.
   */
  @SerializedName("infant_0_2")
  private AgeDosage infant02 = null;

  @SerializedName("child_2_12")
  private AgeDosage child212 = null;

  @SerializedName("adolescent_12_18")
  private AgeDosage adolescent1218 = null;

  @SerializedName("adult_18_65")
  private AgeDosage adult1865 = null;

  @SerializedName("elderly_65_plus")
  private AgeDosage elderly65Plus = null;

  /**
   * Assigns the same field as setInfant02 but returns this, so new
   * AgeGroupDosages().infant02(a).adult1865(b) builds an instance in one expression.
   */
  public AgeGroupDosages infant02(AgeDosage infant02) {
    this.infant02 = infant02;
    return this;
  }

  /**
   * Get infant02
   * @return infant02
  */
  @Schema(description = "")
  public AgeDosage getInfant02() {
    return infant02;
  }

  public void setInfant02(AgeDosage infant02) {
    this.infant02 = infant02;
  }

  public AgeGroupDosages child212(AgeDosage child212) {
    this.child212 = child212;
    return this;
  }

  /**
   * Get child212
   * @return child212
  */
  @Schema(description = "")
  public AgeDosage getChild212() {
    return child212;
  }

  public void setChild212(AgeDosage child212) {
    this.child212 = child212;
  }

  public AgeGroupDosages adolescent1218(AgeDosage adolescent1218) {
    this.adolescent1218 = adolescent1218;
    return this;
  }

  /**
   * Get adolescent1218
   * @return adolescent1218
  */
  @Schema(description = "")
  public AgeDosage getAdolescent1218() {
    return adolescent1218;
  }

  public void setAdolescent1218(AgeDosage adolescent1218) {
    this.adolescent1218 = adolescent1218;
  }

  public AgeGroupDosages adult1865(AgeDosage adult1865) {
    this.adult1865 = adult1865;
    return this;
  }

  /**
   * Get adult1865
   * @return adult1865
  */
  @Schema(description = "")
  public AgeDosage getAdult1865() {
    return adult1865;
  }

  public void setAdult1865(AgeDosage adult1865) {
    this.adult1865 = adult1865;
  }

  public AgeGroupDosages elderly65Plus(AgeDosage elderly65Plus) {
    this.elderly65Plus = elderly65Plus;
    return this;
  }

  /**
   * Get elderly65Plus
   * @return elderly65Plus
  */
  @Schema(description = "")
  public AgeDosage getElderly65Plus() {
    return elderly65Plus;
  }

  public void setElderly65Plus(AgeDosage elderly65Plus) {
    this.elderly65Plus = elderly65Plus;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Using getClass() rather than instanceof means an instance of a subclass never equals an
    // instance of this class, even when all brackets match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AgeGroupDosages ageGroupDosages = (AgeGroupDosages) o;
    return Objects.equals(this.infant02, ageGroupDosages.infant02) &&
        Objects.equals(this.child212, ageGroupDosages.child212) &&
        Objects.equals(this.adolescent1218, ageGroupDosages.adolescent1218) &&
        Objects.equals(this.adult1865, ageGroupDosages.adult1865) &&
        Objects.equals(this.elderly65Plus, ageGroupDosages.elderly65Plus);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, so equal objects get equal hashes; with
    // all five null, Objects.hash yields 31 to the fifth power, 28629151.
    return Objects.hash(infant02, child212, adolescent1218, adult1865, elderly65Plus);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class AgeGroupDosages {\n");
    
    sb.append("    infant02: ").append(toIndentedString(infant02)).append("\n");
    sb.append("    child212: ").append(toIndentedString(child212)).append("\n");
    sb.append("    adolescent1218: ").append(toIndentedString(adolescent1218)).append("\n");
    sb.append("    adult1865: ").append(toIndentedString(adult1865)).append("\n");
    sb.append("    elderly65Plus: ").append(toIndentedString(elderly65Plus)).append("\n");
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
    // A nested AgeDosage may print over several lines, so each newline gets four extra spaces to
    // keep it under its label; for example "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }

}
