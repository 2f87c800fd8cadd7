/*
 * Maps the audit rating of a prescription's consultation call: whether it applies or is invalid,
 * call quality, decision, snapshot match, evidence, points for each parameter, the total, and
 * audit notes. The nested converter turns the parameter map into one JSON text column and back
 * with a shared ObjectMapper.
 */
package com.cyralor.onerx.service.entity.order;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.AttributeConverter;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Converter;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The audit rating of the consultation call of a prescription.
 */
@Entity
@Table(name = "prescription_call_rating")
@Data
@NoArgsConstructor
public class PrescriptionCallRatingEntity {

    /**
     * Assigned by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * A plain string id with no mapped relation.
     */
    @Column(name = "prescription_id")
    private String prescriptionId;

    /**
     * These Booleans can be null, which is a third state beside true and false.
     */
    @Column(name = "order_applicable")
    private Boolean orderApplicable;

    @Column(name = "invalid_for_audit")
    private Boolean invalidForAudit;

    @Column(name = "order_invalid_type")
    private String orderInvalidType;

    @Column(name = "call_quality")
    private String callQuality;

    @Column(name = "decision_and_action")
    private String decisionAndAction;

    @Column(name = "facial_snapshot_audit")
    private String facialSnapshotAudit;

    /**
     * Precision 5 with scale 2 holds at most 999.99.
     */
    @Column(name = "match_percentage", precision = 5, scale = 2)
    private BigDecimal matchPercentage;

    @Column(name = "evidence_reason", length = 1000)
    private String evidenceReason;

    /** Points per rating parameter, stored as a JSON object. */
    @Convert(converter = ParametersConverter.class)
    @Column(name = "parameters", columnDefinition = "text")
    private Map<String, BigDecimal> parameters;

    /**
     * Precision 10 with scale 2 holds values up to 99,999,999.99.
     */
    @Column(name = "total_points", precision = 10, scale = 2)
    private BigDecimal totalPoints;

    @Column(name = "remarks", length = 2000)
    private String remarks;

    @Column(name = "improvement", length = 2000)
    private String improvement;

    /**
     * A plain string naming the auditor, with no relation.
     */
    @Column(name = "audited_by")
    private String auditedBy;

    @Column(name = "create_time_millis")
    private Long createTimeMillis;

    /** Stores the parameter points as a JSON object, e.g. {"greeting":2.5}; null stays null. */
    @Converter
    public static class ParametersConverter implements AttributeConverter<Map<String, BigDecimal>, String> {

        /**
         * One shared instance, which Jackson allows because an ObjectMapper is thread-safe once
         * configured; nothing here changes its configuration.
         */
        private static final ObjectMapper MAPPER = new ObjectMapper();

        /**
         * An empty map is written as "{}", not as null.
         */
        @Override
        public String convertToDatabaseColumn(final Map<String, BigDecimal> parameters) {
            try {
                // A null map skips Jackson and becomes a null column.
                return parameters == null ? null : MAPPER.writeValueAsString(parameters);
            } catch (JsonProcessingException e) {
                // A serialization error is thrown again as an unchecked exception, which stops
                // that database write.
                throw new IllegalArgumentException("Rating parameters cannot be written as JSON", e);
            }
        }

        /**
         * Reads the stored text back into a LinkedHashMap, so the parameter order in the JSON is
         * kept.
         */
        @Override
        public Map<String, BigDecimal> convertToEntityAttribute(final String json) {
            try {
                // A null or blank column reads back as null. Otherwise the TypeReference makes
                // each value a BigDecimal, so 2.5 stays an exact decimal and is never a double.
                return json == null || json.trim().isEmpty() ? null
                        : MAPPER.readValue(json, new TypeReference<LinkedHashMap<String, BigDecimal>>() { });
            } catch (JsonProcessingException e) {
                // Text that is not a JSON object, such as "[1,2]", fails with this unchecked
                // exception.
                throw new IllegalArgumentException("Stored rating parameters are not a JSON object", e);
            }
        }
    }
}
