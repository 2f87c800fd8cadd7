/*
 * Holds the reply to a room creation call. Unknown JSON fields are ignored, created_at maps to
 * createdAt, and config keeps arbitrary nested values as a map.
 */
package com.cyralor.onerx.service.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A created video room; it is also stored as JSON with the video call audit. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateRoomResponse {

  private String id;
  private String name;
  private String url;
  private String privacy;
  @JsonProperty("created_at")
  private String createdAt;
  private Map<String, Object> config;
}
