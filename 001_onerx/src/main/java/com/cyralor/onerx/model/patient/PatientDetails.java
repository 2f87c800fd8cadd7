/*
 * Represents a patient for JSON output and input, with two derived getters on top of the stored
 * fields. Jackson treats public getters as properties, so getFullName and getAgeMonthFromDob are
 * also written as fullName and ageMonthFromDob, and ageMonthFromDob is left out when null. When
 * read back, these keys are skipped as unknown because they have no setters.
 */
package com.cyralor.onerx.model.patient;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * A patient as shown on prescriptions, in search results and in webhooks.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PatientDetails {

    @JsonProperty("id")
    private String id;

    @JsonProperty("vendorId")
    private String vendorId;

    /** The patient's own id at the vendor. */
    @JsonProperty("externalPatientId")
    private String externalPatientId;

    /** The family group the patient belongs to, if any. */
    @JsonProperty("groupId")
    private String groupId;

    /** Relation to the family's main member. */
    @JsonProperty("relation")
    private String relation;

    @JsonProperty("firstName")
    private String firstName;

    @JsonProperty("middleName")
    private String middleName;

    @JsonProperty("lastName")
    private String lastName;

    @JsonProperty("gender")
    private String gender;

    /** Date of birth in epoch milliseconds. */
    @JsonProperty("dob")
    private Long dob;

    /** The date of birth as "dd-MMM-yyyy". */
    @JsonProperty("dobInText")
    private String dobInText;

    @JsonProperty("ageYear")
    private Integer ageYear;

    /**
     * Holds whatever value was set and is not kept in step with dob, unlike getAgeMonthFromDob,
     * which recomputes from dob on each call.
     */
    @JsonProperty("ageMonth")
    private Integer ageMonth;

    @JsonProperty("phone")
    private String phone;

    @JsonProperty("alternatePhone")
    private String alternatePhone;

    @JsonProperty("email")
    private String email;

    @JsonProperty("address")
    private String address;

    @JsonProperty("createTimeMillis")
    private Long createTimeMillis;

    /** The create time as "dd-MMM-yyyy HH:mm". */
    @JsonProperty("createTimeMillisInText")
    private String createTimeMillisInText;

    /** First, middle and last name joined by single spaces, leaving out blank parts. */
    public String getFullName() {
        // Blank parts (null, empty or only spaces) are dropped and the rest trimmed before
        // joining. For example, " Sam ", "  " and "Lee" give "Sam Lee", and three blank parts give
        // an empty string, never null.
        return Stream.of(firstName, middleName, lastName).filter(StringUtils::isNotBlank).map(String::trim)
                .collect(Collectors.joining(" "));
    }

    /**
     * The months part (0-11) of the age counted from the date of birth, or null without one. A
     * patient born 2 years and 3 months ago gives 3.
     */
    public Integer getAgeMonthFromDob() {
        // The epoch value is wrapped in a Date for DateTimeUtility; a null dob returns before
        // that, so no Date is ever built from null.
        return dob == null ? null : DateTimeUtility.getMonthsBetweenDates(new Date(dob));
    }
}
