/*
 * Built through its Lombok builder or all-arguments constructor and serialized with null fields
 * omitted. Ids and times are boxed, so any column left unset is absent from the JSON rather than
 * sent as 0.
 */
package com.cyralor.onerx.model.notifications;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One row of a notification search, joined with its prescription's order time. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NotificationDetails {
  @JsonProperty("id")
  private Long id;

  @JsonProperty("vendorId")
  private String vendorId;

  /**
   * The notification row's own creation time, distinct from orderTimeMillis, which belongs to the
   * prescription.
   */
  @JsonProperty("createTimeMillis")
  private Long createTimeMillis;

  @JsonProperty("updateTimeMillis")
  private Long updateTimeMillis;

  @JsonProperty("status")
  private String status;

  /**
   * Spelled the same way, in both the field and the JSON property, as the filter of the same name
   * in SearchNotificationRequest.
   */
  @JsonProperty("vendorPrescriptionRefrenceId")
  private String vendorPrescriptionRefrenceId;

  /** The notified user ids, comma separated as stored. */
  @JsonProperty("userId")
  private String userId;

  @JsonProperty("prescriptionId")
  private String prescriptionId;

  /** The notified user names, comma separated as stored. */
  @JsonProperty("name")
  private String name;

  @JsonProperty("message")
  private String message;

  @JsonProperty("patientName")
  private String patientName;

  /** Creation time of the prescription the notification is about. */
  @JsonProperty("orderTimeMillis")
  private Long orderTimeMillis;
}
