/*
 * Wraps the video consultation order result under a single data key; because null fields are left
 * out, a response with no data is written as an empty object.
 */
package com.cyralor.onerx.model.order;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Response body of the deprecated video consultation order call. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VideoConsultaionOrderResponse {

    @JsonProperty("data")
    private VideoConsultationOrderResponseEntity data;
}
