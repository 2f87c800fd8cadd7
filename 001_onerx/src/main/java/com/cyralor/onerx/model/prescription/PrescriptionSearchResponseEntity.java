/*
 * Represents one prescription search row. It combines patient identity and contact fields, vendor
 * and doctor links, status and hold data, consultation links, timing values with their formatted
 * strings, and display flags. Lombok adds a builder and an all-arguments constructor whose
 * parameters follow the field order, which the export also relies on, so inserting or moving a
 * field shifts both. Null fields are left out of the JSON, while primitive flags are always
 * written.
 */
package com.cyralor.onerx.model.prescription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One row of the prescription search; its fields, in this order, are also the columns of the export. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrescriptionSearchResponseEntity {
  @JsonProperty("id")
  private String id;

  @JsonProperty("firstName")
  private String firstName;

  @JsonProperty("lastName")
  private String lastName;

  @JsonProperty("gender")
  private String gender;

  /** Age in calendar years from the date of birth. */
  @JsonProperty("age")
  private Integer age;

  /**
   * The age split into whole years and remaining months, kept beside the single age value above.
   */
  @JsonProperty("ageYear")
  private Integer ageYear;

  @JsonProperty("ageMonth")
  private Integer ageMonth;

  @JsonProperty("mobile")
  private String mobile;

  @JsonProperty("email")
  private String email;

  @JsonProperty("patientId")
  private String patientId;

  @JsonProperty("remotePatientId")
  private String remotePatientId;

  @JsonProperty("vendorId")
  private String vendorId;

  @JsonProperty("vendorPrescriptionRefrenceId")
  private String vendorPrescriptionRefrenceId;

  @JsonProperty("groupId")
  private String groupId;

  @JsonProperty("createdBy")
  private String createdBy;

  @JsonProperty("doctorId")
  private String doctorId;

  @JsonProperty("assignedDoctor")
  private String assignedDoctor;

  /**
   * Primitive flags such as this one default to false when missing from the input, and since they
   * are never null they are always serialized.
   */
  @JsonProperty("assigned")
  private boolean assigned;

  @JsonProperty("status")
  private String status;

  @JsonProperty("holdOrRejectionReason")
  private String holdOrRejectionReason;

  @JsonProperty("holdCount")
  private Integer holdCount;

  @JsonProperty("holdAfterCancellation")
  private boolean holdAfterCancellation;

  @JsonProperty("type")
  private String type;

  @JsonProperty("validationStatus")
  private String validationStatus;

  @JsonProperty("roomName")
  private String roomName;

  @JsonProperty("videoConsultationUrl")
  private String videoConsultationUrl;

  @JsonProperty("createTimeMillis")
  private Long createTimeMillis;

  /**
   * The text form of createTimeMillis, carried separately so that both forms appear in a row.
   */
  @JsonProperty("createdDateString")
  private String createdDateString;

  @JsonProperty("approvedTimeMillis")
  private Long approvedTimeMillis;

  @JsonProperty("approvedDateString")
  private String approvedDateString;

  @JsonProperty("assignmentTimeMillis")
  private Long assignmentTimeMillis;

  @JsonProperty("assignmentTimeString")
  private String assignmentTimeString;

  @JsonProperty("updateTimeMillis")
  private Long updateTimeMillis;

  @JsonProperty("updateTimeString")
  private String updateTimeString;

  /**
   * Unlike the created, approved, assignment and update times, this time has no string partner.
   */
  @JsonProperty("rxValidationEndTimeMillis")
  private Long rxValidationEndTimeMillis;

  /**
   * A primitive here, though PrescriptionDetails holds a nullable Boolean, so a missing value
   * reads as false.
   */
  @JsonProperty("scheduled")
  private boolean scheduled;

  @JsonProperty("scheduleStartTimeMillis")
  private Long scheduleStartTimeMillis;

  @JsonProperty("scheduleEndTimeMillis")
  private Long scheduleEndTimeMillis;

  @JsonProperty("createdInNonWorkingHour")
  private boolean createdInNonWorkingHour;

  /** Comma-separated medicines; export only. */
  @JsonProperty("medicines")
  private String medicines;

  @JsonProperty("hidePreview")
  private boolean hidePreview;

  /** Whether the hold count equals the vendor's hold threshold. */
  @JsonProperty("maxThresholdReached")
  private boolean maxThresholdReached;

  @JsonProperty("fitnessAssessmentId")
  private String fitnessAssessmentId;
}
