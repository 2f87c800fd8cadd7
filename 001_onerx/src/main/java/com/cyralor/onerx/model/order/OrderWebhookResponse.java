/*
 * Envelope pairing an OrderWebhookResponseEntity with an error status. Null fields are omitted,
 * and the all-arguments constructor takes data first, then error.
 */
package com.cyralor.onerx.model.order;

import com.cyralor.onerx.common.model.ApiResponseStatus;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Response body of the order details call. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OrderWebhookResponse {

    @JsonProperty("data")
    private OrderWebhookResponseEntity data;

    /** Null on success, so it is left out of the JSON. */
    @JsonProperty("error")
    private ApiResponseStatus error;
}
