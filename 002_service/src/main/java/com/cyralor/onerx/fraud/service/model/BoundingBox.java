/*
 * Holds eight nullable Double values describing a rectangle, and Gson binds each one to a
 * snake_case JSON key such as width_px or area_px2. Each field has a fluent setter that returns
 * this for chaining, plus a plain getter and setter. Nothing is computed or validated, so the
 * width, height, area and minimum side are stored exactly as given and need not agree with the
 * corner coordinates. equals, hashCode and toString all cover the same eight fields, so a field
 * added here has to be added to all three.
 */
package com.cyralor.onerx.fraud.service.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * BoundingBox
 */

public class BoundingBox {
  /**
   * Every field starts null, so a JSON key missing from the payload leaves that field null rather
   * than giving it a numeric default.
   */
  @SerializedName("x1")
  private Double x1 = null;

  @SerializedName("y1")
  private Double y1 = null;

  @SerializedName("x2")
  private Double x2 = null;

  @SerializedName("y2")
  private Double y2 = null;

  /**
   * The JSON key width_px differs from the Java name, so renaming the field keeps the wire format,
   * but changing the annotation value changes it.
   */
  @SerializedName("width_px")
  private Double widthPx = null;

  @SerializedName("height_px")
  private Double heightPx = null;

  @SerializedName("area_px2")
  private Double areaPx2 = null;

  @SerializedName("min_side_px")
  private Double minSidePx = null;

  /**
   * Assigns the value and returns this, so calls can be chained, for example new
   * BoundingBox().x1(0.0).x2(10.0), with each call overwriting any earlier value.
   */
  public BoundingBox x1(Double x1) {
    this.x1 = x1;
    return this;
  }

   /**
   * Get x1
   * @return x1
  **/
  @Schema(description = "")
  public Double getX1() {
    return x1;
  }

  public void setX1(Double x1) {
    this.x1 = x1;
  }

  public BoundingBox y1(Double y1) {
    this.y1 = y1;
    return this;
  }

   /**
   * Get y1
   * @return y1
  **/
  @Schema(description = "")
  public Double getY1() {
    return y1;
  }

  public void setY1(Double y1) {
    this.y1 = y1;
  }

  public BoundingBox x2(Double x2) {
    this.x2 = x2;
    return this;
  }

   /**
   * Get x2
   * @return x2
  **/
  @Schema(description = "")
  public Double getX2() {
    return x2;
  }

  public void setX2(Double x2) {
    this.x2 = x2;
  }

  public BoundingBox y2(Double y2) {
    this.y2 = y2;
    return this;
  }

   /**
   * Get y2
   * @return y2
  **/
  @Schema(description = "")
  public Double getY2() {
    return y2;
  }

  public void setY2(Double y2) {
    this.y2 = y2;
  }

  /**
   * The stored width is independent of x1 and x2: setting x1 = 0 and x2 = 10 does not set widthPx
   * to 10.
   */
  public BoundingBox widthPx(Double widthPx) {
    this.widthPx = widthPx;
    return this;
  }

   /**
   * Get widthPx
   * @return widthPx
  **/
  @Schema(description = "")
  public Double getWidthPx() {
    return widthPx;
  }

  public void setWidthPx(Double widthPx) {
    this.widthPx = widthPx;
  }

  public BoundingBox heightPx(Double heightPx) {
    this.heightPx = heightPx;
    return this;
  }

   /**
   * Get heightPx
   * @return heightPx
  **/
  @Schema(description = "")
  public Double getHeightPx() {
    return heightPx;
  }

  public void setHeightPx(Double heightPx) {
    this.heightPx = heightPx;
  }

  /**
   * The area is stored as given and is not derived from widthPx times heightPx.
   */
  public BoundingBox areaPx2(Double areaPx2) {
    this.areaPx2 = areaPx2;
    return this;
  }

   /**
   * Get areaPx2
   * @return areaPx2
  **/
  @Schema(description = "")
  public Double getAreaPx2() {
    return areaPx2;
  }

  public void setAreaPx2(Double areaPx2) {
    this.areaPx2 = areaPx2;
  }

  public BoundingBox minSidePx(Double minSidePx) {
    this.minSidePx = minSidePx;
    return this;
  }

   /**
   * Get minSidePx
   * @return minSidePx
  **/
  @Schema(description = "")
  public Double getMinSidePx() {
    return minSidePx;
  }

  public void setMinSidePx(Double minSidePx) {
    this.minSidePx = minSidePx;
  }


  /**
   * getClass is used instead of instanceof, so an instance of a subclass never equals a
   * BoundingBox even when every value matches. Objects.equals treats two null fields as equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BoundingBox boundingBox = (BoundingBox) o;
    // Double.equals compares bit patterns, so 0.0 and -0.0 count as different while NaN counts as
    // equal to NaN.
    return Objects.equals(this.x1, boundingBox.x1) &&
        Objects.equals(this.y1, boundingBox.y1) &&
        Objects.equals(this.x2, boundingBox.x2) &&
        Objects.equals(this.y2, boundingBox.y2) &&
        Objects.equals(this.widthPx, boundingBox.widthPx) &&
        Objects.equals(this.heightPx, boundingBox.heightPx) &&
        Objects.equals(this.areaPx2, boundingBox.areaPx2) &&
        Objects.equals(this.minSidePx, boundingBox.minSidePx);
  }

  /**
   * Hashes the same eight fields that equals compares, which keeps the hashes of equal boxes
   * equal. Because every field is mutable, changing a box after it has been put in a HashSet or
   * used as a map key makes it impossible to find.
   */
  @Override
  public int hashCode() {
    return Objects.hash(x1, y1, x2, y2, widthPx, heightPx, areaPx2, minSidePx);
  }

  /**
   * Writes one field per line, for example "    x1: 1.5". Each value passes through
   * toIndentedString so that multi-line values stay indented under their field.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class BoundingBox {\n");
    
    sb.append("    x1: ").append(toIndentedString(x1)).append("\n");
    sb.append("    y1: ").append(toIndentedString(y1)).append("\n");
    sb.append("    x2: ").append(toIndentedString(x2)).append("\n");
    sb.append("    y2: ").append(toIndentedString(y2)).append("\n");
    sb.append("    widthPx: ").append(toIndentedString(widthPx)).append("\n");
    sb.append("    heightPx: ").append(toIndentedString(heightPx)).append("\n");
    sb.append("    areaPx2: ").append(toIndentedString(areaPx2)).append("\n");
    sb.append("    minSidePx: ").append(toIndentedString(minSidePx)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null value prints as the literal text null instead of throwing on toString.
    if (o == null) {
      return "null";
    }
    // Indents every line after the first by four spaces, so "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }

}
