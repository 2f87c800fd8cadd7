/*
 * Flat row for the appointment search: appointment, patient and family fields side by side, each
 * left out of the JSON when null. @Builder requires the all-arguments constructor once a
 * no-arguments one is declared, and Jackson reads through the no-arguments one.
 */
package com.cyralor.onerx.model.appointment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of the appointment search: the appointment, its patient and the patient's family.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppointmentSearchResponseEntity {

    @JsonProperty("id")
    private String id;

    @JsonProperty("vendorId")
    private String vendorId;

    @JsonProperty("doctorId")
    private String doctorId;

    @JsonProperty("vendorAppointmentId")
    private String vendorAppointmentId;

    @JsonProperty("groupId")
    private String groupId;

    /**
     * Boxed, so an appointment without a time is left out rather than written as 0;
     * appointmentTimeInString carries the same time as text.
     */
    @JsonProperty("appointmentTimeMillis")
    private Long appointmentTimeMillis;

    /** The appointment time as "dd-MMM-yyyy HH:mm". */
    @JsonProperty("appointmentTimeInString")
    private String appointmentTimeInString;

    @JsonProperty("patientId")
    private String patientId;

    /** The patient's id at the vendor. */
    @JsonProperty("remotePatientId")
    private String remotePatientId;

    @JsonProperty("firstName")
    private String firstName;

    @JsonProperty("lastName")
    private String lastName;

    @JsonProperty("email")
    private String email;

    @JsonProperty("mobile")
    private String mobile;

    @JsonProperty("gender")
    private String gender;

    /**
     * Same pattern as the appointment time: a boxed millisecond value, with dobInString as its
     * text form.
     */
    @JsonProperty("dobMillis")
    private Long dobMillis;

    /** The date of birth as "dd-MMM-yyyy". */
    @JsonProperty("dobInString")
    private String dobInString;

    /** The family's short name. */
    @JsonProperty("shortName")
    private String shortName;

    @JsonProperty("externalFamilyId")
    private String externalFamilyId;
}
