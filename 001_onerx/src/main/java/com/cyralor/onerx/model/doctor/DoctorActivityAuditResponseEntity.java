/*
 * Builder-made Jackson row combining an availability change with the doctor's contact fields.
 * Nulls are omitted, so break fields appear only on rows that set them.
 */
package com.cyralor.onerx.model.doctor;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One row of the doctor activity history search: an availability change and the doctor's contact. */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DoctorActivityAuditResponseEntity {
  /** "A", "AW", or "NA" for a removed "A" entry. */
  @JsonProperty("action")
  private String action;

  /**
   * When the change happened, in millis.
   */
  @JsonProperty("activityTimeMillis")
  private Long activityTimeMillis;

  /**
   * Start and end of the break window in millis; each is omitted from the JSON when null.
   */
  @JsonProperty("breakStartTimeMillis")
  private Long breakStartTimeMillis;

  @JsonProperty("breakEndTimeMillis")
  private Long breakEndTimeMillis;

  /**
   * Reason text given for the break.
   */
  @JsonProperty("breakReason")
  private String breakReason;

  /** The doctor's first and last name. */
  @JsonProperty("name")
  private String name;

  /**
   * The doctor's contact details, copied onto every row.
   */
  @JsonProperty("email")
  private String email;

  @JsonProperty("phone")
  private String phone;
}
