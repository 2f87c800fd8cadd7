/*
 * A plain JSON body of five strings for a new staff user. Unknown properties are ignored on read
 * and null ones omitted on write. No field carries validation annotations, so this type accepts
 * any value, or a missing one, as given.
 */
package com.cyralor.onerx.model.doctor.staff;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Request adding a staff (assistant) user to a doctor. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateStaffRequest {
  /** The vendor's own id for the staff member. */
  @JsonProperty("refStaffId")
  private String refStaffId;

  @JsonProperty("firstName")
  private String firstName;

  @JsonProperty("lastName")
  private String lastName;

  @JsonProperty("email")
  private String email;

  @JsonProperty("phone")
  private String phone;
}
