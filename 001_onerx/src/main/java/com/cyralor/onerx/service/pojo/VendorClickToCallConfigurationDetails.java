package com.cyralor.onerx.service.pojo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One click-to-call setup of a vendor: the partner and the caller id(s) it dials from. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VendorClickToCallConfigurationDetails {

  /** KNOWLARITY, MSG91 or VOITEKK, matched exactly. */
  private String callingPartner;
  /** Used when callerIds is empty. */
  private String callerId;
  /** Caller ids rotated round-robin per vendor. */
  private List<String> callerIds;
  /** Voitekk gateway; blank means "defaultGateway". */
  private String gatewayName;
  /** The vendor's own click-to-call endpoint, used when the vendor calls through its own partner. */
  private String vendorC2cEndPoint;
}
