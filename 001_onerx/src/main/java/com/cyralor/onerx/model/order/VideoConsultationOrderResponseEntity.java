/*
 * Binds the three values returned by the video consultation order call; null values are left out
 * of the response.
 */
package com.cyralor.onerx.model.order;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of the deprecated video consultation order call. It is copied by property name from an
 * {@link OrderResponseEntity}, so the fields keep those names.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoConsultationOrderResponseEntity {

    @JsonProperty("pharmacyOrderId")
    private String pharmacyOrderId;

    @JsonProperty("myrxPrescriptionReferenceId")
    private String myrxPrescriptionReferenceId;

    /**
     * When null, the key is missing from the response rather than present as null.
     */
    @JsonProperty("consultationUrl")
    private String consultationUrl;
}
