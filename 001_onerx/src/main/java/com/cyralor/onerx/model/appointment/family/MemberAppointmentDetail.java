/*
 * Holds the ids and time of one member's appointment, each left out of the JSON when null. It has
 * no all-arguments constructor, so it is filled through setters.
 */
package com.cyralor.onerx.model.appointment.family;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One member's appointment of a family appointment.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MemberAppointmentDetail {

    @JsonProperty("appointmentId")
    private String appointmentId;

    /** Shared by all appointments made in one family request. */
    @JsonProperty("familyAppointmentId")
    private String familyAppointmentId;

    /** The vendor's appointment id (refAppointmentId of the request). */
    @JsonProperty("externalAppointmentId")
    private String externalAppointmentId;

    /**
     * Boxed, so an unset time is left out rather than written as 0.
     */
    @JsonProperty("appointmentTimeMillis")
    private Long appointmentTimeMillis;

    @JsonProperty("patientId")
    private String patientId;

    /** The patient's id at the vendor. */
    @JsonProperty("externalPatientId")
    private String externalPatientId;
}
