/*
 * Holds one member's outcome: data when the appointment was made, error otherwise. NON_NULL leaves
 * out whichever of the two is null.
 */
package com.cyralor.onerx.model.appointment.family;

import com.cyralor.onerx.common.model.ApiResponseStatus;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The outcome for one member of a family appointment: the appointment, or an error when the
 * member's patient is unknown.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MemberAppointmentResponse {

    @JsonProperty("data")
    private MemberAppointmentDetail data;

    @JsonProperty("error")
    private ApiResponseStatus error;
}
