/*
 * Holds a consultation time window as two boxed epoch-millisecond values that Jackson binds by
 * name.
 */
package com.cyralor.onerx.model.order;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The window, in epoch milliseconds, in which the customer wants the consultation. Either end may
 * be missing; the order mapper fills it from the other end.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PreferredConsultationTime {

    /**
     * Null when the key is absent, which keeps a missing start apart from a start at epoch 0.
     */
    @JsonProperty("startTimeInMillis")
    private Long startTimeInMillis;

    @JsonProperty("endTimeInMillis")
    private Long endTimeInMillis;
}
