/*
 * Maps one recording entry of a video service's JSON reply, putting its snake_case keys onto
 * camelCase fields. Keys not declared here are skipped, so extra fields in the reply do not break
 * parsing.
 */
package com.cyralor.onerx.service.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One recording of a video room. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecordingItem {

  private String id;
  @JsonProperty("room_name")
  private String roomName;
  /** Start time, in seconds since the epoch. */
  @JsonProperty("start_ts")
  private Long startTs;
  private String status;
  @JsonProperty("max_participants")
  private Integer maxParticipants;
  /** Length in seconds. */
  private Integer duration;
}
