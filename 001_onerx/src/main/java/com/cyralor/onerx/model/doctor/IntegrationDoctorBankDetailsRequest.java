/*
 * Carries a doctor code and a DoctorBankDetails object as one JSON body; Jackson skips unknown
 * properties on read, and Lombok supplies the accessors and the no-argument constructor binding
 * needs.
 */
package com.cyralor.onerx.model.doctor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Integration request storing the bank details of every doctor row of a doctor code. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class IntegrationDoctorBankDetailsRequest {
  @JsonProperty("doctorCode")
  private String doctorCode;

  @JsonProperty("bankDetails")
  private DoctorBankDetails bankDetails;
}
