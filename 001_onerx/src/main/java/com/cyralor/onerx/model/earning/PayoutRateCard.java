/*
 * Mutable record pairing a vendor's current rate spec with its PayoutRateRow history, mapped to
 * JSON under keys equal to the field names.
 */
package com.cyralor.onerx.model.earning;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Builder @Data @NoArgsConstructor @AllArgsConstructor
public class PayoutRateCard {
    @JsonProperty("vendorId") private String vendorId;
    @JsonProperty("vendorName") private String vendorName;
    @JsonProperty("currentSpec") private String currentSpec;
    @JsonProperty("currentDescription") private String currentDescription;
    /**
     * Left null, not empty, by the no-args constructor or a builder that never sets it.
     */
    @JsonProperty("history") private List<PayoutRateRow> history;
    @JsonProperty("suggestedFromMonth") private String suggestedFromMonth;
    @JsonProperty("earningWithoutRate") private boolean earningWithoutRate;
}
