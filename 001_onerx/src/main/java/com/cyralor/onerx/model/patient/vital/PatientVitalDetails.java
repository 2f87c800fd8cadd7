/*
 * Holds one set of vitals as boxed values, so every measure that was not taken stays null and is
 * left out of the JSON.
 */
package com.cyralor.onerx.model.patient.vital;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The vitals recorded with a prescription. Property names and types match PatientVitalsEntity,
 * which they are copied to and from by name.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PatientVitalDetails {
  private Long id;
  /** Kg. */
  private Double weight;
  /** cm. */
  private Double height;
  /**
   * Stored as set; nothing here computes it from weight and height.
   */
  private Double bmi;
  private Integer systolic;
  private Integer diastolic;
  /** Temperature in °F. */
  private Double vitTemp;
  private Integer pulse;
  private Integer respRate;
  /** Percent. */
  private Integer spo2;
  private Integer pain;
  private String levelOfUnconsciousness;
  /**
   * A Double, unlike the Integer readings above, so fractional volumes keep their decimals.
   */
  private Double urineOutput;
  /** Remarks. */
  private String description;
}
