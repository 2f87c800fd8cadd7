/*
 * subtype and type start as url and text, so a caller only sets value.
 */
package com.cyralor.onerx.service.pojo.whatsapp;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A text value for a template's URL button. */
@Data
@NoArgsConstructor
public class WhatsappButtonParameterBody {

  private String subtype = "url";
  private String type = "text";
  private String value;
}
