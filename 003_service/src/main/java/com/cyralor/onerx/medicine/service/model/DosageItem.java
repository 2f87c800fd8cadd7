/*
 * Represents one dosage result as a mutable bean that Gson maps to and from JSON, with each
 * field's JSON key fixed by @SerializedName, so Java field names can change without altering the
 * wire format. Every field starts as null. Each field has a getter, a setter and a fluent method
 * named after the field that assigns the value and returns the same instance, so an item can be
 * built in one chained expression. equals, hashCode and toString each walk the full field set, so
 * two items match only when every field matches. No method checks, converts or derives a value.
 * Keeping related fields such as duration and durationDays in step is left to whoever fills the
 * item.
 */
package com.cyralor.onerx.medicine.service.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A single dosage record. Core fields are always present; everything else is
 * only added when the caller opts in via include_metadata /
 * include_details.
 */
@Schema(description = "A single dosage recommendation. Core fields are always present; include_metadata and include_details add the optional fields below.")
public class DosageItem   {

  /**
   * id is a boxed Integer, so an item that never had it set carries null rather than 0. Code that
   * unboxes getId() into an int must check for null first or it throws NullPointerException.
   */
  @SerializedName("id")
  private Integer id = null;

  // --- identity: always present ---
  @SerializedName("medicine_name")
  private String medicineName = null;

  /** DB-resolved product name the query matched (exact or fuzzy). */
  @SerializedName("matched_medicine_name")
  private String matchedMedicineName = null;

  /**
   * product_form is stored exactly as assigned. No set of allowed forms is checked here, and the
   * same holds for every other String field in this class.
   */
  @SerializedName("product_form")
  private String productForm = null;

  // --- clinical core ---
  @SerializedName("composition")
  private String composition = null;

  /**
   * symptoms is free text. This class applies no trimming, case folding or length limit to it or
   * to any other String field, so whatever the caller passes is what Gson writes.
   */
  @SerializedName("symptoms")
  private String symptoms = null;

  /**
   * quantity is held as text and is a different JSON key from the qty field further down. The two
   * are independent, and setting one never touches the other.
   */
  @SerializedName("quantity")
  private String quantity = null;

  @SerializedName("dosage")
  private String dosage = null;

  /**
   * frequency, dosage and dose_schedule are independent strings. This class neither derives one
   * from another nor checks that they agree, so a caller can store a dosage code and a schedule
   * that describe different regimens.
   */
  @SerializedName("frequency")
  private String frequency = null;

  /** Morning-afternoon-night schedule, e.g. "1-0-1". */
  @SerializedName("dose_schedule")
  private String doseSchedule = null;

  /** Meal preference, e.g. "Empty Stomach", "After Meal", "With Meal", "With or without food". */
  @SerializedName("preference")
  private String preference = null;

  /** Optional context for the meal preference, e.g. "Take at a fixed time daily". */
  @SerializedName("preference_note")
  private String preferenceNote = null;

  /** Short treatment duration for treatment courses; for persistent/as-prescribed
      medicines this is a 30/7-day default and the real wording is in {@code duration_note}. */
  @SerializedName("duration")
  private String duration = null;

  /** Optional qualifier for {@code duration}, e.g. self-medication limits. */
  @SerializedName("duration_note")
  private String durationNote = null;

  /** Machine-readable day count of {@code duration} (upper bound of a range). */
  @SerializedName("duration_days")
  private Integer durationDays = null;

  /**
   * Nested object that Gson writes as a JSON object under age_group_dosages. equals, hashCode and
   * toString delegate to that type's own methods, so its definitions decide whether two items
   * compare equal.
   */
  @SerializedName("age_group_dosages")
  private AgeGroupDosages ageGroupDosages = null;

  /**
   * Holds a single AgeDosage, while age_group_dosages holds the grouped form. Both may be set at
   * once, and neither setter clears the other.
   */
  @SerializedName("age_specific_dosage")
  private AgeDosage ageSpecificDosage = null;

  /**
   * warnings stays null until a list is assigned or addWarningsItem creates one, so null and an
   * empty list are different states here. A default Gson instance writes an empty list as [] but
   * omits a null field entirely.
   */
  @SerializedName("warnings")
  private List<String> warnings = null;

  /**
   * Stored as a boxed Float with no range check. equals compares it through Float.equals, so two
   * NaN scores count as equal while 0.0f and -0.0f do not.
   */
  @SerializedName("confidence_score")
  private Float confidenceScore = null;

  /**
   * A Boolean with three states: true, false, and null when never set. Its isFoundInDatabase
   * getter returns the boxed value, so unboxing an unset flag into a boolean throws
   * NullPointerException.
   */
  @SerializedName("found_in_database")
  private Boolean foundInDatabase = null;

  /**
   * No method ties this flag to found_in_database, confidence_score or ai_generated. Each is set
   * on its own, so any rule linking them has to be applied by the code that builds the item.
   */
  @SerializedName("needs_verification")
  private Boolean needsVerification = null;

  @SerializedName("extraction_method")
  private String extractionMethod = null;

  @SerializedName("ai_generated")
  private Boolean aiGenerated = null;

  // --- metadata + detail: serialized only on request ---
  @SerializedName("product_id")
  private String productId = null;

  /**
   * This class has no include switch. The detail fields from here on are ordinary fields, so
   * keeping them out of a response depends on leaving them null (which default Gson output omits)
   * or on how the serializer is configured.
   */
  @SerializedName("marketer")
  private String marketer = null;

  @SerializedName("medicine_type")
  private String medicineType = null;

  @SerializedName("introduction")
  private String introduction = null;

  @SerializedName("description")
  private String description = null;

  @SerializedName("how_to_use")
  private String howToUse = null;

  @SerializedName("safety_advise")
  private String safetyAdvise = null;

  @SerializedName("if_miss")
  private String ifMiss = null;

  @SerializedName("packaging_detail")
  private String packagingDetail = null;

  /**
   * The JSON key is package, a reserved word in Java, so the field cannot carry that name. The
   * getter and setter use Package in their names, while the fluent method keeps the underscore.
   */
  @SerializedName("package")
  private String _package = null;

  @SerializedName("qty")
  private String qty = null;

  /**
   * Boxed Float like confidence_score, so a missing value is null rather than 0.0, and equality
   * follows Float.equals.
   */
  @SerializedName("mrp")
  private Float mrp = null;

  @SerializedName("prescription_req")
  private String prescriptionReq = null;

  @SerializedName("fact_box")
  private String factBox = null;

  @SerializedName("primary_use")
  private String primaryUse = null;

  @SerializedName("storage")
  private String storage = null;

  @SerializedName("use_of")
  private String useOf = null;

  @SerializedName("benefits")
  private String benefits = null;

  @SerializedName("how_it_works")
  private String howItWorks = null;

  @SerializedName("side_effects")
  private String sideEffects = null;

  /**
   * interactions holds a structured Interactions object, while the next field, interaction, holds
   * plain text under a different key. Both are stored, compared and printed separately, and
   * setting one leaves the other as it was.
   */
  @SerializedName("interactions")
  private Interactions interactions = null;

  @SerializedName("interaction")
  private String interaction = null;

  @SerializedName("manufacturer_address")
  private String manufacturerAddress = null;

  @SerializedName("country_of_origin")
  private String countryOfOrigin = null;

  @SerializedName("q_a")
  private String qA = null;

  @SerializedName("manufacturer_details")
  private String manufacturerDetails = null;

  @SerializedName("marketer_details")
  private String marketerDetails = null;

  @SerializedName("expiration")
  private String expiration = null;

  @SerializedName("reference")
  private String reference = null;


   /**
   * Get id
   * @return id
  **/
  @Schema(description = "")
  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  /**
   * Fluent twin of setId: it makes the same assignment but returns this, so calls chain, for
   * example new DosageItem().id(1).medicineName("X").dosage("BD"). Every other field's fluent
   * method follows this pattern.
   */
  public DosageItem id(Integer id) {
    this.id = id;
    return this;
  }

   /**
   * Get medicineName
   * @return medicineName
  **/
  @Schema(required = true, description = "Echoes the requested medicine name verbatim so callers can map each item back to their request.")
  public String getMedicineName() {
    return medicineName;
  }

  /**
   * Accepts null even though the getter's schema marks the field required. That requirement is
   * documented, not enforced, so code assembling items must set it itself if responses are to
   * match the schema.
   */
  public void setMedicineName(String medicineName) {
    this.medicineName = medicineName;
  }

  public DosageItem medicineName(String medicineName) {
    this.medicineName = medicineName;
    return this;
  }

   /**
   * The DB-resolved product name the request was matched to (exact or fuzzy). Null when the medicine was not found.
   * @return matchedMedicineName
  **/
  @Schema(description = "The DB-resolved product name the request was matched to (exact or fuzzy). Null when the medicine was not found.")
  public String getMatchedMedicineName() {
    return matchedMedicineName;
  }

  /**
   * The getter's documented rule (null when the medicine was not found) holds only if the caller
   * passes null here. This class does not tie the value to found_in_database.
   */
  public void setMatchedMedicineName(String matchedMedicineName) {
    this.matchedMedicineName = matchedMedicineName;
  }

  public DosageItem matchedMedicineName(String matchedMedicineName) {
    this.matchedMedicineName = matchedMedicineName;
    return this;
  }

   /**
   * Get productForm
   * @return productForm
  **/
  @Schema(description = "")
  public String getProductForm() {
    return productForm;
  }

  public void setProductForm(String productForm) {
    this.productForm = productForm;
  }

  public DosageItem productForm(String productForm) {
    this.productForm = productForm;
    return this;
  }

   /**
   * Get composition
   * @return composition
  **/
  @Schema(description = "")
  public String getComposition() {
    return composition;
  }

  public void setComposition(String composition) {
    this.composition = composition;
  }

  public DosageItem composition(String composition) {
    this.composition = composition;
    return this;
  }

   /**
   * Get symptoms
   * @return symptoms
  **/
  @Schema(description = "")
  public String getSymptoms() {
    return symptoms;
  }

  public void setSymptoms(String symptoms) {
    this.symptoms = symptoms;
  }

  public DosageItem symptoms(String symptoms) {
    this.symptoms = symptoms;
    return this;
  }

   /**
   * Get quantity
   * @return quantity
  **/
  @Schema(description = "")
  public String getQuantity() {
    return quantity;
  }

  public void setQuantity(String quantity) {
    this.quantity = quantity;
  }

  public DosageItem quantity(String quantity) {
    this.quantity = quantity;
    return this;
  }

   /**
   * Dosage code, e.g. OD, BD, TDS
   * @return dosage
  **/
  @Schema(required = true, description = "Dosage code, e.g. OD, BD, TDS")
  public String getDosage() {
    return dosage;
  }

  public void setDosage(String dosage) {
    this.dosage = dosage;
  }

  public DosageItem dosage(String dosage) {
    this.dosage = dosage;
    return this;
  }

   /**
   * Get frequency
   * @return frequency
  **/
  @Schema(required = true, description = "")
  public String getFrequency() {
    return frequency;
  }

  public void setFrequency(String frequency) {
    this.frequency = frequency;
  }

  public DosageItem frequency(String frequency) {
    this.frequency = frequency;
    return this;
  }

   /**
   * Morning-afternoon-night schedule, e.g. \&quot;1-0-1\&quot;
   * @return doseSchedule
  **/
  @Schema(description = "Morning-afternoon-night schedule, e.g. \"1-0-1\"")
  public String getDoseSchedule() {
    return doseSchedule;
  }

  public void setDoseSchedule(String doseSchedule) {
    this.doseSchedule = doseSchedule;
  }

  /**
   * Stored as given. Nothing checks that the string has the three-part morning-afternoon-night
   * shape described on the getter.
   */
  public DosageItem doseSchedule(String doseSchedule) {
    this.doseSchedule = doseSchedule;
    return this;
  }

   /**
   * Meal preference: 'Empty Stomach', 'Before Meal', 'After Meal', 'With Meal', 'At Bedtime', or 'With or without food'.
   * @return preference
  **/
  @Schema(description = "Meal preference: 'Empty Stomach', 'Before Meal', 'After Meal', 'With Meal', 'At Bedtime', or 'With or without food'.")
  public String getPreference() {
    return preference;
  }

  public void setPreference(String preference) {
    this.preference = preference;
  }

  public DosageItem preference(String preference) {
    this.preference = preference;
    return this;
  }

   /**
   * Optional context for the meal preference, e.g. 'Take at a fixed time daily'.
   * @return preferenceNote
  **/
  @Schema(description = "Optional context for the meal preference, e.g. 'Take at a fixed time daily'.")
  public String getPreferenceNote() {
    return preferenceNote;
  }

  public void setPreferenceNote(String preferenceNote) {
    this.preferenceNote = preferenceNote;
  }

  public DosageItem preferenceNote(String preferenceNote) {
    this.preferenceNote = preferenceNote;
    return this;
  }

   /**
   * Short typical treatment duration, e.g. '5 days', '5-7 days', '4-8 weeks'. Values without a number are served as a default: '30 days' for long-term therapy, '7 days' for as-prescribed/as-needed/short-term/unknown; 'Single dose' is kept.
   * @return duration
  **/
  @Schema(description = "Short typical treatment duration, e.g. '5 days', '5-7 days', '4-8 weeks'. Values without a number are served as a default: '30 days' for long-term therapy, '7 days' for as-prescribed/as-needed/short-term/unknown; 'Single dose' is kept.")
  public String getDuration() {
    return duration;
  }

  /**
   * Stores the text unchanged. The defaulting of number-less values described on the getter does
   * not happen in this class, and durationDays is not recomputed, so callers must update both
   * together.
   */
  public void setDuration(String duration) {
    this.duration = duration;
  }

  public DosageItem duration(String duration) {
    this.duration = duration;
    return this;
  }

   /**
   * Optional context for the duration, e.g. self-medication limits, per-indication courses, or the original wording ('Long-term therapy.', 'Take as needed.').
   * @return durationNote
  **/
  @Schema(description = "Optional context for the duration, e.g. self-medication limits, per-indication courses, or the original wording ('Long-term therapy.', 'Take as needed.').")
  public String getDurationNote() {
    return durationNote;
  }

  public void setDurationNote(String durationNote) {
    this.durationNote = durationNote;
  }

  public DosageItem durationNote(String durationNote) {
    this.durationNote = durationNote;
    return this;
  }

   /**
   * The duration as whole days: a range counts its upper bound ('5-7 days' = 7), a week is 7 days, a month 30, 'Single dose' = 1.
   * @return durationDays
  **/
  @Schema(description = "The duration as whole days: a range counts its upper bound ('5-7 days' = 7), a week is 7 days, a month 30, 'Single dose' = 1.")
  public Integer getDurationDays() {
    return durationDays;
  }

  /**
   * Takes any Integer, including null, zero or negative values. For '4-8 weeks', the documented
   * rule gives 8 × 7 = 56, and the caller must compute that figure and pass it here.
   */
  public void setDurationDays(Integer durationDays) {
    this.durationDays = durationDays;
  }

  public DosageItem durationDays(Integer durationDays) {
    this.durationDays = durationDays;
    return this;
  }

   /**
   * Get ageGroupDosages
   * @return ageGroupDosages
  **/
  @Schema(description = "")
  public AgeGroupDosages getAgeGroupDosages() {
    return ageGroupDosages;
  }

  public void setAgeGroupDosages(AgeGroupDosages ageGroupDosages) {
    this.ageGroupDosages = ageGroupDosages;
  }

  public DosageItem ageGroupDosages(AgeGroupDosages ageGroupDosages) {
    this.ageGroupDosages = ageGroupDosages;
    return this;
  }

   /**
   * Get ageSpecificDosage
   * @return ageSpecificDosage
  **/
  @Schema(description = "")
  public AgeDosage getAgeSpecificDosage() {
    return ageSpecificDosage;
  }

  public void setAgeSpecificDosage(AgeDosage ageSpecificDosage) {
    this.ageSpecificDosage = ageSpecificDosage;
  }

  public DosageItem ageSpecificDosage(AgeDosage ageSpecificDosage) {
    this.ageSpecificDosage = ageSpecificDosage;
    return this;
  }

   /**
   * Get warnings
   * @return warnings
  **/
  @Schema(description = "")
  public List<String> getWarnings() {
    // Returns the live list, not a copy. Adding or removing through the returned reference changes
    // this item, including its equals and hashCode results.
    return warnings;
  }

  public void setWarnings(List<String> warnings) {
    // Keeps the caller's list reference as is, so later changes the caller makes to that list also
    // show up in this item.
    this.warnings = warnings;
  }

  public DosageItem warnings(List<String> warnings) {
    this.warnings = warnings;
    return this;
  }

  /**
   * Appends one warning, creating an ArrayList on first use so callers need not initialize the
   * field. Duplicates and null entries are appended as given, with no filtering.
   */
  public DosageItem addWarningsItem(String warningsItem) {
    // Creation happens only when the field is null. If a list set earlier through setWarnings or
    // warnings does not support add, such as one from List.of, the add below throws
    // UnsupportedOperationException.
    if (this.warnings == null) {
      this.warnings = new ArrayList<String>();
    }
    this.warnings.add(warningsItem);
    return this;
  }

   /**
   * Get confidenceScore
   * @return confidenceScore
  **/
  @Schema(description = "")
  public Float getConfidenceScore() {
    return confidenceScore;
  }

  public void setConfidenceScore(Float confidenceScore) {
    this.confidenceScore = confidenceScore;
  }

  public DosageItem confidenceScore(Float confidenceScore) {
    this.confidenceScore = confidenceScore;
    return this;
  }

   /**
   * Get foundInDatabase
   * @return foundInDatabase
  **/
  @Schema(description = "")
  public Boolean isFoundInDatabase() {
    // The JavaBeans is prefix is defined for primitive boolean, so bean-introspection tools may
    // not treat this Boolean getter as a property. Gson reads fields directly and is not affected.
    return foundInDatabase;
  }

  public void setFoundInDatabase(Boolean foundInDatabase) {
    this.foundInDatabase = foundInDatabase;
  }

  public DosageItem foundInDatabase(Boolean foundInDatabase) {
    this.foundInDatabase = foundInDatabase;
    return this;
  }

   /**
   * Get needsVerification
   * @return needsVerification
  **/
  @Schema(description = "")
  public Boolean isNeedsVerification() {
    return needsVerification;
  }

  public void setNeedsVerification(Boolean needsVerification) {
    this.needsVerification = needsVerification;
  }

  public DosageItem needsVerification(Boolean needsVerification) {
    this.needsVerification = needsVerification;
    return this;
  }

   /**
   * Get extractionMethod
   * @return extractionMethod
  **/
  @Schema(description = "")
  public String getExtractionMethod() {
    return extractionMethod;
  }

  public void setExtractionMethod(String extractionMethod) {
    this.extractionMethod = extractionMethod;
  }

  public DosageItem extractionMethod(String extractionMethod) {
    this.extractionMethod = extractionMethod;
    return this;
  }

   /**
   * Get aiGenerated
   * @return aiGenerated
  **/
  @Schema(description = "")
  public Boolean isAiGenerated() {
    return aiGenerated;
  }

  public void setAiGenerated(Boolean aiGenerated) {
    this.aiGenerated = aiGenerated;
  }

  public DosageItem aiGenerated(Boolean aiGenerated) {
    this.aiGenerated = aiGenerated;
    return this;
  }

   /**
   * Get productId
   * @return productId
  **/
  @Schema(description = "")
  public String getProductId() {
    return productId;
  }

  /**
   * productId is a String rather than a number, so identifiers with leading zeros or letters pass
   * through unchanged.
   */
  public void setProductId(String productId) {
    this.productId = productId;
  }

  public DosageItem productId(String productId) {
    this.productId = productId;
    return this;
  }

   /**
   * Get marketer
   * @return marketer
  **/
  @Schema(description = "")
  public String getMarketer() {
    return marketer;
  }

  public void setMarketer(String marketer) {
    this.marketer = marketer;
  }

  public DosageItem marketer(String marketer) {
    this.marketer = marketer;
    return this;
  }

   /**
   * Get medicineType
   * @return medicineType
  **/
  @Schema(description = "")
  public String getMedicineType() {
    return medicineType;
  }

  public void setMedicineType(String medicineType) {
    this.medicineType = medicineType;
  }

  public DosageItem medicineType(String medicineType) {
    this.medicineType = medicineType;
    return this;
  }

   /**
   * Get introduction
   * @return introduction
  **/
  @Schema(description = "")
  public String getIntroduction() {
    return introduction;
  }

  public void setIntroduction(String introduction) {
    this.introduction = introduction;
  }

  public DosageItem introduction(String introduction) {
    this.introduction = introduction;
    return this;
  }

   /**
   * Get description
   * @return description
  **/
  @Schema(description = "")
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public DosageItem description(String description) {
    this.description = description;
    return this;
  }

   /**
   * Get howToUse
   * @return howToUse
  **/
  @Schema(description = "")
  public String getHowToUse() {
    return howToUse;
  }

  public void setHowToUse(String howToUse) {
    this.howToUse = howToUse;
  }

  public DosageItem howToUse(String howToUse) {
    this.howToUse = howToUse;
    return this;
  }

   /**
   * Get safetyAdvise
   * @return safetyAdvise
  **/
  @Schema(description = "")
  public String getSafetyAdvise() {
    return safetyAdvise;
  }

  public void setSafetyAdvise(String safetyAdvise) {
    this.safetyAdvise = safetyAdvise;
  }

  public DosageItem safetyAdvise(String safetyAdvise) {
    this.safetyAdvise = safetyAdvise;
    return this;
  }

   /**
   * Get ifMiss
   * @return ifMiss
  **/
  @Schema(description = "")
  public String getIfMiss() {
    return ifMiss;
  }

  public void setIfMiss(String ifMiss) {
    this.ifMiss = ifMiss;
  }

  public DosageItem ifMiss(String ifMiss) {
    this.ifMiss = ifMiss;
    return this;
  }

   /**
   * Get packagingDetail
   * @return packagingDetail
  **/
  @Schema(description = "")
  public String getPackagingDetail() {
    return packagingDetail;
  }

  public void setPackagingDetail(String packagingDetail) {
    this.packagingDetail = packagingDetail;
  }

  public DosageItem packagingDetail(String packagingDetail) {
    this.packagingDetail = packagingDetail;
    return this;
  }

   /**
   * Get _package
   * @return _package
  **/
  @Schema(description = "")
  public String getPackage() {
    return _package;
  }

  public void setPackage(String _package) {
    this._package = _package;
  }

  /**
   * package cannot be a method name either, so chained calls use ._package(...). Like the other
   * fluent methods, it returns this.
   */
  public DosageItem _package(String _package) {
    this._package = _package;
    return this;
  }

   /**
   * Get qty
   * @return qty
  **/
  @Schema(description = "")
  public String getQty() {
    return qty;
  }

  public void setQty(String qty) {
    this.qty = qty;
  }

  public DosageItem qty(String qty) {
    this.qty = qty;
    return this;
  }

   /**
   * Get mrp
   * @return mrp
  **/
  @Schema(description = "")
  public Float getMrp() {
    return mrp;
  }

  public void setMrp(Float mrp) {
    this.mrp = mrp;
  }

  public DosageItem mrp(Float mrp) {
    this.mrp = mrp;
    return this;
  }

   /**
   * Get prescriptionReq
   * @return prescriptionReq
  **/
  @Schema(description = "")
  public String getPrescriptionReq() {
    return prescriptionReq;
  }

  public void setPrescriptionReq(String prescriptionReq) {
    this.prescriptionReq = prescriptionReq;
  }

  public DosageItem prescriptionReq(String prescriptionReq) {
    this.prescriptionReq = prescriptionReq;
    return this;
  }

   /**
   * Get factBox
   * @return factBox
  **/
  @Schema(description = "")
  public String getFactBox() {
    return factBox;
  }

  public void setFactBox(String factBox) {
    this.factBox = factBox;
  }

  public DosageItem factBox(String factBox) {
    this.factBox = factBox;
    return this;
  }

   /**
   * Get primaryUse
   * @return primaryUse
  **/
  @Schema(description = "")
  public String getPrimaryUse() {
    return primaryUse;
  }

  public void setPrimaryUse(String primaryUse) {
    this.primaryUse = primaryUse;
  }

  public DosageItem primaryUse(String primaryUse) {
    this.primaryUse = primaryUse;
    return this;
  }

   /**
   * Get storage
   * @return storage
  **/
  @Schema(description = "")
  public String getStorage() {
    return storage;
  }

  public void setStorage(String storage) {
    this.storage = storage;
  }

  public DosageItem storage(String storage) {
    this.storage = storage;
    return this;
  }

   /**
   * Get useOf
   * @return useOf
  **/
  @Schema(description = "")
  public String getUseOf() {
    return useOf;
  }

  public void setUseOf(String useOf) {
    this.useOf = useOf;
  }

  public DosageItem useOf(String useOf) {
    this.useOf = useOf;
    return this;
  }

   /**
   * Get benefits
   * @return benefits
  **/
  @Schema(description = "")
  public String getBenefits() {
    return benefits;
  }

  public void setBenefits(String benefits) {
    this.benefits = benefits;
  }

  public DosageItem benefits(String benefits) {
    this.benefits = benefits;
    return this;
  }

   /**
   * Get howItWorks
   * @return howItWorks
  **/
  @Schema(description = "")
  public String getHowItWorks() {
    return howItWorks;
  }

  public void setHowItWorks(String howItWorks) {
    this.howItWorks = howItWorks;
  }

  public DosageItem howItWorks(String howItWorks) {
    this.howItWorks = howItWorks;
    return this;
  }

   /**
   * Get sideEffects
   * @return sideEffects
  **/
  @Schema(description = "")
  public String getSideEffects() {
    return sideEffects;
  }

  public void setSideEffects(String sideEffects) {
    this.sideEffects = sideEffects;
  }

  public DosageItem sideEffects(String sideEffects) {
    this.sideEffects = sideEffects;
    return this;
  }

   /**
   * Get interactions
   * @return interactions
  **/
  @Schema(description = "")
  public Interactions getInteractions() {
    return interactions;
  }

  public void setInteractions(Interactions interactions) {
    this.interactions = interactions;
  }

  /**
   * Stores the reference without copying. If the passed Interactions object is mutable, later
   * changes to it alter this item too, including its hashCode.
   */
  public DosageItem interactions(Interactions interactions) {
    this.interactions = interactions;
    return this;
  }

   /**
   * Get interaction
   * @return interaction
  **/
  @Schema(description = "")
  public String getInteraction() {
    return interaction;
  }

  public void setInteraction(String interaction) {
    this.interaction = interaction;
  }

  public DosageItem interaction(String interaction) {
    this.interaction = interaction;
    return this;
  }

   /**
   * Get manufacturerAddress
   * @return manufacturerAddress
  **/
  @Schema(description = "")
  public String getManufacturerAddress() {
    return manufacturerAddress;
  }

  public void setManufacturerAddress(String manufacturerAddress) {
    this.manufacturerAddress = manufacturerAddress;
  }

  public DosageItem manufacturerAddress(String manufacturerAddress) {
    this.manufacturerAddress = manufacturerAddress;
    return this;
  }

   /**
   * Get countryOfOrigin
   * @return countryOfOrigin
  **/
  @Schema(description = "")
  public String getCountryOfOrigin() {
    return countryOfOrigin;
  }

  public void setCountryOfOrigin(String countryOfOrigin) {
    this.countryOfOrigin = countryOfOrigin;
  }

  public DosageItem countryOfOrigin(String countryOfOrigin) {
    this.countryOfOrigin = countryOfOrigin;
    return this;
  }

   /**
   * Get qA
   * @return qA
  **/
  @Schema(description = "")
  public String getQA() {
    return qA;
  }

  public void setQA(String qA) {
    this.qA = qA;
  }

  public DosageItem qA(String qA) {
    this.qA = qA;
    return this;
  }

   /**
   * Get manufacturerDetails
   * @return manufacturerDetails
  **/
  @Schema(description = "")
  public String getManufacturerDetails() {
    return manufacturerDetails;
  }

  public void setManufacturerDetails(String manufacturerDetails) {
    this.manufacturerDetails = manufacturerDetails;
  }

  public DosageItem manufacturerDetails(String manufacturerDetails) {
    this.manufacturerDetails = manufacturerDetails;
    return this;
  }

   /**
   * Get marketerDetails
   * @return marketerDetails
  **/
  @Schema(description = "")
  public String getMarketerDetails() {
    return marketerDetails;
  }

  public void setMarketerDetails(String marketerDetails) {
    this.marketerDetails = marketerDetails;
  }

  public DosageItem marketerDetails(String marketerDetails) {
    this.marketerDetails = marketerDetails;
    return this;
  }

   /**
   * Get expiration
   * @return expiration
  **/
  @Schema(description = "")
  public String getExpiration() {
    // expiration is plain text, and no date parsing happens here, so whatever format the source
    // supplies is passed through and compared as a string.
    return expiration;
  }

  public void setExpiration(String expiration) {
    this.expiration = expiration;
  }

  public DosageItem expiration(String expiration) {
    this.expiration = expiration;
    return this;
  }

   /**
   * Get reference
   * @return reference
  **/
  @Schema(description = "")
  public String getReference() {
    return reference;
  }

  public void setReference(String reference) {
    this.reference = reference;
  }

  public DosageItem reference(String reference) {
    this.reference = reference;
    return this;
  }


  /**
   * Value equality over every field: two separately built items with identical content are equal
   * even when their ids differ only because both are null. Objects.equals treats two nulls as
   * equal.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    // A reference match short-circuits before any field is read, which also covers comparing an
    // item with itself.
    if (this == o) {
      return true;
    }
    // getClass rather than instanceof means an instance of any subclass never equals a plain
    // DosageItem. This keeps equals symmetric when subclasses exist.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DosageItem dosageItem = (DosageItem) o;
    // Fields are compared in declaration order, and && stops at the first mismatch. warnings
    // compares list contents in order, so ["a","b"] and ["b","a"] make two items unequal.
    return Objects.equals(this.id, dosageItem.id) &&
        Objects.equals(this.medicineName, dosageItem.medicineName) &&
        Objects.equals(this.matchedMedicineName, dosageItem.matchedMedicineName) &&
        Objects.equals(this.productForm, dosageItem.productForm) &&
        Objects.equals(this.composition, dosageItem.composition) &&
        Objects.equals(this.symptoms, dosageItem.symptoms) &&
        Objects.equals(this.quantity, dosageItem.quantity) &&
        Objects.equals(this.dosage, dosageItem.dosage) &&
        Objects.equals(this.frequency, dosageItem.frequency) &&
        Objects.equals(this.doseSchedule, dosageItem.doseSchedule) &&
        Objects.equals(this.preference, dosageItem.preference) &&
        Objects.equals(this.preferenceNote, dosageItem.preferenceNote) &&
        Objects.equals(this.duration, dosageItem.duration) &&
        Objects.equals(this.durationNote, dosageItem.durationNote) &&
        Objects.equals(this.durationDays, dosageItem.durationDays) &&
        Objects.equals(this.ageGroupDosages, dosageItem.ageGroupDosages) &&
        Objects.equals(this.ageSpecificDosage, dosageItem.ageSpecificDosage) &&
        Objects.equals(this.warnings, dosageItem.warnings) &&
        Objects.equals(this.confidenceScore, dosageItem.confidenceScore) &&
        Objects.equals(this.foundInDatabase, dosageItem.foundInDatabase) &&
        Objects.equals(this.needsVerification, dosageItem.needsVerification) &&
        Objects.equals(this.extractionMethod, dosageItem.extractionMethod) &&
        Objects.equals(this.aiGenerated, dosageItem.aiGenerated) &&
        Objects.equals(this.productId, dosageItem.productId) &&
        Objects.equals(this.marketer, dosageItem.marketer) &&
        Objects.equals(this.medicineType, dosageItem.medicineType) &&
        Objects.equals(this.introduction, dosageItem.introduction) &&
        Objects.equals(this.description, dosageItem.description) &&
        Objects.equals(this.howToUse, dosageItem.howToUse) &&
        Objects.equals(this.safetyAdvise, dosageItem.safetyAdvise) &&
        Objects.equals(this.ifMiss, dosageItem.ifMiss) &&
        Objects.equals(this.packagingDetail, dosageItem.packagingDetail) &&
        Objects.equals(this._package, dosageItem._package) &&
        Objects.equals(this.qty, dosageItem.qty) &&
        Objects.equals(this.mrp, dosageItem.mrp) &&
        Objects.equals(this.prescriptionReq, dosageItem.prescriptionReq) &&
        Objects.equals(this.factBox, dosageItem.factBox) &&
        Objects.equals(this.primaryUse, dosageItem.primaryUse) &&
        Objects.equals(this.storage, dosageItem.storage) &&
        Objects.equals(this.useOf, dosageItem.useOf) &&
        Objects.equals(this.benefits, dosageItem.benefits) &&
        Objects.equals(this.howItWorks, dosageItem.howItWorks) &&
        Objects.equals(this.sideEffects, dosageItem.sideEffects) &&
        Objects.equals(this.interactions, dosageItem.interactions) &&
        Objects.equals(this.interaction, dosageItem.interaction) &&
        Objects.equals(this.manufacturerAddress, dosageItem.manufacturerAddress) &&
        Objects.equals(this.countryOfOrigin, dosageItem.countryOfOrigin) &&
        Objects.equals(this.qA, dosageItem.qA) &&
        Objects.equals(this.manufacturerDetails, dosageItem.manufacturerDetails) &&
        Objects.equals(this.marketerDetails, dosageItem.marketerDetails) &&
        Objects.equals(this.expiration, dosageItem.expiration) &&
        Objects.equals(this.reference, dosageItem.reference);
  }

  /**
   * Hashes the same fields that equals compares, so equal items always hash alike. Because every
   * field is mutable, changing one after the item is placed in a HashSet or used as a HashMap key
   * leaves it under the old hash, where lookups no longer find it.
   */
  @Override
  public int hashCode() {
    // Objects.hash puts the arguments in an array and combines them as 31 × running hash + element
    // hash, starting from 1, with null counting as 0. Swapping two arguments therefore changes the
    // result.
    return Objects.hash(id, medicineName, matchedMedicineName, productForm, composition, symptoms, quantity, dosage, frequency, doseSchedule, preference, preferenceNote, duration, durationNote, durationDays, ageGroupDosages, ageSpecificDosage, warnings, confidenceScore, foundInDatabase, needsVerification, extractionMethod, aiGenerated, productId, marketer, medicineType, introduction, description, howToUse, safetyAdvise, ifMiss, packagingDetail, _package, qty, mrp, prescriptionReq, factBox, primaryUse, storage, useOf, benefits, howItWorks, sideEffects, interactions, interaction, manufacturerAddress, countryOfOrigin, qA, manufacturerDetails, marketerDetails, expiration, reference);
  }

  /**
   * Builds a multi-line dump with one labelled line per field, printing null for unset ones. It is
   * not the JSON form, and it includes every detail field, so the output can be long.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DosageItem {\n");
    
    // Each value goes through toIndentedString, so any line breaks inside a value are indented
    // under its field label.
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    medicineName: ").append(toIndentedString(medicineName)).append("\n");
    sb.append("    matchedMedicineName: ").append(toIndentedString(matchedMedicineName)).append("\n");
    sb.append("    productForm: ").append(toIndentedString(productForm)).append("\n");
    sb.append("    composition: ").append(toIndentedString(composition)).append("\n");
    sb.append("    symptoms: ").append(toIndentedString(symptoms)).append("\n");
    sb.append("    quantity: ").append(toIndentedString(quantity)).append("\n");
    sb.append("    dosage: ").append(toIndentedString(dosage)).append("\n");
    sb.append("    frequency: ").append(toIndentedString(frequency)).append("\n");
    sb.append("    doseSchedule: ").append(toIndentedString(doseSchedule)).append("\n");
    sb.append("    preference: ").append(toIndentedString(preference)).append("\n");
    sb.append("    preferenceNote: ").append(toIndentedString(preferenceNote)).append("\n");
    sb.append("    duration: ").append(toIndentedString(duration)).append("\n");
    sb.append("    durationNote: ").append(toIndentedString(durationNote)).append("\n");
    sb.append("    durationDays: ").append(toIndentedString(durationDays)).append("\n");
    // Nested objects print through their own toString, and the helper pushes their inner lines one
    // level deeper so the structure stays readable.
    sb.append("    ageGroupDosages: ").append(toIndentedString(ageGroupDosages)).append("\n");
    sb.append("    ageSpecificDosage: ").append(toIndentedString(ageSpecificDosage)).append("\n");
    sb.append("    warnings: ").append(toIndentedString(warnings)).append("\n");
    sb.append("    confidenceScore: ").append(toIndentedString(confidenceScore)).append("\n");
    sb.append("    foundInDatabase: ").append(toIndentedString(foundInDatabase)).append("\n");
    sb.append("    needsVerification: ").append(toIndentedString(needsVerification)).append("\n");
    sb.append("    extractionMethod: ").append(toIndentedString(extractionMethod)).append("\n");
    sb.append("    aiGenerated: ").append(toIndentedString(aiGenerated)).append("\n");
    sb.append("    productId: ").append(toIndentedString(productId)).append("\n");
    sb.append("    marketer: ").append(toIndentedString(marketer)).append("\n");
    sb.append("    medicineType: ").append(toIndentedString(medicineType)).append("\n");
    sb.append("    introduction: ").append(toIndentedString(introduction)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    sb.append("    howToUse: ").append(toIndentedString(howToUse)).append("\n");
    sb.append("    safetyAdvise: ").append(toIndentedString(safetyAdvise)).append("\n");
    sb.append("    ifMiss: ").append(toIndentedString(ifMiss)).append("\n");
    sb.append("    packagingDetail: ").append(toIndentedString(packagingDetail)).append("\n");
    sb.append("    _package: ").append(toIndentedString(_package)).append("\n");
    sb.append("    qty: ").append(toIndentedString(qty)).append("\n");
    sb.append("    mrp: ").append(toIndentedString(mrp)).append("\n");
    sb.append("    prescriptionReq: ").append(toIndentedString(prescriptionReq)).append("\n");
    sb.append("    factBox: ").append(toIndentedString(factBox)).append("\n");
    sb.append("    primaryUse: ").append(toIndentedString(primaryUse)).append("\n");
    sb.append("    storage: ").append(toIndentedString(storage)).append("\n");
    sb.append("    useOf: ").append(toIndentedString(useOf)).append("\n");
    sb.append("    benefits: ").append(toIndentedString(benefits)).append("\n");
    sb.append("    howItWorks: ").append(toIndentedString(howItWorks)).append("\n");
    sb.append("    sideEffects: ").append(toIndentedString(sideEffects)).append("\n");
    sb.append("    interactions: ").append(toIndentedString(interactions)).append("\n");
    sb.append("    interaction: ").append(toIndentedString(interaction)).append("\n");
    sb.append("    manufacturerAddress: ").append(toIndentedString(manufacturerAddress)).append("\n");
    sb.append("    countryOfOrigin: ").append(toIndentedString(countryOfOrigin)).append("\n");
    sb.append("    qA: ").append(toIndentedString(qA)).append("\n");
    sb.append("    manufacturerDetails: ").append(toIndentedString(manufacturerDetails)).append("\n");
    sb.append("    marketerDetails: ").append(toIndentedString(marketerDetails)).append("\n");
    sb.append("    expiration: ").append(toIndentedString(expiration)).append("\n");
    sb.append("    reference: ").append(toIndentedString(reference)).append("\n");
    // The closing brace sits at column zero. When this output is itself nested in another object's
    // toString, that object's helper indents it to line up.
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // null prints as the word null instead of throwing, since calling toString on a null reference
    // would fail.
    if (o == null) {
      return "null";
    }
    // Only \n is replaced, so text containing \r\n keeps its \r. For example, "a\nb" becomes "a\n
    // b". The first line gets no indent because the caller has already written the field label in
    // front of it.
    return o.toString().replace("\n", "\n    ");
  }
}
