/*
 * Extends the shared data table request with notification filters. Its equals, hashCode and
 * toString include the parent's fields, and unknown JSON properties are ignored. The Booleans are
 * boxed, so an absent countQueryEnabled or concurrencyEnabled arrives as null, not false.
 */
package com.cyralor.onerx.model.notifications;

import com.cyralor.onerx.model.DateRangeFilter;
import com.cyralor.onerx.model.search.DataTableSearchRequest;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** Filters of a paged notification search; paging, order and vendor come from the data table request. */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchNotificationRequest extends DataTableSearchRequest {
  /**
   * Filter on 1Rx's prescription id, kept separate from the vendor's own reference id below.
   */
  @JsonProperty("prescriptionId")
  private String prescriptionId;

  /**
   * Filter on the vendor's prescription reference, spelled as in NotificationDetails.
   */
  @JsonProperty("vendorPrescriptionRefrenceId")
  private String vendorPrescriptionRefrenceId;

  /** A notification status; "ALL" (any case) or blank means any status. */
  @JsonProperty("status")
  private String status;

  /** Bounds on the prescription's creation time; a search without gte starts at today. */
  @JsonProperty("dateRangeFilter")
  private DateRangeFilter dateRangeFilter;

  /** When true the total is counted; otherwise the total is the size of the page. */
  @JsonProperty("countQueryEnabled")
  private Boolean countQueryEnabled;

  /** Only notifications sent to this user; applied when concurrencyEnabled is true. */
  @JsonProperty("userId")
  private String userId;

  /** Overwritten for doctors (role "3"): true when their vendor has concurrent doctors. */
  @JsonProperty("concurrencyEnabled")
  private Boolean concurrencyEnabled;
}
