/*
 * Jackson body holding a single API key. Unknown JSON fields are ignored, and Lombok supplies
 * accessors, both constructors and toString.
 */
package com.cyralor.onerx.model.authentication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** Body of a vendor's request for a session token, authenticated by its API key. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GenerateTokenRequest {
  /**
   * Left out of the generated toString, so printing the request never shows the key.
   */
  @ToString.Exclude
  @JsonProperty("apiKey")
  private String apiKey;
}
