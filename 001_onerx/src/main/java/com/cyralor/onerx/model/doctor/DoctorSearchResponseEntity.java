/*
 * Builder-made Jackson row for the doctor search. The flags are primitive booleans, so they are
 * always written and default to false. The Long dates are boxed and are omitted when null.
 */
package com.cyralor.onerx.model.doctor;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One row of the doctor search: the doctor, their vendor, and their signature and SIP state. */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DoctorSearchResponseEntity {
  /**
   * The doctor's id.
   */
  @JsonProperty("id")
  private String id;

  @JsonProperty("firstName")
  private String firstName;

  @JsonProperty("lastName")
  private String lastName;

  @JsonProperty("vendorId")
  private String vendorId;

  @JsonProperty("vendorName")
  private String vendorName;

  @JsonProperty("speciality")
  private String speciality;

  @JsonProperty("email")
  private String email;

  @JsonProperty("phone")
  private String phone;

  @JsonProperty("gender")
  private String gender;

  @JsonProperty("education")
  private String education;

  @JsonProperty("registrationNumber")
  private String registrationNumber;

  @JsonProperty("hprId")
  private String hprId;

  /**
   * Primitive here, unlike the Boolean in DoctorDetails, so an unknown state reads as false.
   */
  @JsonProperty("hprVerified")
  private boolean hprVerified;

  @JsonProperty("profilePic")
  private String profilePic;

  @JsonProperty("signatureUrl")
  private String signatureUrl;

  /** True when the doctor has a non-blank signature. */
  @JsonProperty("signatureUploaded")
  private boolean signatureUploaded;

  /**
   * Primitive flag; false unless the builder or a setter sets it.
   */
  @JsonProperty("status")
  private boolean status;

  /**
   * Primitive; false by default.
   */
  @JsonProperty("blockOrder")
  private boolean blockOrder;

  /**
   * Primitive and false by default; set separately from sipAgentRegistered.
   */
  @JsonProperty("sipEnabled")
  private boolean sipEnabled;

  /** True when both the SIP agent username and password are set. */
  @JsonProperty("sipAgentRegistered")
  private boolean sipAgentRegistered;

  @JsonProperty("address")
  private String address;

  @JsonProperty("employmentType")
  private String employmentType;

  /** Read from a nullable column, so an unset date comes back as 0. */
  @JsonProperty("joiningDateMillis")
  private Long joiningDateMillis;

  /**
   * Boxed millis; left out of the JSON when null.
   */
  @JsonProperty("lastWorkingDayMillis")
  private Long lastWorkingDayMillis;

  /**
   * When the doctor row was created, in millis.
   */
  @JsonProperty("createdTimeMillis")
  private Long createdTimeMillis;
}
