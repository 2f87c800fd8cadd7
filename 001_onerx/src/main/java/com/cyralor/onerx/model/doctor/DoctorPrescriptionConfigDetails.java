/*
 * Jackson bean for a print layout. Jackson reads through the margin getters, which turn null into
 * 0, so margins are always written. The boxed print flags and the strings stay null when unset and
 * are then omitted.
 */
package com.cyralor.onerx.model.doctor;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A doctor's prescription layout: print margins, which sections print, the signature, header,
 * footer and template. DoctorMapper fills it from DoctorPrescriptionConfigEntity by copying the
 * same-named properties.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DoctorPrescriptionConfigDetails {
  /**
   * Print margins in points. An unset margin reads as 0, which the PDF print treats like any
   * non-positive margin: it uses its default.
   */
  @JsonProperty("marginTop")
  private Integer marginTop;

  /**
   * Same rule as marginTop: the getter turns null into 0.
   */
  @JsonProperty("marginBottom")
  private Integer marginBottom;

  @JsonProperty("marginLeft")
  private Integer marginLeft;

  @JsonProperty("marginRight")
  private Integer marginRight;

  /**
   * Boxed flag, so null is distinct from false and is omitted from the JSON.
   */
  @JsonProperty("printVital")
  private Boolean printVital;

  @JsonProperty("printSymptoms")
  private Boolean printSymptoms;

  @JsonProperty("printDiagnosis")
  private Boolean printDiagnosis;

  @JsonProperty("printAdvise")
  private Boolean printAdvise;

  @JsonProperty("printInvestigation")
  private Boolean printInvestigation;

  /** URL of the signature image. */
  @JsonProperty("signature")
  private String signature;

  /**
   * Header image link; prxFooterImage below holds the footer image.
   */
  @JsonProperty("prxHeaderImage")
  private String prxHeaderImage;

  @JsonProperty("prxFooterImage")
  private String prxFooterImage;

  /**
   * Boxed flag; a null value is left out of the JSON.
   */
  @JsonProperty("useTemplate")
  private Boolean useTemplate;

  /** "BASIC" for the basic layout, otherwise a template type or an uploaded template's URL. */
  @JsonProperty("prescriptionVisualTemplate")
  private String prescriptionVisualTemplate;

  /**
   * Null becomes 0 here, so callers and the JSON never see a null margin; an explicit 0 gives the
   * same result.
   */
  public Integer getMarginTop() {
    return marginTop == null ? 0 : marginTop;
  }

  /**
   * Same null-to-0 rule as getMarginTop.
   */
  public Integer getMarginBottom() {
    return marginBottom == null ? 0 : marginBottom;
  }

  /**
   * Same null-to-0 rule as getMarginTop.
   */
  public Integer getMarginLeft() {
    return marginLeft == null ? 0 : marginLeft;
  }

  /**
   * Same null-to-0 rule as getMarginTop.
   */
  public Integer getMarginRight() {
    return marginRight == null ? 0 : marginRight;
  }
}
