/*
 * Group record serialised with null values omitted. The primitive counts and the decision flag
 * always appear, defaulting to 0 and false.
 */
package com.cyralor.onerx.model.transcription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One conversation of a prescription: consecutive calls of one doctor within 30 minutes, with their transcripts merged. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TranscriptionGroup {
  @JsonProperty("groupIndex")
  private int groupIndex;

  @JsonProperty("doctorId")
  private String doctorId;

  @JsonProperty("doctorName")
  private String doctorName;

  @JsonProperty("callCount")
  private int callCount;

  /**
   * Boxed epoch millis, so a group can leave these null and they are then omitted.
   */
  @JsonProperty("firstCallTimeMillis")
  private Long firstCallTimeMillis;

  @JsonProperty("lastCallTimeMillis")
  private Long lastCallTimeMillis;

  /** Ids of the calls in order of call time; starts empty. */
  @JsonProperty("callAuditIds")
  private List<String> callAuditIds = new ArrayList<>();

  /**
   * A primitive, so the JSON shows 0 rather than omitting the count when nothing was transcribed.
   */
  @JsonProperty("transcribedCallCount")
  private int transcribedCallCount;

  /** Null when no call of the group was transcribed. */
  @JsonProperty("transcript")
  private String transcript;

  /**
   * Status text of the group; no set of values is enforced here.
   */
  @JsonProperty("status")
  private String status;

  /** Exactly one group of a prescription is the decision group. */
  @JsonProperty("decision")
  private boolean decision;
}
