/*
 * Carries the fields for creating a doctor as a JSON body, with Lombok generating accessors, a
 * builder and both constructors. Null fields are left out when written, and unknown JSON
 * properties are skipped when read.
 */
package com.cyralor.onerx.model.doctor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Create doctor request. */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateDoctorRequest {
  /**
   * The JSON name refDoctorId differs from the field name, so hand-built JSON must use
   * refDoctorId.
   */
  @JsonProperty("refDoctorId")
  private String remoteDoctorId;

  @JsonProperty("firstName")
  private String firstName;

  @JsonProperty("middleName")
  private String middleName;

  @JsonProperty("lastName")
  private String lastName;

  @JsonProperty("email")
  private String email;

  @JsonProperty("phone")
  private String phone;

  @JsonProperty("speciality")
  private String speciality;

  @JsonProperty("gender")
  private String gender;

  @JsonProperty("education")
  private String education;

  /**
   * A boxed Long, so an unset birth time stays null and is omitted under NON_NULL.
   */
  @JsonProperty("dobMillis")
  private Long dobMillis;

  @JsonProperty("registrationNumber")
  private String registrationNumber;

  @JsonProperty("hprId")
  private String hprId;

  /**
   * A primitive boolean is never null, so it is always written and defaults to false when absent
   * from input.
   */
  @JsonProperty("hprVerified")
  private boolean hprVerified;

  @JsonProperty("clinicName")
  private String clinicName;

  @JsonProperty("clinicAddress")
  private String clinicAddress;

  @JsonProperty("vendorId")
  private String vendorId;

  @JsonProperty("address")
  private String address;

  @JsonProperty("joiningDate")
  private String joiningDate;

  @JsonProperty("lastWorkingDay")
  private String lastWorkingDay;

  @JsonProperty("employmentType")
  private String employmentType;

  /** Agent details are not part of the JSON body. */
  @JsonIgnore private String agentUsername;

  /**
   * Like agentUsername, it is set only through the builder or setters, since Jackson neither reads
   * nor writes it.
   */
  @JsonIgnore private String agentPassword;
  @JsonIgnore private String agentId;
}
