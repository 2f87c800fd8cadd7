/*
 * Links a doctor's saved medicine entry to a master medicine row, carrying the name and
 * composition alongside both ids as a JSON bean with generated accessors.
 */
package com.cyralor.onerx.model.prescription.medicine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A medicine of a doctor's quick reference. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DoctorMedicineReference {
  /**
   * The id of this reference entry itself, distinct from medicineReferenceId below.
   */
  @JsonProperty("id")
  private Integer id;

  /** Id of the master medicine row; created when missing. */
  @JsonProperty("medicineReferenceId")
  private Integer medicineReferenceId;

  @JsonProperty("medicineName")
  private String medicineName;

  @JsonProperty("composition")
  private String composition;
}
