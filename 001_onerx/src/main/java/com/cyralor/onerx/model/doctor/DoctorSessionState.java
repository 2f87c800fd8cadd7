/*
 * Builder-made Jackson snapshot of a doctor's status. With NON_NULL, a doctor with nothing set
 * serializes as an empty object {}. pendingOffers reuses the WebSocketMessage type, so offers come
 * back in the form the page receives them.
 */
package com.cyralor.onerx.model.doctor;

import com.cyralor.onerx.model.WebSocketMessage;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A doctor's current availability, so a reloaded page can restore it. All fields stay null for a
 * doctor who is not in the active list (and for callers who are not doctors).
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DoctorSessionState {
  /** The active-status action: "A" (available) or "AW" (away). */
  @JsonProperty("status")
  private String status;

  /**
   * Reason given for the current break, if there is one.
   */
  @JsonProperty("breakReason")
  private String breakReason;

  /** End of the break; null for a break without an end (such as the missed-notification away). */
  @JsonProperty("breakEndTimeMillis")
  private Long breakEndTimeMillis;

  /** Order notifications offered to the doctor that have not expired or been answered yet. */
  @JsonProperty("pendingOffers")
  private List<WebSocketMessage> pendingOffers;
}
