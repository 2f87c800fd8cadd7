/*
 * A mutable bean whose property map is created per instance, so callers can put entries without a
 * null check.
 */
package com.cyralor.onerx.service.pojo;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Request to create a video room; properties (exp, nbf, geo...) start empty. */
@Data
@NoArgsConstructor
public class CreateRoomRequest {

  private Map<String, Object> properties = new HashMap<>();
}
