/*
 * Jackson view of a doctor: identity, contact, registration, employment dates, availability hours
 * and prescription layout. Nulls are omitted and unknown keys are ignored. fullName has no field;
 * it is computed from the three name parts on every read and written to the JSON as a property.
 */
package com.cyralor.onerx.model.doctor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

/**
 * A doctor as the service hands it out. DoctorMapper fills it from DoctorEntity by copying the
 * same-named properties, then sets doctorId, profilePicUrl and prescriptionConfig itself.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DoctorDetails {
  @JsonProperty("doctorId")
  private String doctorId;

  /** The vendor's own id for the doctor. */
  @JsonProperty("refDoctorId")
  private String remoteDoctorId;

  @JsonProperty("vendorId")
  private String vendorId;

  /**
   * First of the three name parts that getFullName joins; any of them may be null.
   */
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
   * Date of birth in millis; boxed, so an unknown date stays null and is omitted.
   */
  @JsonProperty("dobMillis")
  private Long dobMillis;

  @JsonProperty("registrationNumber")
  private String registrationNumber;

  @JsonProperty("hprId")
  private String hprId;

  /**
   * A boxed Boolean, so null (unknown) is distinct from false and is left out of the JSON.
   */
  @JsonProperty("hprVerified")
  private Boolean hprVerified;

  @JsonProperty("clinicName")
  private String clinicName;

  @JsonProperty("clinicAddress")
  private String clinicAddress;

  /**
   * The doctor's own address, separate from clinicAddress.
   */
  @JsonProperty("address")
  private String address;

  /**
   * Employment type as free text.
   */
  @JsonProperty("employmentType")
  private String employmentType;

  /** Null when no joining date is recorded. */
  @JsonProperty("joiningDateMillis")
  private Long joiningDateMillis;

  /** Null when no last working day is recorded. */
  @JsonProperty("lastWorkingDayMillis")
  private Long lastWorkingDayMillis;

  /** Daily availability window shown by the availability search. */
  @JsonProperty("availableFromTime")
  private String availableFromTime;

  /**
   * End of the daily window, kept as text; this class does not check its format.
   */
  @JsonProperty("availableToTime")
  private String availableToTime;

  /**
   * Link to the profile picture.
   */
  @JsonProperty("profilePicUrl")
  private String profilePicUrl;

  /**
   * Nested layout; the whole object is omitted from the JSON when null.
   */
  @JsonProperty("prescriptionConfig")
  private DoctorPrescriptionConfigDetails prescriptionConfig;

  /**
   * First, middle and last name joined by single spaces, skipping blank parts: "Asha", null and
   * "Rao" give "Asha Rao".
   */
  @JsonProperty("fullName")
  public String getFullName() {
    // Each kept part is trimmed before joining, so " Rao " joins as "Rao". If all three parts are
    // blank, the result is an empty string, not null, so fullName is still written.
    return Stream.of(firstName, middleName, lastName).filter(StringUtils::isNotBlank).map(String::trim)
        .collect(Collectors.joining(" "));
  }
}
