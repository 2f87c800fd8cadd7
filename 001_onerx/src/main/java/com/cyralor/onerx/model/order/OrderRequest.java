/*
 * Stored rows are read back through these JsonProperty names, so renaming one leaves the values of
 * older rows unmapped. ignoreUnknown lets rows that hold properties later removed still load. Null
 * fields are omitted on write, which keeps the stored JSON to what was actually set.
 */
package com.cyralor.onerx.model.order;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * An order a pharmacy sends for a prescription. It is stored as JSON on the order row and read
 * back from there, so every field here is part of that stored form.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderRequest {

    /** The pharmacy's order id; with the vendor id it identifies the order. */
    @JsonProperty("pharmacyOrderId")
    private String pharmacyOrderId;

    @JsonProperty("pharmacyId")
    private String pharmacyId;

    @JsonProperty("shipmentCode")
    private String shipmentCode;

    /** Set by 1Rx to the time the order is received. */
    @JsonProperty("orderTimeMillis")
    private Long orderTimeMillis;

    /** POST_ORDER, PRE_ORDER, POST_ORDER_VC, PRE_ORDER_VC, ... */
    @JsonProperty("type")
    private String type;

    /** E.g. DIAGNOSTIC, which needs procedures instead of medicines. */
    @JsonProperty("subType")
    private String subType;

    /**
     * The ordering customer, held in the same Patient type as the patients list.
     */
    @JsonProperty("customer")
    private Patient customer;

    /** Only one patient per order is accepted. */
    @JsonProperty("patients")
    private List<Patient> patients;

    /**
     * Ordered lines. The same OrderedMedicine type is the base of ApprovedOrderedMedicine and is
     * reused for the webhook's medicines list.
     */
    @JsonProperty("medicines")
    private List<OrderedMedicine> medicines;

    /** Links to the customer's prescription files and reports. */
    @JsonProperty("documentLinks")
    private List<String> documentLinks;

    @JsonProperty("preferredConsultationTime")
    private PreferredConsultationTime preferredConsultationTime;

    /**
     * A link supplied in the order, kept apart from the consultationUrl that 1Rx returns in
     * OrderResponseEntity.
     */
    @JsonProperty("videoConsultationUrl")
    private String videoConsultationUrl;

    /** Where the approved prescription file is uploaded. */
    @JsonProperty("rxUploadUrl")
    private String rxUploadUrl;

    /** "pdf" uploads a PDF; anything else uploads HTML. */
    @JsonProperty("uploadFileType")
    private String uploadFileType;

    /** Extra form fields sent along with the uploaded prescription file. */
    @JsonProperty("fileInfoAttributes")
    private Map<String, Object> fileInfoAttributes;

    /**
     * Same property name as rxAbsolutePath in OrderWebhookResponseEntity.
     */
    @JsonProperty("rxAbsolutePath")
    private String rxAbsolutePath;

    /** Returned unchanged in the order webhook. */
    @JsonProperty("customAttributes")
    private Map<String, Object> customAttributes;

    /** Shown on the prescription. */
    @JsonProperty("deliveryDate")
    private String deliveryDate;

    /**
     * Boxed, so an order that omits it holds null rather than false, and the null is left out of
     * the stored JSON.
     */
    @JsonProperty("member")
    private Boolean member;

    /**
     * A display form of the customer name, separate from the customer object.
     */
    @JsonProperty("customerDisplayName")
    private String customerDisplayName;
}
