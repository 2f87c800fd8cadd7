/*
 * Represents one medicine search result as a mutable bean that Gson maps to and from snake_case
 * JSON keys through @SerializedName, while the Swagger @Schema annotations on the getters describe
 * it in the API docs. Each property has a fluent setter that returns this for chaining, a plain
 * void setter and a getter, and all three use the same field. equals and hashCode cover all twelve
 * fields. toString prints one field per line and indents any nested multi-line output through
 * toIndentedString.
 */
package com.cyralor.onerx.medicine.service.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

public class SearchItem {

    @SerializedName("id")
    private Integer id = null;

    @SerializedName("name")
    private String name = null;

    @SerializedName("composition")
    private String composition = null;

    /**
     * The JSON key "product_form" differs from the Java name, so renaming the field keeps the wire
     * format and editing the annotation changes it.
     */
    @SerializedName("product_form")
    private String productForm = null;

    @SerializedName("dosage")
    private String dosage = null;

    @SerializedName("frequency")
    private String frequency = null;

    @SerializedName("dose_schedule")
    private String doseSchedule = null;

    @SerializedName("preference")
    private String preference = null;

    /**
     * duration, durationNote and durationDays are set independently, and nothing here keeps them
     * consistent; the getter docs give the convention, under which '4-8 weeks' takes its upper
     * bound, 8 × 7 = 56 days.
     */
    @SerializedName("duration")
    private String duration = null;

    @SerializedName("duration_note")
    private String durationNote = null;

    @SerializedName("duration_days")
    private Integer durationDays = null;

    /**
     * Comparing, hashing and printing this field all rely on AgeGroupDosages' own equals, hashCode
     * and toString.
     */
    @SerializedName("age_group_dosages")
    private AgeGroupDosages ageGroupDosages = null;


    /**
     * Fluent setters return the same instance, so calls can chain, as in new
     * SearchItem().id(1).name("x"), and set the same field as the matching void setter.
     */
    public SearchItem id(Integer id) {
        this.id = id;
        return this;
    }

    /**
     * Get id
     *
     * @return id
     */
    @Schema(required = true, description = "")
    public Integer getId() {
        return id;
    }

    /**
     * The plain void setter suits bean-style tools that expect setX; it changes exactly the field
     * the fluent id(...) changes.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public SearchItem name(String name) {
        this.name = name;
        return this;
    }

    /**
     * Medicine product name
     *
     * @return name
     */
    @Schema(required = true, description = "Medicine product name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SearchItem composition(String composition) {
        this.composition = composition;
        return this;
    }

    /**
     * Get composition
     *
     * @return composition
     */
    @Schema(required = true, description = "")
    public String getComposition() {
        return composition;
    }

    public void setComposition(String composition) {
        this.composition = composition;
    }

    public SearchItem productForm(String productForm) {
        this.productForm = productForm;
        return this;
    }

    /**
     * Get productForm
     *
     * @return productForm
     */
    @Schema(required = true, description = "")
    public String getProductForm() {
        return productForm;
    }

    public void setProductForm(String productForm) {
        this.productForm = productForm;
    }

    public SearchItem dosage(String dosage) {
        this.dosage = dosage;
        return this;
    }

    /**
     * Get dosage
     *
     * @return dosage
     */
    @Schema(required = true, description = "")
    public String getDosage() {
        return dosage;
    }

    public void setDosage(String dosage) {
        this.dosage = dosage;
    }

    public SearchItem frequency(String frequency) {
        this.frequency = frequency;
        return this;
    }

    /**
     * Get frequency
     *
     * @return frequency
     */
    @Schema(required = true, description = "")
    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public SearchItem doseSchedule(String doseSchedule) {
        this.doseSchedule = doseSchedule;
        return this;
    }

    /**
     * Get doseSchedule
     *
     * @return doseSchedule
     */
    @Schema(required = true, description = "")
    public String getDoseSchedule() {
        return doseSchedule;
    }

    public void setDoseSchedule(String doseSchedule) {
        this.doseSchedule = doseSchedule;
    }

    public SearchItem preference(String preference) {
        this.preference = preference;
        return this;
    }

    /**
     * Get preference
     *
     * @return preference
     */
    @Schema(required = true, description = "")
    public String getPreference() {
        return preference;
    }

    public void setPreference(String preference) {
        this.preference = preference;
    }

    /**
     * Stores the text as given: the defaulting to '30 days' or '7 days' described on the getter
     * does not happen in this class, so callers must supply the value already normalised.
     */
    public SearchItem duration(String duration) {
        this.duration = duration;
        return this;
    }

    /**
     * Short typical treatment duration, e.g. &#39;5 days&#39;, &#39;5-7 days&#39;, &#39;4-8 weeks&#39;. Values without a number are served as a default: &#39;30 days&#39; for long-term therapy, &#39;7 days&#39; for as-prescribed/as-needed/short-term/unknown; &#39;Single dose&#39; is kept.
     *
     * @return duration
     */
    @Schema(required = true, description = "Short typical treatment duration, e.g. '5 days', '5-7 days', '4-8 weeks'. Values without a number are served as a default: '30 days' for long-term therapy, '7 days' for as-prescribed/as-needed/short-term/unknown; 'Single dose' is kept.")
    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public SearchItem durationNote(String durationNote) {
        this.durationNote = durationNote;
        return this;
    }

    /**
     * Optional context for the duration, e.g. self-medication limits, per-indication courses, or the original wording (&#39;Long-term therapy.&#39;, &#39;Take as needed.&#39;).
     *
     * @return durationNote
     */
    @Schema(description = "Optional context for the duration, e.g. self-medication limits, per-indication courses, or the original wording ('Long-term therapy.', 'Take as needed.').")
    public String getDurationNote() {
        return durationNote;
    }

    public void setDurationNote(String durationNote) {
        this.durationNote = durationNote;
    }

    /**
     * No parsing from duration happens here; the caller must compute the day count, for example 7
     * for '5-7 days' or 1 for 'Single dose'.
     */
    public SearchItem durationDays(Integer durationDays) {
        this.durationDays = durationDays;
        return this;
    }

    /**
     * The duration as whole days: a range counts its upper bound (&#39;5-7 days&#39; &#x3D; 7), a week is 7 days, a month 30, &#39;Single dose&#39; &#x3D; 1.
     *
     * @return durationDays
     */
    @Schema(description = "The duration as whole days: a range counts its upper bound ('5-7 days' = 7), a week is 7 days, a month 30, 'Single dose' = 1.")
    public Integer getDurationDays() {
        return durationDays;
    }

    public void setDurationDays(Integer durationDays) {
        this.durationDays = durationDays;
    }

    /**
     * Keeps a reference to the passed object, so later changes to that AgeGroupDosages show
     * through this item.
     */
    public SearchItem ageGroupDosages(AgeGroupDosages ageGroupDosages) {
        this.ageGroupDosages = ageGroupDosages;
        return this;
    }

    /**
     * Get ageGroupDosages
     *
     * @return ageGroupDosages
     */
    @Schema(required = true, description = "")
    public AgeGroupDosages getAgeGroupDosages() {
        return ageGroupDosages;
    }

    public void setAgeGroupDosages(AgeGroupDosages ageGroupDosages) {
        this.ageGroupDosages = ageGroupDosages;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes instead of using instanceof means an instance of a subclass
        // never equals a plain SearchItem, which keeps the relation symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SearchItem searchItem = (SearchItem) o;
        // Objects.equals counts two nulls as equal, so two newly built items with no fields set
        // compare equal.
        return Objects.equals(this.id, searchItem.id) &&
                Objects.equals(this.name, searchItem.name) &&
                Objects.equals(this.composition, searchItem.composition) &&
                Objects.equals(this.productForm, searchItem.productForm) &&
                Objects.equals(this.dosage, searchItem.dosage) &&
                Objects.equals(this.frequency, searchItem.frequency) &&
                Objects.equals(this.doseSchedule, searchItem.doseSchedule) &&
                Objects.equals(this.preference, searchItem.preference) &&
                Objects.equals(this.duration, searchItem.duration) &&
                Objects.equals(this.durationNote, searchItem.durationNote) &&
                Objects.equals(this.durationDays, searchItem.durationDays) &&
                Objects.equals(this.ageGroupDosages, searchItem.ageGroupDosages);
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve fields that equals compares, so equal items get equal hash codes;
        // a new field must go into both methods, or items used as map keys or in sets will
        // misbehave.
        return Objects.hash(id, name, composition, productForm, dosage, frequency, doseSchedule, preference, duration, durationNote, durationDays, ageGroupDosages);
    }


    @Override
    public String toString() {

        // Builds a multi-line debug view with one "name: value" line per field and closing brace;
        // it is not the JSON form.
        StringBuilder sb = new StringBuilder();
        sb.append("class SearchItem {\n");

        sb.append("    id: ").append(toIndentedString(id)).append("\n");
        sb.append("    name: ").append(toIndentedString(name)).append("\n");
        sb.append("    composition: ").append(toIndentedString(composition)).append("\n");
        sb.append("    productForm: ").append(toIndentedString(productForm)).append("\n");
        sb.append("    dosage: ").append(toIndentedString(dosage)).append("\n");
        sb.append("    frequency: ").append(toIndentedString(frequency)).append("\n");
        sb.append("    doseSchedule: ").append(toIndentedString(doseSchedule)).append("\n");
        sb.append("    preference: ").append(toIndentedString(preference)).append("\n");
        sb.append("    duration: ").append(toIndentedString(duration)).append("\n");
        sb.append("    durationNote: ").append(toIndentedString(durationNote)).append("\n");
        sb.append("    durationDays: ").append(toIndentedString(durationDays)).append("\n");
        // The nested object may print several lines, which toIndentedString shifts right so they
        // stay visually under this entry.
        sb.append("    ageGroupDosages: ").append(toIndentedString(ageGroupDosages)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // Returns the literal text "null" for an unset field so that calling toString on a null
        // reference cannot throw.
        if (o == null) {
            return "null";
        }
        // Puts four spaces after each newline, so nested output "a\nb" becomes "a\n    b"; the
        // first line gets no extra indent because it follows the field label.
        return o.toString().replace("\n", "\n    ");
    }
}
