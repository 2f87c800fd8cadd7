/*
 * Describes one medicine line of a prescription: its link to the master list, name and
 * composition, dosing fields, rejection state and audit stamps. Lombok adds a builder and an
 * all-arguments constructor whose parameters follow the field order here, so moving a field
 * changes that constructor's signature. Null fields are left out of the JSON, and unknown input
 * properties are ignored.
 */
package com.cyralor.onerx.model.prescription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One medicine of a prescription. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrescriptionMedicineDetails {
  /** Id of the medicine row; medicines of a prescription are matched by it on update. */
  @JsonProperty("id")
  private Long id;

  /** Id in the master medicine list, when the medicine was picked from it. */
  @JsonProperty("medicineId")
  private Long medicineId;

  @JsonProperty("medicineName")
  private String medicineName;

  @JsonProperty("composition")
  private String composition;

  @JsonProperty("category")
  private String category;

  @JsonProperty("type")
  private String type;

  @JsonProperty("dosage")
  private String dosage;

  @JsonProperty("preference")
  private String preference;

  @JsonProperty("frequency")
  private String frequency;

  /**
   * Wrapper integers, as is quantity below, so null means the value was not given, which is
   * distinct from zero.
   */
  @JsonProperty("days")
  private Integer days;

  @JsonProperty("quantity")
  private Integer quantity;

  @JsonProperty("comments")
  private String comments;

  @JsonProperty("url")
  private String url;

  /** Uuid of the ordered medicine this one answers. */
  @JsonProperty("orderedMedicineUuid")
  private String orderedMedicineUuid;

  /**
   * A wrapper Boolean that, unlike rejected, has no builder default, so it stays null unless it is
   * set.
   */
  @JsonProperty("chronic")
  private Boolean chronic;

  /** A medicine is approved unless rejected, so this is never null on a new medicine. */
  @Builder.Default
  @JsonProperty("rejected")
  private Boolean rejected = false;

  @JsonProperty("rejectionReason")
  private String rejectionReason;

  /**
   * Pairs with createTimeMillis, just as updateBy pairs with updatedTimeMillis, to record who made
   * and who last changed the line.
   */
  @JsonProperty("createBy")
  private String createBy;

  @JsonProperty("createTimeMillis")
  private Long createTimeMillis;

  @JsonProperty("updateBy")
  private String updateBy;

  @JsonProperty("updatedTimeMillis")
  private Long updatedTimeMillis;
}
