/*
 * Built through its Lombok builder and used as the doctor field of both OrderStatusResponseEntity
 * and OrderWebhookResponseEntity. Null fields are omitted on output, so a doctor without a
 * registration number, hprId or picture simply lacks those properties. Unknown properties are
 * ignored when it is read. Every field is a free string with no checks here.
 */
package com.cyralor.onerx.model.order;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The doctor handling an order, as shown to the vendor in the order and status webhooks.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AssignedDoctor {

    /**
     * The display name as one string; first and last names are not split here.
     */
    @JsonProperty("name")
    private String name;

    @JsonProperty("email")
    private String email;

    /** The number the patient was last called from for the prescription, not the doctor's own. */
    @JsonProperty("phone")
    private String phone;

    @JsonProperty("registrationNumber")
    private String registrationNumber;

    @JsonProperty("hprId")
    private String hprId;

    @JsonProperty("education")
    private String education;

    @JsonProperty("address")
    private String address;

    /** URL of the doctor's profile picture. */
    @JsonProperty("profilePicture")
    private String profilePicture;
}
