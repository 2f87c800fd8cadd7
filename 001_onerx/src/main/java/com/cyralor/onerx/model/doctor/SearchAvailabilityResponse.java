/*
 * Built through its Lombok builder, one object per doctor, and serialized with null fields
 * omitted. Any unset field is absent from the JSON, for example availableFrom and availableTo when
 * only a message is set. Both times are kept as strings.
 */
package com.cyralor.onerx.model.doctor;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One doctor's availability on the searched date, or a message when the doctor is on leave. */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SearchAvailabilityResponse {
  @JsonProperty("doctorId")
  private String doctorId;

  @JsonProperty("doctorName")
  private String doctorName;

  @JsonProperty("availableFrom")
  private String availableFrom;

  @JsonProperty("availableTo")
  private String availableTo;

  @JsonProperty("message")
  private String message;
}
