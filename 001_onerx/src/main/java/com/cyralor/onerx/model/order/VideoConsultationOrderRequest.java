/*
 * Binds the video consultation order body with the same nested types an order uses, Patient for
 * people and OrderedMedicine for lines, so those classes' binding rules apply inside it too.
 */
package com.cyralor.onerx.model.order;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Body of the deprecated video consultation order call. It is copied by property name into an
 * {@link OrderRequest}, so each field keeps the name and type of its OrderRequest counterpart.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoConsultationOrderRequest {

    @JsonProperty("pharmacyOrderId")
    private String pharmacyOrderId;

    /** POST_ORDER_VC or PRE_ORDER_VC, which get a video room. */
    @JsonProperty("type")
    private String type;

    @JsonProperty("customer")
    private Patient customer;

    /**
     * Null when the key is absent; no empty list is set by default.
     */
    @JsonProperty("patients")
    private List<Patient> patients;

    @JsonProperty("medicines")
    private List<OrderedMedicine> medicines;
}
