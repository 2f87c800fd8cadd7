/*
 * Keeps a doctor's checklist as an open, ordered map of keys to raw JSON values, so any set of
 * items can be stored without a Java type for each item.
 */
package com.cyralor.onerx.model.prescription;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import java.util.LinkedHashMap;
import java.util.Map;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The checklist a doctor fills in before approving or rejecting a prescription. It is stored as
 * JSON and returned as sent: every item is kept under its own key, in the order given.
 */
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class ConsultationChecklist {
  /**
   * Insertion-ordered; a key sent twice keeps its first position but takes the later value.
   */
  private final Map<String, Object> items = new LinkedHashMap<>();

  @JsonAnyGetter
  public Map<String, Object> getItems() {
    return items;
  }

  @JsonAnySetter
  public void setItem(final String key, final Object value) {
    items.put(key, value);
  }
}
