/*
 * Holds the name to register and is built with the Lombok builder; any field left unset stays
 * null.
 */
package com.cyralor.onerx.service.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Request to register a doctor as a Voitekk SIP agent. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VoitekkAgentRegisterRequest {

  private String firstName;
  private String lastName;
}
