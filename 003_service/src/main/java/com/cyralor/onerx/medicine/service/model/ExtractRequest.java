/*
 * Holds the body of an extraction request: the files to read, given as URLs, inline payloads or
 * both, plus a caller reference, two confidence thresholds and two model overrides. Gson maps each
 * field to the snake_case JSON key in its @SerializedName. Every field starts null, so a key
 * missing from the JSON stays null here rather than taking a default. Callers fill an instance
 * either through the chained methods, which set a field and return this, or through the plain
 * setters, and the add...Item methods grow a list in place.
 */
package com.cyralor.onerx.medicine.service.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The limits in this description are schema text only; nothing in this class counts files, sizes
 * or pages, so a request with both file lists null still builds and serializes.
 */
@Schema(description = "Provide at least one of file_urls or files; at most 5 files per request, 15 MB each, 10 pages total.")
public class ExtractRequest {
  /**
   * Null, not an empty list, means no URLs were given; with Gson's default settings a null field
   * is left out of the written JSON.
   */
  @SerializedName("file_urls")
  private List<String> fileUrls = null;

  @SerializedName("files")
  private List<FilePayload> files = null;

  @SerializedName("reference")
  private String reference = null;

  @SerializedName("item_confidence_threshold")
  private BigDecimal itemConfidenceThreshold = null;

  @SerializedName("date_confidence_threshold")
  private BigDecimal dateConfidenceThreshold = null;

  @SerializedName("primary_model")
  private String primaryModel = null;

  @SerializedName("escalation_model")
  private String escalationModel = null;

  /**
   * Keeps the caller's list object itself, so later changes the caller makes to it show in this
   * request, and a following addFileUrlsItem appends to that same list.
   */
  public ExtractRequest fileUrls(List<String> fileUrls) {
    this.fileUrls = fileUrls;
    return this;
  }

  public ExtractRequest addFileUrlsItem(String fileUrlsItem) {
    // Creating the list on the first add lets chained adds start from the null default; if a list
    // set earlier cannot be modified, the add below throws instead.
    if (this.fileUrls == null) {
      this.fileUrls = new ArrayList<String>();
    }
    this.fileUrls.add(fileUrlsItem);
    return this;
  }

   /**
   * Public or presigned URLs the server downloads itself (e.g. S3 presigned). Local paths are not supported.
   * @return fileUrls
  **/
  @Schema(description = "Public or presigned URLs the server downloads itself (e.g. S3 presigned). Local paths are not supported.")
  public List<String> getFileUrls() {
    return fileUrls;
  }

  public void setFileUrls(List<String> fileUrls) {
    this.fileUrls = fileUrls;
  }

  public ExtractRequest files(List<FilePayload> files) {
    this.files = files;
    return this;
  }

  public ExtractRequest addFilesItem(FilePayload filesItem) {
    if (this.files == null) {
      this.files = new ArrayList<FilePayload>();
    }
    this.files.add(filesItem);
    return this;
  }

   /**
   * Inline files, base64 encoded
   * @return files
  **/
  @Schema(description = "Inline files, base64 encoded")
  public List<FilePayload> getFiles() {
    return files;
  }

  public void setFiles(List<FilePayload> files) {
    this.files = files;
  }

  public ExtractRequest reference(String reference) {
    this.reference = reference;
    return this;
  }

   /**
   * Caller's id for the prescription, used in logs only
   * @return reference
  **/
  @Schema(example = "order-4302500", description = "Caller's id for the prescription, used in logs only")
  public String getReference() {
    return reference;
  }

  public void setReference(String reference) {
    this.reference = reference;
  }

  /**
   * Stored as given with no range check, so null leaves the threshold unset and a value outside 0
   * to 1 passes through unchanged.
   */
  public ExtractRequest itemConfidenceThreshold(BigDecimal itemConfidenceThreshold) {
    this.itemConfidenceThreshold = itemConfidenceThreshold;
    return this;
  }

   /**
   * Escalate to the stronger model when any medicine is below this. Default from server config (0.8).
   * @return itemConfidenceThreshold
  **/
  @Schema(description = "Escalate to the stronger model when any medicine is below this. Default from server config (0.8).")
  public BigDecimal getItemConfidenceThreshold() {
    return itemConfidenceThreshold;
  }

  public void setItemConfidenceThreshold(BigDecimal itemConfidenceThreshold) {
    this.itemConfidenceThreshold = itemConfidenceThreshold;
  }

  public ExtractRequest dateConfidenceThreshold(BigDecimal dateConfidenceThreshold) {
    this.dateConfidenceThreshold = dateConfidenceThreshold;
    return this;
  }

   /**
   * Escalate when a present date is below this. Default from server config (0.8).
   * @return dateConfidenceThreshold
  **/
  @Schema(description = "Escalate when a present date is below this. Default from server config (0.8).")
  public BigDecimal getDateConfidenceThreshold() {
    return dateConfidenceThreshold;
  }

  public void setDateConfidenceThreshold(BigDecimal dateConfidenceThreshold) {
    this.dateConfidenceThreshold = dateConfidenceThreshold;
  }

  public ExtractRequest primaryModel(String primaryModel) {
    this.primaryModel = primaryModel;
    return this;
  }

   /**
   * Override the first-pass Gemini model
   * @return primaryModel
  **/
  @Schema(example = "gemini-3.8-flash", description = "Override the first-pass Gemini model")
  public String getPrimaryModel() {
    return primaryModel;
  }

  public void setPrimaryModel(String primaryModel) {
    this.primaryModel = primaryModel;
  }

  public ExtractRequest escalationModel(String escalationModel) {
    this.escalationModel = escalationModel;
    return this;
  }

   /**
   * Override the escalation Gemini model; empty string disables escalation
   * @return escalationModel
  **/
  @Schema(example = "gemini-pro-latest", description = "Override the escalation Gemini model; empty string disables escalation")
  public String getEscalationModel() {
    return escalationModel;
  }

  public void setEscalationModel(String escalationModel) {
    this.escalationModel = escalationModel;
  }


  /**
   * Equal only for the same class with all seven fields matching by Objects.equals, so a subclass
   * instance is never equal. BigDecimal.equals also compares scale: thresholds of 0.8 and 0.80
   * make two requests unequal. Lists must hold the same elements in the same order.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ExtractRequest extractRequest = (ExtractRequest) o;
    return Objects.equals(this.fileUrls, extractRequest.fileUrls) &&
        Objects.equals(this.files, extractRequest.files) &&
        Objects.equals(this.reference, extractRequest.reference) &&
        Objects.equals(this.itemConfidenceThreshold, extractRequest.itemConfidenceThreshold) &&
        Objects.equals(this.dateConfidenceThreshold, extractRequest.dateConfidenceThreshold) &&
        Objects.equals(this.primaryModel, extractRequest.primaryModel) &&
        Objects.equals(this.escalationModel, extractRequest.escalationModel);
  }

  /**
   * Hashes the same seven fields that equals compares; every field is mutable, so changing one
   * after the request is used as a hash key leaves it filed under its old hash.
   */
  @Override
  public int hashCode() {
    return Objects.hash(fileUrls, files, reference, itemConfidenceThreshold, dateConfidenceThreshold, primaryModel, escalationModel);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ExtractRequest {\n");
    sb.append("    fileUrls: ").append(toIndentedString(fileUrls)).append("\n");
    sb.append("    files: ").append(toIndentedString(files)).append("\n");
    sb.append("    reference: ").append(toIndentedString(reference)).append("\n");
    sb.append("    itemConfidenceThreshold: ").append(toIndentedString(itemConfidenceThreshold)).append("\n");
    sb.append("    dateConfidenceThreshold: ").append(toIndentedString(dateConfidenceThreshold)).append("\n");
    sb.append("    primaryModel: ").append(toIndentedString(primaryModel)).append("\n");
    sb.append("    escalationModel: ").append(toIndentedString(escalationModel)).append("\n");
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
    // Adds four spaces after each newline, so the nested line "    x: 1" becomes "        x: 1"
    // and sits under its field; the first line follows the label and is left unindented.
    return o.toString().replace("\n", "\n    ");
  }

}
