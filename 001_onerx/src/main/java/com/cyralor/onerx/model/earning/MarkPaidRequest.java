package com.cyralor.onerx.model.earning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/** Body for the mark-paid request, naming the month to mark as paid. */
@Getter @Setter @EqualsAndHashCode @ToString
@Builder @NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MarkPaidRequest {
    /**
     * Unknown JSON fields are ignored; a body without this key leaves it null, and nothing here
     * rejects that.
     */
    @JsonProperty("yearMonthKey")
    private String yearMonthKey;
}
