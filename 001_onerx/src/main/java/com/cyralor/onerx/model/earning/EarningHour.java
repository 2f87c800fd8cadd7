/*
 * Keyed by day of month and hour of day, it carries the counts for one priced hour. Lombok gives
 * it a builder, setters and field-wise equality, and unknown JSON properties are ignored when it
 * is read back. The counts are primitive ints, so a missing count reads as 0. For example, 5
 * approved with 2 video means 3 were not video.
 */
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

/**
 * One doctor's approved work in one local hour of a month, the unit a payout is priced from. The
 * month is known from context, so only the day of the month is kept.
 */
@Getter @Setter @EqualsAndHashCode @ToString
@Builder @NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class EarningHour {
    /** Day of the month, 1 to 31. */
    @JsonProperty("dayOfMonth")    private int dayOfMonth;
    /** Local hour of the day, 0 to 23. */
    @JsonProperty("hourOfDay")     private int hourOfDay;
    @JsonProperty("approvedCount") private int approvedCount;
    /** The part of approvedCount that were video consultations. */
    @JsonProperty("videoCount")    private int videoCount;
}
