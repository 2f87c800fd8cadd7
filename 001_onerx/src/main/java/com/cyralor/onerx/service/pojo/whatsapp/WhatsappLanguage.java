/*
 * policy starts as deterministic and code is unset; a null code is left out of the JSON.
 */
package com.cyralor.onerx.service.pojo.whatsapp;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Language of a WhatsApp template, e.g. code "en". */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WhatsappLanguage {

  private String code;
  private String policy = "deterministic";
}
