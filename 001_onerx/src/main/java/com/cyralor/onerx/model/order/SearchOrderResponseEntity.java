/*
 * One flat row of the order search, built with the Lombok builder or bound by Jackson. It carries
 * the order's timeline twice, as epoch-millisecond Long values and as java.sql.Timestamp values,
 * followed by the durations and counts. Null fields are left out of the JSON.
 */
package com.cyralor.onerx.model.order;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * One row of the order search: the order, its prescription's status and timings, and the call
 * counts. Durations are in seconds; a missing time reads as 0.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchOrderResponseEntity {

    /**
     * The all-arguments constructor takes the fields in this declaration order, so reordering or
     * inserting fields changes its parameter list; the builder is not affected.
     */
    @JsonProperty("vendorId")
    private String vendorId;

    @JsonProperty("pharmacyOrderId")
    private String pharmacyOrderId;

    @JsonProperty("rxId")
    private String rxId;

    @JsonProperty("status")
    private String status;

    @JsonProperty("holdOrRejectionReason")
    private String holdOrRejectionReason;

    @JsonProperty("rejectReasonLanguage")
    private String rejectReasonLanguage;

    @JsonProperty("rejectPatientReason")
    private String rejectPatientReason;

    @JsonProperty("patientId")
    private String patientId;

    @JsonProperty("patientName")
    private String patientName;

    @JsonProperty("doctorId")
    private String doctorId;

    @JsonProperty("doctorName")
    private String doctorName;

    @JsonProperty("orderTimeMillis")
    private Long orderTimeMillis;

    @JsonProperty("rxCreationMillis")
    private Long rxCreationMillis;

    /** First assignment time. */
    @JsonProperty("rxAssignedTimeMillis")
    private Long rxAssignedTimeMillis;

    @JsonProperty("rxLastAssignedTimeMillis")
    private Long rxLastAssignedTimeMillis;

    @JsonProperty("approvalTimeMillis")
    private Long approvalTimeMillis;

    @JsonProperty("updateTimeMillis")
    private Long updateTimeMillis;

    @JsonProperty("finishTimeMillis")
    private Long finishTimeMillis;

    /**
     * Under Jackson's default date settings these Timestamp fields are written as
     * epoch-millisecond numbers, the same form as the *Millis fields above.
     */
    @JsonProperty("orderReceivedAt")
    private Timestamp orderReceivedAt;

    @JsonProperty("rxAssignedAt")
    private Timestamp rxAssignedAt;

    @JsonProperty("rxLastAssignedAt")
    private Timestamp rxLastAssignedAt;

    @JsonProperty("rxApprovedAt")
    private Timestamp rxApprovedAt;

    @JsonProperty("rxRejectedAt")
    private Timestamp rxRejectedAt;

    @JsonProperty("rxFinishedAt")
    private Timestamp rxFinishedAt;

    @JsonProperty("rxCreatedTime")
    private Long rxCreatedTime;

    /**
     * These values are in seconds, unlike the *Millis fields: a span of 90000 ms appears here as
     * 90.
     */
    @JsonProperty("createToAssignedTime")
    private Long createToAssignedTime;

    @JsonProperty("assignApproveTime")
    private Long assignApproveTime;

    @JsonProperty("orderCompleteTime")
    private Long orderCompleteTime;

    @JsonProperty("assignCompleteTime")
    private Long assignCompleteTime;

    @JsonProperty("orderUpdateTime")
    private Long orderUpdateTime;

    /**
     * Boxed counts: null leaves the key out of the JSON, while 0 is written as 0.
     */
    @JsonProperty("holdCount")
    private Integer holdCount;

    @JsonProperty("totalCalls")
    private Integer totalCalls;

    /** Total points of the call rating; null when the order is not rated. */
    @JsonProperty("callRating")
    private BigDecimal callRating;
}
