/*
 * Jackson view of one video recording. It has no all-args constructor or builder, so it is created
 * empty and filled through setters.
 */
package com.cyralor.onerx.model.call;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One recording of a prescription's video consultation. Copied by property name from the video
 * service's recording, so the names and types follow it; the id is what the download call takes.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoRecordingItem {

    /**
     * The value passed back to fetch the recording file.
     */
    @JsonProperty("id")
    private String id;

    /**
     * Room the recording was made in.
     */
    @JsonProperty("roomName")
    private String roomName;

    /** Start time, in seconds since the epoch. */
    @JsonProperty("startTs")
    private Long startTs;

    /**
     * Recording state as text, in the form the video service gives it.
     */
    @JsonProperty("status")
    private String status;

    /**
     * Most participants at once; boxed, so it may be absent and then omitted.
     */
    @JsonProperty("maxParticipants")
    private Integer maxParticipants;

    /** Length in seconds. */
    @JsonProperty("duration")
    private Integer duration;
}
