/*
 * Models one patient entry of a prescription for JSON: demographics, relation, and per-patient
 * lists of symptoms, diagnoses, advises, procedures and assigned medicines. It also defines a
 * natural order by id, so a list of patients can be sorted with List.sort(null) or
 * Collections.sort.
 */
package com.cyralor.onerx.model.prescription;

import com.cyralor.onerx.model.prescription.procedure.Procedure;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Comparator;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One patient of a prescription, as stored in its patients JSON; ordered by id. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrescriptionPatient implements Comparable<PrescriptionPatient> {
  /**
   * Built once and shared by all instances; as a static field, it is ignored by Jackson and by the
   * generated equals. For example, ids 2, null and 0 sort as 0, 2, null.
   */
  private static final Comparator<PrescriptionPatient> BY_ID =
      Comparator.comparing(PrescriptionPatient::getId, Comparator.nullsLast(Comparator.naturalOrder()));

  /** 0 for the master patient. */
  @JsonProperty("id")
  private Integer id;

  @JsonProperty("master")
  private Boolean master;

  @JsonProperty("name")
  private String name;

  @JsonProperty("gender")
  private String gender;

  @JsonProperty("ageYear")
  private Integer ageYear;

  @JsonProperty("ageMonth")
  private Integer ageMonth;

  @JsonProperty("relation")
  private String relation;

  @JsonProperty("address")
  private String address;

  @JsonProperty("symptoms")
  private List<String> symptoms;

  @JsonProperty("diagnosis")
  private List<String> diagnosis;

  @JsonProperty("advises")
  private List<String> advises;

  @JsonProperty("procedures")
  private List<Procedure> procedures;

  @JsonProperty("assignedMedicines")
  private List<String> assignedMedicines;

  /** Ascending id; patients without an id come last. */
  @Override
  public int compareTo(final PrescriptionPatient other) {
    // Only ids are compared here, while equals compares every field, so in a TreeSet or TreeMap
    // two patients with the same id count as one. The other patient must not be null.
    return BY_ID.compare(this, other);
  }
}
