/*
 * Has OneTime's JSON shape but no builder. Build it with setters or with the two-argument
 * constructor, which takes name then value in declared order, so reordering the fields would swap
 * callers' arguments.
 */
package com.cyralor.onerx.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One entry of a vendor's own lookup list (e.g. its hold or reject reasons): the vendor-scoped
 * counterpart of {@link OneTime}, with the same name and value.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VendorOneTime {
  @JsonProperty("name")
  private String name;

  @JsonProperty("value")
  private String value;
}
