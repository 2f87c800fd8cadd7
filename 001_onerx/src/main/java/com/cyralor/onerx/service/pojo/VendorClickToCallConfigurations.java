/*
 * Wraps the vendor's list of setups so it can be read and written as one object; the list is null
 * until set.
 */
package com.cyralor.onerx.service.pojo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A vendor's click-to-call setups, primary first; a second entry is the fallback. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VendorClickToCallConfigurations {

  private List<VendorClickToCallConfigurationDetails> callConfigs;
}
