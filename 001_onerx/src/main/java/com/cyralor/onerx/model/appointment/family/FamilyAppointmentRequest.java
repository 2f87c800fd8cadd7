/*
 * Holds one family appointment and its member details for JSON exchange, with Lombok generating
 * constructors, builder and accessors.
 */
package com.cyralor.onerx.model.appointment.family;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

@NoArgsConstructor
@Data
@AllArgsConstructor
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FamilyAppointmentRequest {
    /**
     * JSON keys differ from the Java field names, so serialized payloads use these annotated keys.
     */
    @JsonProperty("refAppointmentId")
    private String vendorAppointmentId;

    @JsonProperty("refFamilyId")
    private String groupId;

    @JsonProperty("appointmentTimeMillis")
    private Long appointmentTimeMillis;

    @JsonProperty("myRxDoctorId")
    private String doctorId;


    /**
     * The empty-list default applies with the no-args constructor; a builder that never sets
     * members leaves it null, and NON_NULL then omits it.
     */
    @JsonProperty(value = "members")
    private List<MemberAppointmentDetailRequest> members = new ArrayList<>();

}
