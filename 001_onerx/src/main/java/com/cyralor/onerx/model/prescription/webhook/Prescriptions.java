/*
 * Groups the two PDF documents of a finalised prescription, each carried as a download URL and as
 * text.
 */
package com.cyralor.onerx.model.prescription.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The documents of a finalised prescription sent with its webhook. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Prescriptions {
  /**
   * Starts, like prescription, as an empty Document, so url or pdfBytes can be set without a null
   * check. NON_NULL still writes the empty object, as {}.
   */
  @JsonProperty("caseSheet")
  private Document caseSheet = new Document();

  /** The short prescription. */
  @JsonProperty("prescription")
  private Document prescription = new Document();

  /** One PDF document: where to download it and its Base64 content. */
  @Data
  @NoArgsConstructor
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class Document {
    @JsonProperty("url")
    private String url;

    /**
     * Base64 text of the whole PDF rather than raw bytes, so JSON carries it as a plain string.
     */
    @JsonProperty("pdfBytes")
    private String pdfBytes;
  }
}
