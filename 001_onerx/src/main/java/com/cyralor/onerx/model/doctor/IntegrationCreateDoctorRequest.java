/*
 * Binds the JSON body for creating a doctor, adding identifier, image-URL and audit fields to
 * those inherited from CreateDoctorRequest.
 */
package com.cyralor.onerx.model.doctor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class IntegrationCreateDoctorRequest extends CreateDoctorRequest {

    @JsonProperty("doctorId")
    private String doctorId;

    @JsonProperty("onboardDoctorId")
    private String onboardDoctorId;

    @JsonProperty("signatureUrl")
    private String signatureUrl;

    @JsonProperty("profilePicUrl")
    private String profilePicUrl;

    @JsonProperty("kycPhotoUrl")
    private String kycPhotoUrl;

    @JsonProperty("createdBy")
    private String createdBy;

    /**
     * Boxed Long, so a missing value stays null and is dropped from serialized JSON.
     */
    @JsonProperty("createdTimeMillis")
    private Long createdTimeMillis;
}
