/*
 * Parsed from the agent-creation reply with unknown keys ignored, it holds the new agent's id
 * together with the username and password for its SIP login.
 */
package com.cyralor.onerx.service.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The SIP agent Voitekk created: its id and login. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VoitekkCreateAgentResponseData {

  private String agentId;
  private String username;
  private String password;
}
