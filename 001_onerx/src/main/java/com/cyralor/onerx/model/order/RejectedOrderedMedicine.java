/*
 * Adds the rejection details to an ordered medicine line by inheritance, so it binds every
 * OrderedMedicine key as well as its own two. With callSuper set, equals, hashCode and toString
 * cover the inherited fields too, so two rejections with the same reason but different medicines
 * are not equal.
 */
package com.cyralor.onerx.model.order;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.List;

/**
 * An ordered medicine the doctor rejected, as sent in the order webhook, with the reason.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RejectedOrderedMedicine extends OrderedMedicine {

    /** The medicine's own rejection reason, else the prescription's. */
    @JsonProperty("rejectionReason")
    private String rejectionReason;

    @JsonProperty("changedAttributes")
    private List<String> changedAttributes;
}
