/*
 * The answer to a medicine search, filled by Gson through reflection.
 */
package com.cyralor.onerx.medicine.service.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The medicines a search found, under "data".
 */
public class SearchResponse {
  /**
   * Stays null when the answer has no "data".
   */
  @SerializedName("data")
  private List<SearchItem> data = null;
}
