package com.cyralor.onerx.model.appointment.family;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * One member of a family appointment request: the patient and links to their reports.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MemberAppointmentDetailRequest {

    /** The 1Rx patient id; it must belong to the calling vendor. */
    @JsonProperty("patientId")
    private String patientId;

    /**
     * Starts empty, so a member sent without reports needs no null check; each link is saved as a
     * document of the appointment.
     */
    @JsonProperty("reportLinks")
    private List<String> reportLinks = new ArrayList<>();
}
