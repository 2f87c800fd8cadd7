/*
 * Binds a doctor-update body whose fields are all nullable strings that stay null when absent from
 * the JSON.
 */
package com.cyralor.onerx.model.doctor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class IntegrationUpdateDoctorRequest {

    @JsonProperty("signatureUrl")
    private String signatureUrl;

    @JsonProperty("profilePicUrl")
    private String profilePicUrl;

    @JsonProperty("kycPhotoUrl")
    private String kycPhotoUrl;

    @JsonProperty("phone")
    private String phone;

    @JsonProperty("speciality")
    private String speciality;

    @JsonProperty("education")
    private String education;

    @JsonProperty("vendorId")
    private String vendorId;

    /**
     * Dates are kept as raw strings, so binding checks no format.
     */
    @JsonProperty("joiningDate")
    private String joiningDate;

    @JsonProperty("lastWorkingDay")
    private String lastWorkingDay;

    @JsonProperty("employmentType")
    private String employmentType;

    @JsonProperty("updatedBy")
    private String updatedBy;
}
