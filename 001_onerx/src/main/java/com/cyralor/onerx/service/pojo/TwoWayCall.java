/*
 * The snake_case field names become the JSON keys caller_id and callback_url without any renaming.
 * There is no all-args constructor, so fields are set one by one.
 */
package com.cyralor.onerx.service.pojo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Msg91 click-to-call request: dials destination first, then bridges to the destinationB numbers. */
@Data
@NoArgsConstructor
public class TwoWayCall {

  private String caller_id;
  private String destination;
  /** Starts empty, so numbers can be added straight away. */
  private List<String> destinationB = new ArrayList<>();
  private String callback_url;
}
