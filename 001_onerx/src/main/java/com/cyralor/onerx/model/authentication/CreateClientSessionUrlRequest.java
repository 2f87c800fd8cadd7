package com.cyralor.onerx.model.authentication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Body of a vendor's request for a one-time session URL for one of its users. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateClientSessionUrlRequest {
  /**
   * The vendor's own id of the user. Copied by name into {@link ClientSessionUrl}, so both classes
   * must keep the property name userId.
   */
  @JsonProperty("userId")
  private String userId;
}
