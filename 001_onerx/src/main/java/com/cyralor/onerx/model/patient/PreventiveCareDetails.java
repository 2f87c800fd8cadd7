/*
 * Binds one preventive care record of a patient's appointment to JSON, nesting the vendor's
 * measure as a whole VendorPreventiveCareDetails object next to its id.
 */
package com.cyralor.onerx.model.patient;

import com.cyralor.onerx.model.vendor.VendorPreventiveCareDetails;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A preventive care measure recorded for a patient at an appointment. The ids are copied by
 * property name from the patient's preventive care row; the measure itself is the vendor's.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PreventiveCareDetails {

    @JsonProperty("id")
    private Long id;

    @JsonProperty("patientId")
    private String patientId;

    @JsonProperty("appointmentId")
    private String appointmentId;

    /** Id of the vendor's preventive care measure. */
    @JsonProperty("preventiveCareId")
    private Long preventiveCareId;

    /**
     * Null unless the caller fills it, and then left out of the JSON, while preventiveCareId can
     * still be present.
     */
    @JsonProperty("preventiveCare")
    private VendorPreventiveCareDetails preventiveCare;
}
