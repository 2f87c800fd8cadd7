/*
 * Gives a vendor's VendorOneTime entries one property, vendorOneTimes, so the list is stored and
 * read back as a single object.
 */
package com.cyralor.onerx.service.pojo;

import com.cyralor.onerx.model.VendorOneTime;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The entries of one vendor's one-time list, as cached. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VendorOneTimeList {

  private List<VendorOneTime> vendorOneTimes;
}
