/*
 * Builds a templated email request as nested objects that Jackson writes out as the JSON body.
 * Each recipient group pairs its own addresses with the variables filled into the template, next
 * to one sender, the sending domain and the template id. Null fields are left out at every level
 * rather than sent as null.
 */
package com.cyralor.onerx.service.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A templated email sent through Msg91; the whole object is the JSON body. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Msg91EmailMessage {

  private List<Recipient> recipients;
  private Address from;
  private String domain;
  /**
   * Only this field is renamed in the JSON, to template_id; the other fields keep their Java
   * names.
   */
  @JsonProperty("template_id")
  private String templateId;

  /** The addresses one set of template variables goes to. */
  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class Recipient {
    private List<Address> to;
    private Map<String, String> variables;
  }

  /** A named email address. */
  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class Address {
    private String name;
    private String email;
  }
}
