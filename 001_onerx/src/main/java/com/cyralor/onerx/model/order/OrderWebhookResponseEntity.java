/*
 * Built through its Lombok builder and serialized with null fields omitted, it carries the whole
 * outcome of an order: identifiers, status and cancellation detail, timestamps, the doctor and
 * patient, and the ordered lines split into approved and rejected lists. It also holds clinical
 * notes and links to the prescription file. Medicines use the order's own types, while all three
 * procedure lists use the prescription's Procedure type. Unknown properties are ignored on read.
 */
package com.cyralor.onerx.model.order;

import com.cyralor.onerx.model.prescription.PrescriptionPatient;
import com.cyralor.onerx.model.prescription.procedure.Procedure;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An order with its prescription's outcome: the order webhook payload, also returned by the order
 * details call.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderWebhookResponseEntity {

    @JsonProperty("pharmacyOrderId")
    private String pharmacyOrderId;

    @JsonProperty("shipmentCode")
    private String shipmentCode;

    /** The prescription id. */
    @JsonProperty("myrxReferenceId")
    private String myrxReferenceId;

    /** Upper case; a canceled prescription is sent as CANCELLED. */
    @JsonProperty("status")
    private String status;

    /**
     * Free-text reason, paired with orderCancelCode for cancellations.
     */
    @JsonProperty("orderCancelReason")
    private String orderCancelReason;

    @JsonProperty("orderCancelCode")
    private String orderCancelCode;

    @JsonProperty("orderTimeMillis")
    private Long orderTimeMillis;

    @JsonProperty("createTimeMillis")
    private Long createTimeMillis;

    @JsonProperty("updateTimeMillis")
    private Long updateTimeMillis;

    @JsonProperty("approveTimeMillis")
    private Long approveTimeMillis;

    @JsonProperty("doctor")
    private AssignedDoctor doctor;

    /**
     * A single Patient of the order's type, kept next to the patients list, whose entries are
     * PrescriptionPatient.
     */
    @JsonProperty("patient")
    private Patient patient;

    /** Every patient on the prescription. */
    @JsonProperty("patients")
    private List<PrescriptionPatient> patients;

    /** The medicines as ordered. */
    @JsonProperty("medicines")
    private List<OrderedMedicine> medicines;

    /**
     * Each entry also names the attributes the doctor changed from the ordered line.
     */
    @JsonProperty("approvedMedicines")
    private List<ApprovedOrderedMedicine> approvedMedicines;

    @JsonProperty("rejectedMedicines")
    private List<RejectedOrderedMedicine> rejectedMedicines;

    /**
     * The three procedure lists mirror the medicine lists, for orders that carry procedures
     * instead of medicines.
     */
    @JsonProperty("orderedProcedures")
    private List<Procedure> orderedProcedures;

    @JsonProperty("approvedProcedures")
    private List<Procedure> approvedProcedures;

    @JsonProperty("rejectedProcedures")
    private List<Procedure> rejectedProcedures;

    /**
     * These are Sets, so a repeated advice, symptom or diagnosis appears only once.
     */
    @JsonProperty("advises")
    private Set<String> advises;

    @JsonProperty("symptoms")
    private Set<String> symptoms;

    @JsonProperty("diagnosis")
    private Set<String> diagnosis;

    /** The order's document links followed by the patient's diagnosis report links. */
    @JsonProperty("documentLinks")
    private List<String> documentLinks;

    /**
     * Distinct from rxDownloadUrl, which is set only for approved prescriptions.
     */
    @JsonProperty("doctorPrescriptionUrl")
    private String doctorPrescriptionUrl;

    /** Set only for approved prescriptions. */
    @JsonProperty("rxDownloadUrl")
    private String rxDownloadUrl;

    @JsonProperty("rxAbsolutePath")
    private String rxAbsolutePath;

    /**
     * Boxed page count, absent from the JSON when unset.
     */
    @JsonProperty("prescriptionPages")
    private Integer prescriptionPages;

    /**
     * Boxed, so an unset value stays null instead of false and is omitted from the JSON.
     */
    @JsonProperty("fileUploaded")
    private Boolean fileUploaded;

    /** The order's custom attributes, returned unchanged. */
    @JsonProperty("customAttributes")
    private Map<String, Object> customAttributes;
}
