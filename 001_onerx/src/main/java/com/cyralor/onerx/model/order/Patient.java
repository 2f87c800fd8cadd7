/*
 * Binds a person of an order to and from JSON, leaving null fields out on write and skipping
 * unknown keys on read. The Lombok builder and the all-arguments constructor serve code that
 * assembles a Patient, while the no-arguments constructor and setters serve Jackson. The
 * all-arguments constructor takes the fields in declaration order, so reordering them changes its
 * parameters.
 */
package com.cyralor.onerx.model.order;

import com.cyralor.onerx.model.prescription.procedure.Procedure;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * A person on an order: the ordering customer, one of the order's patients, or the patient sent
 * back in the order webhook.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Patient {

    /** 1Rx patient id, filled in once the patient is matched or created. */
    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    /** Age in years; null when not given. */
    @JsonProperty("age")
    private Integer age;

    @JsonProperty("gender")
    private String gender;

    @JsonProperty("phone")
    private String phone;

    @JsonProperty("alternatePhone")
    private String alternatePhone;

    @JsonProperty("email")
    private String email;

    @JsonProperty("address")
    private String address;

    /** Complaints that become the draft prescription's symptoms. */
    @JsonProperty("complains")
    private List<String> complains;

    /**
     * Null, not an empty list, when the key is absent, and then left out again on write.
     */
    @JsonProperty("diagnoses")
    private List<String> diagnoses;

    /** Procedures ordered for this patient (diagnostic orders). */
    @JsonProperty("procedures")
    private List<Procedure> procedures;
}
