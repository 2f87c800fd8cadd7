/*
 * Returned as JSON with null fields omitted and built through its Lombok builder. The link and its
 * lifetime travel together: expiryInMinutes tells the client how many minutes downloadUrl stays
 * usable after it is issued, and each object covers the recording of a single call audit id.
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
 * A time-limited download link to the recording of one call of an order.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioVideoAuditDetails {

    @JsonProperty("callAuditId")
    private String callAuditId;

    /** Presigned URL; it stops working after expiryInMinutes. */
    @JsonProperty("downloadUrl")
    private String downloadUrl;

    @JsonProperty("expiryInMinutes")
    private Integer expiryInMinutes;
}
