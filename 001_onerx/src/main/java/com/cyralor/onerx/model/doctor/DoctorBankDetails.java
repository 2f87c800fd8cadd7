/*
 * Jackson bean for one bank account. Null fields are left out and unknown keys are ignored, so
 * partial JSON reads without error.
 */
package com.cyralor.onerx.model.doctor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A doctor's bank account for payouts; stored encoded and encrypted on the doctor row. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DoctorBankDetails {
  @JsonProperty("accountHolderName")
  private String accountHolderName;

  /**
   * Held as a string, so leading zeros are kept.
   */
  @JsonProperty("accountNumber")
  private String accountNumber;

  /**
   * Bank branch code, as text.
   */
  @JsonProperty("ifscCode")
  private String ifscCode;

  @JsonProperty("bankName")
  private String bankName;

  @JsonProperty("branchName")
  private String branchName;
}
