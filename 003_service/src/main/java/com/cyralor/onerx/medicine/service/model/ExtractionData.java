/*
 * Carries the result of one extraction: the medicines found, the prescription date with its
 * confidence, patient and doctor details as read, and facts about the run such as the model whose
 * answer is returned, whether escalation happened, the models tried, usage, latency and page
 * count. Gson reads and writes each field under the snake_case key in its @SerializedName. All
 * nineteen fields are nullable wrappers or references that start null, so an absent key stays
 * null. Values are set through chained methods that return this, through plain setters, or by
 * appending with the add...Item methods. The class only holds values and checks none of them.
 */
package com.cyralor.onerx.medicine.service.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ExtractionData {
  /**
   * Null means the key was absent, which callers have to tell apart from an empty list that means
   * none were listed.
   */
  @SerializedName("medicines")
  private List<ExtractedMedicine> medicines = null;

  /**
   * Kept as plain text and never parsed here, so any string, well formed or not, is accepted and
   * returned unchanged.
   */
  @SerializedName("prescription_date")
  private String prescriptionDate = null;

  /**
   * Nothing here ties this to prescriptionDate; setting a date leaves the confidence as it was,
   * and the reverse holds too.
   */
  @SerializedName("date_confidence")
  private BigDecimal dateConfidence = null;

  @SerializedName("patient_name")
  private String patientName = null;

  /**
   * A String rather than a number, so age text that is not a plain integer is kept as written.
   */
  @SerializedName("patient_age")
  private String patientAge = null;

  @SerializedName("patient_gender")
  private String patientGender = null;

  @SerializedName("doctor_name")
  private String doctorName = null;

  @SerializedName("doctor_registration_number")
  private String doctorRegistrationNumber = null;

  @SerializedName("doctor_qualification")
  private String doctorQualification = null;

  @SerializedName("doctor_address")
  private String doctorAddress = null;

  @SerializedName("doctor_phone")
  private String doctorPhone = null;

  /**
   * A Boolean wrapper gives three states, true, false and null for absent, and the null state
   * reaches callers through isIsPrescription.
   */
  @SerializedName("is_prescription")
  private Boolean isPrescription = null;

  @SerializedName("languages")
  private List<String> languages = null;

  @SerializedName("model")
  private String model = null;

  @SerializedName("escalated")
  private Boolean escalated = null;

  /**
   * Filled by replacing the list or appending, and appending does no duplicate check, so adding
   * the same model twice gives two entries.
   */
  @SerializedName("models_used")
  private List<String> modelsUsed = null;

  @SerializedName("usage")
  private ExtractionUsage usage = null;

  /**
   * Integer rather than int so an absent value stays null; unboxing it into an int when it is null
   * throws NullPointerException.
   */
  @SerializedName("latency_ms")
  private Integer latencyMs = null;

  @SerializedName("page_count")
  private Integer pageCount = null;

  /**
   * Keeps the list object passed in, so later changes by the caller show here, and
   * addMedicinesItem then appends to that same list.
   */
  public ExtractionData medicines(List<ExtractedMedicine> medicines) {
    this.medicines = medicines;
    return this;
  }

  /**
   * The first call on a null list creates an ArrayList so chained adds work from the default; if
   * the list set earlier cannot be modified, the add below throws.
   */
  public ExtractionData addMedicinesItem(ExtractedMedicine medicinesItem) {
    if (this.medicines == null) {
      this.medicines = new ArrayList<ExtractedMedicine>();
    }
    this.medicines.add(medicinesItem);
    return this;
  }

   /**
   * Get medicines
   * @return medicines
  **/
  @Schema(description = "")
  public List<ExtractedMedicine> getMedicines() {
    return medicines;
  }

  public void setMedicines(List<ExtractedMedicine> medicines) {
    this.medicines = medicines;
  }

  public ExtractionData prescriptionDate(String prescriptionDate) {
    this.prescriptionDate = prescriptionDate;
    return this;
  }

   /**
   * YYYY-MM-DD, null when no legible date
   * @return prescriptionDate
  **/
  @Schema(example = "2026-08-13", description = "YYYY-MM-DD, null when no legible date")
  public String getPrescriptionDate() {
    return prescriptionDate;
  }

  public void setPrescriptionDate(String prescriptionDate) {
    this.prescriptionDate = prescriptionDate;
  }

  public ExtractionData dateConfidence(BigDecimal dateConfidence) {
    this.dateConfidence = dateConfidence;
    return this;
  }

   /**
   * 0 when prescription_date is null
   * @return dateConfidence
  **/
  @Schema(example = "0.9", description = "0 when prescription_date is null")
  public BigDecimal getDateConfidence() {
    return dateConfidence;
  }

  public void setDateConfidence(BigDecimal dateConfidence) {
    this.dateConfidence = dateConfidence;
  }

  public ExtractionData patientName(String patientName) {
    this.patientName = patientName;
    return this;
  }

   /**
   * Get patientName
   * @return patientName
  **/
  @Schema(example = "Meera Sharma", description = "")
  public String getPatientName() {
    return patientName;
  }

  public void setPatientName(String patientName) {
    this.patientName = patientName;
  }

  public ExtractionData patientAge(String patientAge) {
    this.patientAge = patientAge;
    return this;
  }

   /**
   * As written on the prescription
   * @return patientAge
  **/
  @Schema(example = "35", description = "As written on the prescription")
  public String getPatientAge() {
    return patientAge;
  }

  public void setPatientAge(String patientAge) {
    this.patientAge = patientAge;
  }

  public ExtractionData patientGender(String patientGender) {
    this.patientGender = patientGender;
    return this;
  }

   /**
   * male, female or other
   * @return patientGender
  **/
  @Schema(example = "female", description = "male, female or other")
  public String getPatientGender() {
    return patientGender;
  }

  public void setPatientGender(String patientGender) {
    this.patientGender = patientGender;
  }

  public ExtractionData doctorName(String doctorName) {
    this.doctorName = doctorName;
    return this;
  }

   /**
   * Get doctorName
   * @return doctorName
  **/
  @Schema(example = "Dr. A. K. Verma", description = "")
  public String getDoctorName() {
    return doctorName;
  }

  public void setDoctorName(String doctorName) {
    this.doctorName = doctorName;
  }

  public ExtractionData doctorRegistrationNumber(String doctorRegistrationNumber) {
    this.doctorRegistrationNumber = doctorRegistrationNumber;
    return this;
  }

   /**
   * Medical council registration number
   * @return doctorRegistrationNumber
  **/
  @Schema(example = "12345", description = "Medical council registration number")
  public String getDoctorRegistrationNumber() {
    return doctorRegistrationNumber;
  }

  public void setDoctorRegistrationNumber(String doctorRegistrationNumber) {
    this.doctorRegistrationNumber = doctorRegistrationNumber;
  }

  public ExtractionData doctorQualification(String doctorQualification) {
    this.doctorQualification = doctorQualification;
    return this;
  }

   /**
   * Degree string as printed
   * @return doctorQualification
  **/
  @Schema(example = "MS (Ortho)", description = "Degree string as printed")
  public String getDoctorQualification() {
    return doctorQualification;
  }

  public void setDoctorQualification(String doctorQualification) {
    this.doctorQualification = doctorQualification;
  }

  public ExtractionData doctorAddress(String doctorAddress) {
    this.doctorAddress = doctorAddress;
    return this;
  }

   /**
   * Clinic address on one line
   * @return doctorAddress
  **/
  @Schema(example = "12 Example Street, Sampletown", description = "Clinic address on one line")
  public String getDoctorAddress() {
    return doctorAddress;
  }

  public void setDoctorAddress(String doctorAddress) {
    this.doctorAddress = doctorAddress;
  }

  public ExtractionData doctorPhone(String doctorPhone) {
    this.doctorPhone = doctorPhone;
    return this;
  }

   /**
   * First phone or mobile number
   * @return doctorPhone
  **/
  @Schema(example = "01234567890", description = "First phone or mobile number")
  public String getDoctorPhone() {
    return doctorPhone;
  }

  public void setDoctorPhone(String doctorPhone) {
    this.doctorPhone = doctorPhone;
  }

  /**
   * Shares its name with the field and, like the other chained setters, only stores the value and
   * returns this.
   */
  public ExtractionData isPrescription(Boolean isPrescription) {
    this.isPrescription = isPrescription;
    return this;
  }

   /**
   * false when the image is not a medical prescription
   * @return isPrescription
  **/
  @Schema(description = "false when the image is not a medical prescription")
  public Boolean isIsPrescription() {
    // Returns the wrapper, which is null when the key was absent; a plain check such as if
    // (data.isIsPrescription()) unboxes it and throws NullPointerException in that case.
    return isPrescription;
  }

  public void setIsPrescription(Boolean isPrescription) {
    this.isPrescription = isPrescription;
  }

  public ExtractionData languages(List<String> languages) {
    this.languages = languages;
    return this;
  }

  /**
   * No duplicate or order handling: entries keep the order they were added, and equals later
   * compares them in that order.
   */
  public ExtractionData addLanguagesItem(String languagesItem) {
    if (this.languages == null) {
      this.languages = new ArrayList<String>();
    }
    this.languages.add(languagesItem);
    return this;
  }

   /**
   * Get languages
   * @return languages
  **/
  @Schema(example = "[\"English\"]", description = "")
  public List<String> getLanguages() {
    return languages;
  }

  public void setLanguages(List<String> languages) {
    this.languages = languages;
  }

  public ExtractionData model(String model) {
    this.model = model;
    return this;
  }

   /**
   * Model whose answer is returned
   * @return model
  **/
  @Schema(example = "gemini-pro-latest", description = "Model whose answer is returned")
  public String getModel() {
    return model;
  }

  public void setModel(String model) {
    this.model = model;
  }

  public ExtractionData escalated(Boolean escalated) {
    this.escalated = escalated;
    return this;
  }

   /**
   * true when the escalation model replaced the first pass
   * @return escalated
  **/
  @Schema(description = "true when the escalation model replaced the first pass")
  public Boolean isEscalated() {
    // Same three-state wrapper as isIsPrescription, so absence reads as null, not false.
    return escalated;
  }

  public void setEscalated(Boolean escalated) {
    this.escalated = escalated;
  }

  public ExtractionData modelsUsed(List<String> modelsUsed) {
    this.modelsUsed = modelsUsed;
    return this;
  }

  public ExtractionData addModelsUsedItem(String modelsUsedItem) {
    if (this.modelsUsed == null) {
      this.modelsUsed = new ArrayList<String>();
    }
    this.modelsUsed.add(modelsUsedItem);
    return this;
  }

   /**
   * Get modelsUsed
   * @return modelsUsed
  **/
  @Schema(example = "[\"gemini-3.8-flash\",\"gemini-pro-latest\"]", description = "")
  public List<String> getModelsUsed() {
    return modelsUsed;
  }

  public void setModelsUsed(List<String> modelsUsed) {
    this.modelsUsed = modelsUsed;
  }

  /**
   * Stores the ExtractionUsage object as given; equals and hashCode below use that object's own
   * equals and hashCode.
   */
  public ExtractionData usage(ExtractionUsage usage) {
    this.usage = usage;
    return this;
  }

   /**
   * Get usage
   * @return usage
  **/
  @Schema(description = "")
  public ExtractionUsage getUsage() {
    return usage;
  }

  public void setUsage(ExtractionUsage usage) {
    this.usage = usage;
  }

  public ExtractionData latencyMs(Integer latencyMs) {
    this.latencyMs = latencyMs;
    return this;
  }

   /**
   * Get latencyMs
   * @return latencyMs
  **/
  @Schema(example = "12641", description = "")
  public Integer getLatencyMs() {
    return latencyMs;
  }

  public void setLatencyMs(Integer latencyMs) {
    this.latencyMs = latencyMs;
  }

  public ExtractionData pageCount(Integer pageCount) {
    this.pageCount = pageCount;
    return this;
  }

   /**
   * Get pageCount
   * @return pageCount
  **/
  @Schema(example = "1", description = "")
  public Integer getPageCount() {
    return pageCount;
  }

  public void setPageCount(Integer pageCount) {
    this.pageCount = pageCount;
  }


  /**
   * Equal only for the same class with all nineteen fields matching by Objects.equals. List fields
   * compare element by element in order, so languages listed as A then B differ from B then A.
   * BigDecimal compares scale as well, so a dateConfidence of 0.9 and one of 0.90 make two results
   * unequal.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ExtractionData extractionData = (ExtractionData) o;
    return Objects.equals(this.medicines, extractionData.medicines) &&
        Objects.equals(this.prescriptionDate, extractionData.prescriptionDate) &&
        Objects.equals(this.dateConfidence, extractionData.dateConfidence) &&
        Objects.equals(this.patientName, extractionData.patientName) &&
        Objects.equals(this.patientAge, extractionData.patientAge) &&
        Objects.equals(this.patientGender, extractionData.patientGender) &&
        Objects.equals(this.doctorName, extractionData.doctorName) &&
        Objects.equals(this.doctorRegistrationNumber, extractionData.doctorRegistrationNumber) &&
        Objects.equals(this.doctorQualification, extractionData.doctorQualification) &&
        Objects.equals(this.doctorAddress, extractionData.doctorAddress) &&
        Objects.equals(this.doctorPhone, extractionData.doctorPhone) &&
        Objects.equals(this.isPrescription, extractionData.isPrescription) &&
        Objects.equals(this.languages, extractionData.languages) &&
        Objects.equals(this.model, extractionData.model) &&
        Objects.equals(this.escalated, extractionData.escalated) &&
        Objects.equals(this.modelsUsed, extractionData.modelsUsed) &&
        Objects.equals(this.usage, extractionData.usage) &&
        Objects.equals(this.latencyMs, extractionData.latencyMs) &&
        Objects.equals(this.pageCount, extractionData.pageCount);
  }

  /**
   * Uses the same nineteen fields as equals so equal results hash alike; any setter call
   * afterwards changes the hash, which matters if the object is a key in a hash set or map.
   */
  @Override
  public int hashCode() {
    return Objects.hash(medicines, prescriptionDate, dateConfidence, patientName, patientAge, patientGender, doctorName, doctorRegistrationNumber, doctorQualification, doctorAddress, doctorPhone, isPrescription, languages, model, escalated, modelsUsed, usage, latencyMs, pageCount);
  }

  /**
   * Writes one field per line with every value, patient and doctor details included; nested
   * objects such as the medicines and usage go through toIndentedString so their own lines indent
   * beneath their labels.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ExtractionData {\n");
    sb.append("    medicines: ").append(toIndentedString(medicines)).append("\n");
    sb.append("    prescriptionDate: ").append(toIndentedString(prescriptionDate)).append("\n");
    sb.append("    dateConfidence: ").append(toIndentedString(dateConfidence)).append("\n");
    sb.append("    patientName: ").append(toIndentedString(patientName)).append("\n");
    sb.append("    patientAge: ").append(toIndentedString(patientAge)).append("\n");
    sb.append("    patientGender: ").append(toIndentedString(patientGender)).append("\n");
    sb.append("    doctorName: ").append(toIndentedString(doctorName)).append("\n");
    sb.append("    doctorRegistrationNumber: ").append(toIndentedString(doctorRegistrationNumber)).append("\n");
    sb.append("    doctorQualification: ").append(toIndentedString(doctorQualification)).append("\n");
    sb.append("    doctorAddress: ").append(toIndentedString(doctorAddress)).append("\n");
    sb.append("    doctorPhone: ").append(toIndentedString(doctorPhone)).append("\n");
    sb.append("    isPrescription: ").append(toIndentedString(isPrescription)).append("\n");
    sb.append("    languages: ").append(toIndentedString(languages)).append("\n");
    sb.append("    model: ").append(toIndentedString(model)).append("\n");
    sb.append("    escalated: ").append(toIndentedString(escalated)).append("\n");
    sb.append("    modelsUsed: ").append(toIndentedString(modelsUsed)).append("\n");
    sb.append("    usage: ").append(toIndentedString(usage)).append("\n");
    sb.append("    latencyMs: ").append(toIndentedString(latencyMs)).append("\n");
    sb.append("    pageCount: ").append(toIndentedString(pageCount)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as the text null instead of throwing.
    if (o == null) {
      return "null";
    }
    // Adds four spaces after each newline, so the nested line "    name: x" becomes "        name:
    // x"; the first line stays unindented because it follows the label.
    return o.toString().replace("\n", "\n    ");
  }

}
