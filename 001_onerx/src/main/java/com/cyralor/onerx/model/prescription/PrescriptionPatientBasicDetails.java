/*
 * Carries patient attributes as a JSON bean: a position among the prescription's patients, name
 * parts, gender, address, and either a birth date or an age in years and months. Every field is a
 * wrapper or a string, so each may be absent and is then left out when written.
 */
package com.cyralor.onerx.model.prescription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Patient attributes sent with a prescription, or to correct the patient of an approved one. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrescriptionPatientBasicDetails {
  /** Id of the patient within the prescription's patients, or its index when they carry no id. */
  @JsonProperty("patientId")
  private Integer patientId;

  /**
   * The full name, sent alongside its first and last parts.
   */
  @JsonProperty("name")
  private String name;

  @JsonProperty("firstName")
  private String firstName;

  @JsonProperty("lastName")
  private String lastName;

  @JsonProperty("gender")
  private String gender;

  @JsonProperty("address")
  private String address;

  /** Date of birth as "dd-MMM-yyyy"; wins over age. */
  @JsonProperty("dob")
  private String dob;

  /** Age in years, 0 to 120. */
  @JsonProperty("age")
  private Integer age;

  /** Months beyond the whole years, 0 to 11. */
  @JsonProperty("month")
  private Integer month;
}
