/*
 * Holds four boxed Integer margins bound from JSON, so a margin missing from the body arrives as
 * null rather than 0. Null margins are also left out when the object is serialized.
 */
package com.cyralor.onerx.model.doctor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Print margins in points; all four are stored as sent, so a null margin clears the stored one. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrescriptionMargin {
  @JsonProperty("marginTop")
  private Integer marginTop;

  @JsonProperty("marginBottom")
  private Integer marginBottom;

  @JsonProperty("marginLeft")
  private Integer marginLeft;

  @JsonProperty("marginRight")
  private Integer marginRight;
}
