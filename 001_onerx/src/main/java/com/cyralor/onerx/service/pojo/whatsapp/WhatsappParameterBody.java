/*
 * type starts as text, so only value needs to be set.
 */
package com.cyralor.onerx.service.pojo.whatsapp;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A text value for a template body placeholder. */
@Data
@NoArgsConstructor
public class WhatsappParameterBody {

  private String type = "text";
  private String value;
}
