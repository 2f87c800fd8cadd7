/*
 * Starts with a language object and an empty recipient list, so entries can be added straight
 * away; name and namespace stay unset and are left out of the JSON while null.
 */
package com.cyralor.onerx.service.pojo.whatsapp;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/** The template to send and, per recipient group, the values of its parameters. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WhatsappTemplate {

  private String name;
  private WhatsappLanguage language = new WhatsappLanguage();
  private String namespace;
  /** Starts empty. */
  private List<WhatsappComponent> to_and_components = new ArrayList<>();
}
