/*
 * Pairs a vendor id with its token endpoint, as a plain holder with getters, setters and both
 * constructors.
 */
package com.cyralor.onerx.service.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A vendor's OAuth server, from which a token is fetched for calls to the vendor. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VendorAuthServerConfig {

  private String vendorId;
  /** Token endpoint; blank means the vendor has no auth server. */
  private String authUrl;
}
