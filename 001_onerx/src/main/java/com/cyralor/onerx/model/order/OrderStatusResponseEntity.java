/*
 * Built through its Lombok builder. It identifies the order by both the pharmacy's order id and
 * 1Rx's prescription reference, then adds a status with optional detail. Null fields are omitted,
 * so an update sends only what was set, and unknown properties are ignored when a reported event
 * is read.
 */
package com.cyralor.onerx.model.order;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An order's status: the body of the status call and of the order status webhook, and the event
 * a doctor's video call reports (status PATIENT_JOINED, DOCTOR_LEFT, ...).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderStatusResponseEntity {

    @JsonProperty("pharmacyOrderId")
    private String pharmacyOrderId;

    @JsonProperty("myrxPrescriptionReferenceId")
    private String myrxPrescriptionReferenceId;

    /**
     * A free string: the video call events named above share this field with order statuses.
     */
    @JsonProperty("status")
    private String status;

    /** Hold, rejection or cancellation reason, as free text. */
    @JsonProperty("reason")
    private String reason;

    /** Set only for cancellations: the code matching the reason. */
    @JsonProperty("orderCancelCode")
    private String orderCancelCode;

    @JsonProperty("updateTimeMillis")
    private Long updateTimeMillis;

    @JsonProperty("doctor")
    private AssignedDoctor doctor;

    @JsonProperty("callerId")
    private String callerId;

    /**
     * Boxed, so it is absent from the JSON unless it is set.
     */
    @JsonProperty("maxHoldThresholdReached")
    private Boolean maxHoldThresholdReached;

    @JsonProperty("callAttempt")
    private CallAttempt callAttempt;
}
