/*
 * Holds the fields of a session URL payload; null fields are left out when written, and unknown
 * ones are ignored when read.
 */
package com.cyralor.onerx.model.authentication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** Payload encrypted into a one-time client session URL: whose session, for which vendor, until when. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientSessionUrl {
  /** Filled by BeanUtils.copyProperties from {@link CreateClientSessionUrlRequest#getUserId()}. */
  @JsonProperty("userId")
  private String userId;

  /** Epoch millis after which the URL is no longer valid. */
  @JsonProperty("timestamp")
  private Long timestamp;

  /**
   * Excluded from toString only; Jackson still writes the key into the payload JSON.
   */
  @ToString.Exclude
  @JsonProperty("apiKey")
  private String apiKey;
}
