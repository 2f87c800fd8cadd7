/*
 * Outgoing user view with null fields dropped from the JSON, built with the Lombok builder or
 * constructors. Status, the verification flags and the created time are boxed, so a value left
 * unset is omitted instead of reading as false or 0.
 */
package com.cyralor.onerx.model.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user as the service hands it out. UserMapper fills it from UserEntity by copying the
 * same-named properties except the password; secrets have no field here.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserDetails {
  @JsonProperty("id")
  private String id;

  @JsonProperty("name")
  private String name;

  @JsonProperty("email")
  private String email;

  @JsonProperty("mobile")
  private String mobile;

  /** Such as "ONE_RX_DOCTOR" or "ONE_RX_ASSISTANT". */
  @JsonProperty("roleName")
  private String roleName;

  @JsonProperty("vendorId")
  private String vendorId;

  /** Set from the vendor cache for users outside ROOT. */
  @JsonProperty("vendorName")
  private String vendorName;

  /** The doctor a doctor or staff user acts for. */
  @JsonProperty("assignedDoctor")
  private String assignedDoctor;

  /** Whether the user is active. */
  @JsonProperty("status")
  private Boolean status;

  /**
   * Boxed like status, so null means not set rather than false.
   */
  @JsonProperty("emailVerified")
  private Boolean emailVerified;

  @JsonProperty("mobileVerified")
  private Boolean mobileVerified;

  /**
   * Profile picture reference, kept as text.
   */
  @JsonProperty("profilePic")
  private String profilePic;

  /**
   * Creation time in epoch millis.
   */
  @JsonProperty("createdTimeMillis")
  private Long createdTimeMillis;
}
