/*
 * Starts with the product and message type preset and with an empty template, so only the
 * template's own fields need filling in.
 */
package com.cyralor.onerx.service.pojo.whatsapp;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;
import lombok.NoArgsConstructor;

/** The message part of a WhatsappRequest: a template message. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WhatsappPayload {

  private String messaging_product = "whatsapp";
  private String type = "template";
  private WhatsappTemplate template = new WhatsappTemplate();
}
