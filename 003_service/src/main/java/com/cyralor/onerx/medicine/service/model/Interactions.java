/*
 * Holds six free-text notes, one each for alcohol, pregnancy, lactation, driving, kidney and
 * liver, that Gson maps to JSON keys of the same names. Each note starts null and stays null when
 * its key is absent. Values are set by chained methods that return this or by plain setters, and
 * equals, hashCode and toString all cover the same six fields.
 */
package com.cyralor.onerx.medicine.service.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Per-condition interaction notes (present when include_details&#x3D;true).
 */
@Schema(description = "Per-condition interaction notes (present when include_details=true).")

public class Interactions {
  /**
   * Plain text with no fixed set of values; null means no note was given for this condition, not
   * an empty one.
   */
  @SerializedName("alcohol")
  private String alcohol = null;

  @SerializedName("pregnancy")
  private String pregnancy = null;

  @SerializedName("lactation")
  private String lactation = null;

  @SerializedName("driving")
  private String driving = null;

  @SerializedName("kidney")
  private String kidney = null;

  @SerializedName("liver")
  private String liver = null;

  /**
   * Stores the value and returns this so several notes can be set in one chained expression.
   */
  public Interactions alcohol(String alcohol) {
    this.alcohol = alcohol;
    return this;
  }

   /**
   * Get alcohol
   * @return alcohol
  **/
  @Schema(description = "")
  public String getAlcohol() {
    return alcohol;
  }

  public void setAlcohol(String alcohol) {
    this.alcohol = alcohol;
  }

  public Interactions pregnancy(String pregnancy) {
    this.pregnancy = pregnancy;
    return this;
  }

   /**
   * Get pregnancy
   * @return pregnancy
  **/
  @Schema(description = "")
  public String getPregnancy() {
    return pregnancy;
  }

  public void setPregnancy(String pregnancy) {
    this.pregnancy = pregnancy;
  }

  public Interactions lactation(String lactation) {
    this.lactation = lactation;
    return this;
  }

   /**
   * Get lactation
   * @return lactation
  **/
  @Schema(description = "")
  public String getLactation() {
    return lactation;
  }

  public void setLactation(String lactation) {
    this.lactation = lactation;
  }

  public Interactions driving(String driving) {
    this.driving = driving;
    return this;
  }

   /**
   * Get driving
   * @return driving
  **/
  @Schema(description = "")
  public String getDriving() {
    return driving;
  }

  public void setDriving(String driving) {
    this.driving = driving;
  }

  public Interactions kidney(String kidney) {
    this.kidney = kidney;
    return this;
  }

   /**
   * Get kidney
   * @return kidney
  **/
  @Schema(description = "")
  public String getKidney() {
    return kidney;
  }

  public void setKidney(String kidney) {
    this.kidney = kidney;
  }

  public Interactions liver(String liver) {
    this.liver = liver;
    return this;
  }

   /**
   * Get liver
   * @return liver
  **/
  @Schema(description = "")
  public String getLiver() {
    return liver;
  }

  public void setLiver(String liver) {
    this.liver = liver;
  }


  /**
   * Equal only for the same class with all six notes matching by Objects.equals; two nulls count
   * as a match, and a null never matches an empty string.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Interactions interactions = (Interactions) o;
    return Objects.equals(this.alcohol, interactions.alcohol) &&
        Objects.equals(this.pregnancy, interactions.pregnancy) &&
        Objects.equals(this.lactation, interactions.lactation) &&
        Objects.equals(this.driving, interactions.driving) &&
        Objects.equals(this.kidney, interactions.kidney) &&
        Objects.equals(this.liver, interactions.liver);
  }

  /**
   * Built from the same six fields as equals, so it changes whenever a note is set after the
   * object is used as a hash key.
   */
  @Override
  public int hashCode() {
    return Objects.hash(alcohol, pregnancy, lactation, driving, kidney, liver);
  }

  /**
   * Prints each note on its own line under its field name, with null notes shown as the text null.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Interactions {\n");
    sb.append("    alcohol: ").append(toIndentedString(alcohol)).append("\n");
    sb.append("    pregnancy: ").append(toIndentedString(pregnancy)).append("\n");
    sb.append("    lactation: ").append(toIndentedString(lactation)).append("\n");
    sb.append("    driving: ").append(toIndentedString(driving)).append("\n");
    sb.append("    kidney: ").append(toIndentedString(kidney)).append("\n");
    sb.append("    liver: ").append(toIndentedString(liver)).append("\n");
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
    // Adds four spaces after each newline in a note, so a two-line note keeps its second line
    // indented under its field.
    return o.toString().replace("\n", "\n    ");
  }

}
