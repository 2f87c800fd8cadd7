/*
 * Binds the reopen-order body; both fields are plain strings, and unknown keys are ignored.
 */
package com.cyralor.onerx.model.order;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of the reopen-order call.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReopenOrderRequest {

    /** Read only for ROOT callers; everyone else reopens within their own vendor. */
    @JsonProperty("vendorId")
    private String vendorId;

    /**
     * Null when omitted; this class makes no check of it.
     */
    @JsonProperty("reasonToReopen")
    private String reasonToReopen;
}
