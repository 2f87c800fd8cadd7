/*
 * A name and value pair read from JSON with unknown keys ignored; both are strings, and no typed
 * parsing happens here.
 */
package com.cyralor.onerx.service.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One named setting of a vendor. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VendorProperties {

  private String propertyName;
  private String propertyValue;
}
