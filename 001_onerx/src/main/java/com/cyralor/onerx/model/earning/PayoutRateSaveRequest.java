/*
 * Bound from JSON with unknown properties ignored. Every field is a plain string, so month format,
 * spec syntax and mode name are not checked by this type itself. The all-arguments constructor
 * takes the fields in declaration order: vendorId, effectiveFromMonth, rateSpec, mode, note.
 */
package com.cyralor.onerx.model.earning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Body to save (or preview) the payout rate that starts a month for one vendor. */
@Data @NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayoutRateSaveRequest {
    @JsonProperty("vendorId") private String vendorId;
    /** The month the rate starts, {@code yyyy-MM}. */
    @JsonProperty("effectiveFromMonth") private String effectiveFromMonth;
    /** The rate spec text, parsed by PayoutSpecParser. */
    @JsonProperty("rateSpec") private String rateSpec;
    /** Save mode name, read by RateSaveMode.of: correct the month's rate or add a new one. */
    @JsonProperty("mode") private String mode;
    @JsonProperty("note") private String note;
}
