/*
 * Carries one medicine line of an order between JSON and Java. Each field binds to the key of the
 * same name, keys the class does not know are skipped when reading, and null fields are left out
 * when writing, so a partly filled line goes back out without empty keys. Lombok's @Data adds
 * accessors and field-by-field equals, hashCode and toString, and RejectedOrderedMedicine extends
 * these with its own fields.
 */
package com.cyralor.onerx.model.order;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One medicine line of an order, as the pharmacy sent it. The prescription's medicines are matched
 * back to these lines by uuid, or by name when the uuid is blank.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderedMedicine {

    /** The pharmacy's own id of the line (SKU); echoed back in the order webhook. */
    @JsonProperty("id")
    private String id;

    /** Assigned by 1Rx when the order is received. */
    @JsonProperty("uuid")
    private String uuid;

    @JsonProperty("name")
    private String name;

    @JsonProperty("composition")
    private String composition;

    @JsonProperty("type")
    private String type;

    @JsonProperty("category")
    private String category;

    @JsonProperty("url")
    private String url;

    @JsonProperty("dosage")
    private String dosage;

    @JsonProperty("frequency")
    private String frequency;

    @JsonProperty("preference")
    private String preference;

    /**
     * Boxed, so a missing day count stays null instead of reading as 0.
     */
    @JsonProperty("days")
    private Integer days;

    @JsonProperty("quantity")
    private Integer quantity;

    /** Chronic medicines are given at least 30 days. */
    @JsonProperty("chronic")
    private Boolean chronic;

    /** Why the pharmacy could not supply this medicine, shown on the prescription. */
    @JsonProperty("pharmacyRejectionReason")
    private String pharmacyRejectionReason;
}
