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
 * One row in the doctor earning list. A row is keyed by the doctor's person;
 * {@link #vendorNames} / {@link #doctorIds} carry the vendors and per-vendor
 * doctor ids behind that person.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode
@Getter
@Setter
public class DoctorEarningRow {

    /** Person identity; also the row's unique key. */
    @JsonProperty("personKey")
    private String personKey;

    /**
     * Explicit keys fix the JSON names, so renaming a field leaves the output unchanged. These
     * identity keys match those in DoctorEarningBreakdown, so one client model can read the person
     * fields of either.
     */
    @JsonProperty("doctorName")
    private String doctorName;

    @JsonProperty("onboardingId")
    private String onboardingId;

    @JsonProperty("email")
    private String email;

    @JsonProperty("phone")
    private String phone;

    /** The names of the vendors this doctor belongs to. */
    @JsonProperty("vendorNames")
    private List<String> vendorNames;

    /** The vendors this doctor belongs to, one line each. */
    @JsonProperty("vendors")
    private List<DoctorEarningVendorLine> vendors;

    /** The doctor ids behind this person. */
    @JsonProperty("doctorIds")
    private List<String> doctorIds;

    /** Approved recordings in the month. */
    @JsonProperty("approvedCount")
    private int approvedCount;

    /** Videos recorded in the month. */
    @JsonProperty("videoCount")
    private int videoCount;

    /** The payout for the month. */
    @JsonProperty("payout")
    private BigDecimal payout;

    /** Names of this doctor's vendors that have no price for the month. */
    @JsonProperty("unpricedVendors")
    private List<String> unpricedVendors;
}
