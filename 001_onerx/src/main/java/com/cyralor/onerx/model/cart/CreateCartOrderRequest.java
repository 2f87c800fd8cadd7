package com.cyralor.onerx.model.cart;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Body of the create-cart call: a handwritten prescription from which a pharmacist builds a cart.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateCartOrderRequest {

    /** Links to the prescription files. */
    @JsonProperty("documentLinks")
    private List<String> documentLinks;

    /** Optional; when given, the vendor's medicine search is limited to it. */
    @JsonProperty("pincode")
    private String pincode;
}
