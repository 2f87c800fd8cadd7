/*
 * Pairs 1Rx's and the vendor's family ids for JSON. Each is a plain string, either may be null and
 * is then left out, and unknown keys are skipped on read.
 */
package com.cyralor.onerx.model.patient.group;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The family group a patient belongs to: 1Rx's id of the family and the vendor's.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FamilyPatientDetails {

    @JsonProperty("familyId")
    private String familyId;

    @JsonProperty("externalFamilyId")
    private String externalFamilyId;
}
