/*
 * Adds a day filter to the shared paging fields. The two derived bounds are marked @JsonIgnore, so
 * a client can neither send them nor see them.
 */
package com.cyralor.onerx.model.report;

import com.cyralor.onerx.model.search.DataTableSearchRequest;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.time.Instant;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/** A page of the SFTP transfer history of one day. */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SFTPHistoryRequest extends DataTableSearchRequest {
  /** The day, "dd-MMM-yyyy"; today when blank. */
  private String creationDate;

  /** Midnight of that day and of the next, set by the server from creationDate. */
  @JsonIgnore private Instant creationDateStart;
  /**
   * An Instant, so both bounds are absolute points in time rather than local dates.
   */
  @JsonIgnore private Instant creationDateEnd;
}
