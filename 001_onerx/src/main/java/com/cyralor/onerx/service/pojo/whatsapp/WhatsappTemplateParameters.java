/*
 * Holds at most four body placeholders and one button, and the snake_case field names become the
 * JSON keys; a template with more placeholders cannot be filled from this class.
 */
package com.cyralor.onerx.service.pojo.whatsapp;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Values of a template's numbered body placeholders and URL button; unset ones are left out. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WhatsappTemplateParameters {

  private WhatsappParameterBody body_1;
  private WhatsappParameterBody body_2;
  private WhatsappParameterBody body_3;
  private WhatsappParameterBody body_4;
  private WhatsappButtonParameterBody button_1;
}
