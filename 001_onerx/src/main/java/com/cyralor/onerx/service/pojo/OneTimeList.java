/*
 * Gives a list of OneTime entries one named property, onetimes, so the list moves around as a
 * single object.
 */
package com.cyralor.onerx.service.pojo;

import com.cyralor.onerx.model.OneTime;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The entries of one named one-time list, as cached. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OneTimeList {

  private List<OneTime> onetimes;
}
