package com.cyralor.onerx.service.pojo.whatsapp;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Recipients of a template send and the parameter values they all get. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WhatsappComponent {

  /** Phone numbers with country code. */
  private List<String> to;
  /** Starts with no parameter set. */
  private WhatsappTemplateParameters components = new WhatsappTemplateParameters();
}
