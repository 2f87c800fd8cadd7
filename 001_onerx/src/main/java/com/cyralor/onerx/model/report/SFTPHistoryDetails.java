/*
 * Transfer record built with the Lombok builder and serialised with null fields left out, so a
 * transfer without a message omits it.
 */
package com.cyralor.onerx.model.report;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One file transfer of the SFTP history. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SFTPHistoryDetails {
  private String id;
  private String vendorId;
  private String fileName;
  /**
   * Free-form status text; no set of values is enforced here.
   */
  private String status;
  /** Error or remark of the transfer. */
  private String message;
  /** When the transfer was recorded, epoch millis. */
  private Long createdTimeMillis;
}
