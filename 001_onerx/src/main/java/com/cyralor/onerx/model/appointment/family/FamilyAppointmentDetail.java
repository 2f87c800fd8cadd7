package com.cyralor.onerx.model.appointment.family;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a family appointment request: the family and one entry per member.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FamilyAppointmentDetail {

    /** The vendor's family id. */
    @JsonProperty("refFamilyId")
    private String groupId;

    /** Starts as an empty, modifiable list; member entries are appended as they are built. */
    @JsonProperty("members")
    private List<MemberAppointmentResponse> members = new ArrayList<>();
}
