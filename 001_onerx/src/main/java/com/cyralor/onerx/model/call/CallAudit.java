/*
 * Builder-made Jackson record of one call: who placed it, through which partner, its status and
 * timings, and its recording and transcript. Null fields are omitted and unknown JSON keys are
 * ignored. A partly filled record therefore serializes only the fields that are set.
 */
package com.cyralor.onerx.model.call;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One call between a doctor and a patient for a prescription, as recorded when it is placed and
 * updated from the calling partner's callback. Filled from the call audit row by property name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CallAudit {

    /**
     * This record's own id, separate from the partner's callUuid.
     */
    @JsonProperty("id")
    private String id;

    @JsonProperty("vendorId")
    private String vendorId;

    @JsonProperty("prescriptionId")
    private String prescriptionId;

    /**
     * Order id, kept beside the prescription id; either may be null and is then omitted.
     */
    @JsonProperty("pharmacyOrderId")
    private String pharmacyOrderId;

    /**
     * The doctor on the call.
     */
    @JsonProperty("doctorId")
    private String doctorId;

    /** The calling partner's id of the call. */
    @JsonProperty("callUuid")
    private String callUuid;

    /** The number the call was placed from. */
    @JsonProperty("callerId")
    private String callerId;

    /** KNOWLARITY, MSG91, VOITEKK, ... */
    @JsonProperty("callingPartner")
    private String callingPartner;

    /**
     * Plain text rather than an enum, so any status value is kept as given.
     */
    @JsonProperty("status")
    private String status;

    /**
     * Free-form reason text, omitted from the JSON when null.
     */
    @JsonProperty("failureReason")
    private String failureReason;

    /**
     * Timestamp in millis when the record was made. It is boxed, so it can stay null and be left
     * out.
     */
    @JsonProperty("initTimeMillis")
    private Long initTimeMillis;

    /**
     * Time of the last change in millis. Unlike callStartTime and callEndTime, it is a number, not
     * the partner's text.
     */
    @JsonProperty("updateTimeMillis")
    private Long updateTimeMillis;

    /** "yyyy-MM-dd HH:mm:ss", as the calling partner reports it. */
    @JsonProperty("callStartTime")
    private String callStartTime;

    /** "yyyy-MM-dd HH:mm:ss", as the calling partner reports it. */
    @JsonProperty("callEndTime")
    private String callEndTime;

    /** Connected time in seconds. */
    @JsonProperty("duration")
    private Integer duration;

    /** "source" (the doctor's side) or "destination" (the patient's side). */
    @JsonProperty("disconnectedBy")
    private String disconnectedBy;

    /**
     * Link to the recording, held as a plain string.
     */
    @JsonProperty("audioFileUrl")
    private String audioFileUrl;

    /**
     * Transcript text of the call; null fields like this are not written.
     */
    @JsonProperty("transcript")
    private String transcript;

    /** Index of the conversation (transcription group) this call belongs to. */
    @JsonProperty("transcriptionGroup")
    private Integer transcriptionGroup;
}
