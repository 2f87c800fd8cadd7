/*
 * The top of a nested tree: request, payload, template, recipient groups, parameters. Each level
 * creates its child, so getters can be chained from a new request down to the template without
 * null checks.
 */
package com.cyralor.onerx.service.pojo.whatsapp;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of a Msg91 bulk WhatsApp template send. A new request holds an empty template payload
 * (no name, language without code, no recipients) ready to be filled in.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WhatsappRequest {

  /** The sending WhatsApp number; unset means none is sent. */
  private String integrated_number;
  private String content_type = "template";
  private WhatsappPayload payload = new WhatsappPayload();
}
