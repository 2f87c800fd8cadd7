/*
 * Bundles the inputs for one report build: identifiers, a millisecond time window with display
 * labels, the transcriptions bucket and prefix, and the reports bucket and key.
 */
package com.cyralor.onerx.model.reporting;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ReportBuildPayload {
    private String requestId;
    private String reportCode;
    private String vendorId;
    private String doctorId;

    /**
     * These are primitive longs, so a value left unset on the builder becomes 0.
     */
    private long fromMillis;
    private long toMillis;

    private String fromLabel;
    private String toLabel;

    private String transcriptionsBucket;
    private String transcriptionsPrefix;

    private String reportsBucket;
    private String reportKey;

    private String fileName;
}
