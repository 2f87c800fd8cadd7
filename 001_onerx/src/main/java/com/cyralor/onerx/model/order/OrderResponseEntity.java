/*
 * Built through its Lombok builder and serialized with null fields omitted, so unset URLs do not
 * appear and a plain order can carry just the two ids. The two ids let the pharmacy match 1Rx's
 * prescription reference to its own order id.
 */
package com.cyralor.onerx.model.order;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of creating an order: the order and the prescription made for it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderResponseEntity {

    @JsonProperty("pharmacyOrderId")
    private String pharmacyOrderId;

    @JsonProperty("myrxPrescriptionReferenceId")
    private String myrxPrescriptionReferenceId;

    /** 1Rx's video consultation link; set only for video consultation orders. */
    @JsonProperty("consultationUrl")
    private String consultationUrl;

    /** The raw video room URL, sent only when the vendor property asks for it. */
    @JsonProperty("videoRoomUrl")
    private String videoRoomUrl;
}
