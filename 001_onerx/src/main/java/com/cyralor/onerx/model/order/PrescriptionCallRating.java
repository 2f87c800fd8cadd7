/*
 * Binds an audit rating of one prescription's calls to and from JSON. The top level has fixed
 * fields. ComplianceResult keeps its fixed complianceScore apart and collects every other key into
 * an ordered map through Jackson's any-setter, then writes those entries back as sibling keys
 * through the any-getter, so checklist groups need no Java type of their own. ComplianceScore
 * holds the counts of that checklist.
 */
package com.cyralor.onerx.model.order;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An auditor's rating of the calls of one prescription, with the combined call transcript and the
 * compliance result of the decision call.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrescriptionCallRating {

    @JsonProperty("prescriptionId")
    private String prescriptionId;

    @JsonProperty("orderApplicable")
    private Boolean orderApplicable;

    /** True when the order cannot be audited; orderInvalidType then says why. */
    @JsonProperty("invalidForAudit")
    private Boolean invalidForAudit;

    @JsonProperty("orderInvalidType")
    private String orderInvalidType;

    @JsonProperty("callQuality")
    private String callQuality;

    @JsonProperty("decisionAndAction")
    private String decisionAndAction;

    @JsonProperty("facialSnapshotAudit")
    private String facialSnapshotAudit;

    /** When omitted from an update, the stored value is kept. */
    @JsonProperty("matchPercentage")
    private BigDecimal matchPercentage;

    /** When omitted from an update, the stored value is kept. */
    @JsonProperty("evidenceReason")
    private String evidenceReason;

    /** Points per rated parameter, keyed by parameter name. */
    @JsonProperty("parameters")
    private Map<String, BigDecimal> parameters;

    /**
     * BigDecimal holds decimal points exactly, so a value such as 0.1 is not rounded the way a
     * double would round it.
     */
    @JsonProperty("totalPoints")
    private BigDecimal totalPoints;

    @JsonProperty("remarks")
    private String remarks;

    @JsonProperty("improvement")
    private String improvement;

    /** The transcript of the decision conversation, else all calls' transcripts combined. */
    @JsonProperty("transcript")
    private String transcript;

    @JsonProperty("compliance")
    private ComplianceResult compliance;

    /**
     * A call's compliance checklist: groups of items, each {"done": .., "na": ..}, plus the
     * overall score. The groups are kept as they come, so writing the result back stores them
     * unchanged.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ComplianceResult {

        @JsonProperty("complianceScore")
        private ComplianceScore complianceScore;

        private final Map<String, Object> groups = new LinkedHashMap<>();

        /** The checklist groups by name, in the order they were read. */
        @JsonAnyGetter
        public Map<String, Object> getGroups() {
            // Returns the live map, so changes made through it show in what is written.
            return groups;
        }

        /**
         * Jackson calls this for every key that matches no declared property. For example,
         * "greeting": {"done": 2, "na": 0} is stored under "greeting" as a map, while
         * complianceScore never arrives here.
         */
        @JsonAnySetter
        public void putGroup(final String name, final Object group) {
            groups.put(name, group);
        }
    }

    /** How many applicable checklist items were done, and that as a percentage. */
    @Data
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ComplianceScore {

        @JsonProperty("totalDone")
        private Integer totalDone;

        @JsonProperty("totalApplicable")
        private Integer totalApplicable;

        @JsonProperty("percentage")
        private Double percentage;
    }
}
