package com.cyralor.onerx.model.earning;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.math.BigDecimal;
import java.util.List;

/**
 * Full per-doctor earning breakdown for one month: the doctor's identity and
 * contact, the vendors they belong to, whether everything is paid, and a
 * date-wise list of the month's entries.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode
@Getter
@Setter
public class DoctorEarningBreakdown {

    /**
     * The explicit key fixes the JSON name, so renaming this field does not change the serialized
     * output.
     */
    @JsonProperty("personKey")
    private String personKey;

    @JsonProperty("doctorName")
    private String doctorName;

    @JsonProperty("onboardingId")
    private String onboardingId;

    @JsonProperty("email")
    private String email;

    @JsonProperty("phone")
    private String phone;

    /** The month this breakdown covers. */
    @JsonProperty("yearMonthKey")
    private String yearMonthKey;

    /** Whether every payout in this month is paid. */
    @JsonProperty("allPaid")
    private boolean allPaid;

    /** The vendors this doctor belongs to. */
    @JsonProperty("vendors")
    private List<DoctorEarningVendorLine> vendors;

    /**
     * A primitive int, so it reads 0 rather than null when the builder leaves it unset.
     */
    @JsonProperty("totalApproved")
    private int totalApproved;

    /**
     * Unlike the count, this is null when left unset, so consumers must tell a missing payout from
     * a zero one.
     */
    @JsonProperty("totalPayout")
    private BigDecimal totalPayout;

    /** Date-wise list for the month. */
    @JsonProperty("days")
    private List<DoctorEarningDay> days;
}
