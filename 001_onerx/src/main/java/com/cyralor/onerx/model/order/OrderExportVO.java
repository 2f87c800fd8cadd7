/*
 * Holds one exported order as a flat record for JSON, with status and reasons, two fixed
 * doctor-assignment slots, lifecycle timestamps, elapsed-time figures, a call count and four fixed
 * call slots. Lombok generates the builder, accessors, constructors, equality and text form, and
 * Jackson serializes the fields under the names in their annotations. Nothing here checks or links
 * the values, so whoever fills the object sets their meaning and format.
 */
package com.cyralor.onerx.model.order;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The all-args constructor takes fields in declaration order, so moving a field changes its
 * parameter order, while the builder is unaffected. The no-args constructor and setters let
 * Jackson create and fill an instance.
 */
@Builder
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class OrderExportVO {

    /**
     * Each key is pinned by its annotation, so renaming a field in Java keeps the JSON key unless
     * the annotation changes too.
     */
    @JsonProperty("orderId")
    private String orderId;

    @JsonProperty("status")
    private String status;

    @JsonProperty("holdOrRejectionReason")
    private String holdOrRejectionReason;

    @JsonProperty("rejectReasonLanguage")
    private String rejectReasonLanguage;

    @JsonProperty("rejectPatientReason")
    private String rejectPatientReason;

    /**
     * Numeric fields use boxed types so an absent value can stay null instead of defaulting to
     * zero.
     */
    @JsonProperty("holdCount")
    private Integer holdCount;

    @JsonProperty("firstDoctorId")
    private String firstDoctorId;

    @JsonProperty("firstDoctorName")
    private String firstDoctorName;

    @JsonProperty("firstDoctorAssignmentTime")
    private String firstDoctorAssignmentTime;

    @JsonProperty("secondDoctorId")
    private String secondDoctorId;

    @JsonProperty("secondDoctorName")
    private String secondDoctorName;

    @JsonProperty("secondDoctorAssignmentTime")
    private String secondDoctorAssignmentTime;

    @JsonProperty("patientName")
    private String patientName;

    /**
     * Timestamps are plain strings, so their format comes from the code that sets them, not from
     * Jackson.
     */
    @JsonProperty("orderTime")
    private String orderTime;

    @JsonProperty("assignedTime")
    private String assignedTime;

    @JsonProperty("approvalTime")
    private String approvalTime;

    @JsonProperty("rejectionTime")
    private String rejectionTime;

    @JsonProperty("cancelledTime")
    private String cancelledTime;

    @JsonProperty("finishTime")
    private String finishTime;

    @JsonProperty("timeTakenToAssigned")
    private Double timeTakenToAssigned;

    @JsonProperty("timeTakenToApprovedByDoctor")
    private Double timeTakenToApprovedByDoctor;

    @JsonProperty("timeTakenToComplete")
    private Double timeTakenToComplete;

    /**
     * The count is not tied to the four call slots below, so it may be higher than the number of
     * filled slots.
     */
    @JsonProperty("totalCalls")
    private Integer totalCalls;

    @JsonProperty("firstCallTime")
    private String firstCallTime;

    @JsonProperty("firstCallEndTime")
    private String firstCallEndTime;

    @JsonProperty("firstCallStatus")
    private String firstCallStatus;

    @JsonProperty("firstCallDuration")
    private Integer firstCallDuration;

    @JsonProperty("firstCallDisconnectedBy")
    private String firstCallDisconnectedBy;

    @JsonProperty("secondCallTime")
    private String secondCallTime;

    @JsonProperty("secondCallEndTime")
    private String secondCallEndTime;

    @JsonProperty("secondCallStatus")
    private String secondCallStatus;

    @JsonProperty("secondCallDuration")
    private Integer secondCallDuration;

    @JsonProperty("secondCallDisconnectedBy")
    private String secondCallDisconnectedBy;

    @JsonProperty("thirdCallTime")
    private String thirdCallTime;

    @JsonProperty("thirdCallEndTime")
    private String thirdCallEndTime;

    @JsonProperty("thirdCallStatus")
    private String thirdCallStatus;

    @JsonProperty("thirdCallDuration")
    private Integer thirdCallDuration;

    @JsonProperty("thirdCallDisconnectedBy")
    private String thirdCallDisconnectedBy;

    /**
     * The fourth slot is the last, so any further calls have no place in this record.
     */
    @JsonProperty("fourthCallTime")
    private String fourthCallTime;

    @JsonProperty("fourthCallEndTime")
    private String fourthCallEndTime;

    @JsonProperty("fourthCallStatus")
    private String fourthCallStatus;

    @JsonProperty("fourthCallDuration")
    private Integer fourthCallDuration;

    @JsonProperty("fourthCallDisconnectedBy")
    private String fourthCallDisconnectedBy;
}
