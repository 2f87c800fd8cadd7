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
 * A medicine the doctor approved, as sent in the order webhook: the prescribed values (copied by
 * property name from the prescription medicine) under the ordered line's id.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApprovedOrderedMedicine extends OrderedMedicine {

    /** Names of the attributes (days, quantity, dosage, ...) the doctor changed from the order. */
    @JsonProperty("changedAttributes")
    private List<String> changedAttributes;
}
