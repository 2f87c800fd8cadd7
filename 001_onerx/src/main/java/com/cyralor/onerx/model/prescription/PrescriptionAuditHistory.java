/*
 * Carries one record of a prescription being assigned to a doctor as a JSON bean. Lombok supplies
 * accessors, field-wise equality and a no-argument constructor. Null fields are left out when the
 * bean is written, and unknown properties are skipped when it is read. Every field is a wrapper
 * type, so any of them may be null.
 */
package com.cyralor.onerx.model.prescription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One assignment history entry of a prescription. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrescriptionAuditHistory {
  @JsonProperty("id")
  private Long id;

  @JsonProperty("doctorId")
  private String doctorId;

  @JsonProperty("doctorName")
  private String doctorName;

  @JsonProperty("assignmentTimeMillis")
  private Long assignmentTimeMillis;

  @JsonProperty("updatedTimeMillis")
  private Long updatedTimeMillis;

  /** Whether the doctor held the prescription after this entry. */
  @JsonProperty("assigned")
  private Boolean assigned;
}
