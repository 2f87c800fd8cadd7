/*
 * Carries one medicine's dosage recommendation and product details as a mutable record that
 * Jackson can read from and write to JSON, with each key fixed by @JsonProperty on its field.
 * Lombok generates the accessors, equals, hashCode, toString, a builder and both constructors, so
 * callers can either build instances or let Jackson fill them through the no-argument constructor
 * and setters.
 */
package com.cyralor.onerx.service.pojo.dosage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@Data
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor
@AllArgsConstructor
public class DosageRecommendation {
    // Basic Information
    @JsonProperty("id")
    private Integer id = null;
    /**
     * Every field stays null unless set, whether the object comes from the builder, the
     * constructors or JSON with the key absent.
     */
    @JsonProperty("medicineName")
    private String medicineName;
    @JsonProperty("productForm")
    private String productForm;
    @JsonProperty("composition")
    private String composition;
    @JsonProperty("symptoms")
    private String symptoms;
    @JsonProperty("quantity")
    private String quantity;

    @JsonProperty("dosage")
    private String dosage;
    @JsonProperty("frequency")
    private String frequency;
    @JsonProperty("doseSchedule")
    private String doseSchedule;
    @JsonProperty("preference")
    private String preference;
    @JsonProperty("duration")
    private String duration;

    // Age-based dosages
    @JsonProperty("ageGroupDosages")
    private Map<String, AgeGroupDosage> ageGroupDosages;

    @JsonProperty("ageSpecificDosage")
    private AgeGroupDosage ageSpecificDosage;

    // Metadata
    @JsonProperty("warnings")
    private List<String> warnings;
    @JsonProperty("confidenceScore")
    private Double confidenceScore;
    /**
     * Boxed Boolean flags can be null as well as true or false, so callers must check for null
     * before unboxing.
     */
    @JsonProperty("foundInDatabase")
    private Boolean foundInDatabase;
    @JsonProperty("needsVerification")
    private Boolean needsVerification;
    @JsonProperty("extractionMethod")
    private String extractionMethod;

    @JsonProperty("productId")
    private String productId;
    @JsonProperty("marketer")
    private String marketer;
    @JsonProperty("medicineType")
    private String medicineType;

    @JsonProperty("introduction")
    private String introduction;
    @JsonProperty("description")
    private String description;
    @JsonProperty("howToUse")
    private String howToUse;
    @JsonProperty("safetyAdvise")
    private String safetyAdvise;

    // Additional fields
    @JsonProperty("ifMiss")
    private String ifMiss;
    @JsonProperty("packagingDetail")
    private String packagingDetail;
    /**
     * The JSON key "_package" is mapped to packageName here, since the field name differs from the
     * key.
     */
    @JsonProperty("_package")
    private String packageName;
    @JsonProperty("qty")
    private String qty;
    /**
     * A Double rather than a double lets a missing price stay null instead of becoming 0.0.
     */
    @JsonProperty("mrp")
    private Double mrp;
    @JsonProperty("prescriptionReq")
    private String prescriptionReq;
    @JsonProperty("factBox")
    private String factBox;
    @JsonProperty("primaryUse")
    private String primaryUse;
    @JsonProperty("storage")
    private String storage;
    @JsonProperty("useOf")
    private String useOf;
    @JsonProperty("benefits")
    private String benefits;
    @JsonProperty("howItWorks")
    private String howItWorks;
    @JsonProperty("sideEffects")
    private String sideEffects;
    /**
     * The structured interactions object and the plain-text interaction string below are separate
     * fields under different keys.
     */
    @JsonProperty("interactions")
    private DosageInteractions interactions;
    @JsonProperty("interaction")
    private String interaction;
    @JsonProperty("manufacturerAddress")
    private String manufacturerAddress;
    @JsonProperty("countryOfOrigin")
    private String countryOfOrigin;
    /**
     * The annotation pins the JSON key to "qA", whatever name the generated accessors would
     * suggest.
     */
    @JsonProperty("qA")
    private String qA;
    @JsonProperty("manufacturerDetails")
    private String manufacturerDetails;
    @JsonProperty("marketerDetails")
    private String marketerDetails;
    @JsonProperty("expiration")
    private String expiration;
    @JsonProperty("reference")
    private String reference;
}
