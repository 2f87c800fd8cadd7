/*
 * Holds the filters for a transcription audit report (a vendor, a doctor and an audit date window)
 * on top of the inherited data-table search fields; the dates stay unparsed strings.
 */
package com.cyralor.onerx.model.report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.cyralor.onerx.model.search.DataTableSearchRequest;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TranscriptionAuditReportRequest extends DataTableSearchRequest {
    @JsonProperty("vendorId")
    private String vendorId;
    @JsonProperty("doctorId")
    private String doctorId;
    @JsonProperty("auditDateAfter")
    private String auditDateAfter;
    @JsonProperty("auditDateBefore")
    private String auditDateBefore;

    /**
     * Sets only the four filters; the inherited search fields keep their defaults.
     */
    public TranscriptionAuditReportRequest(String vendorId, String doctorId, String auditDateAfter, String auditDateBefore) {
        this.vendorId = vendorId;
        this.doctorId = doctorId;
        this.auditDateAfter = auditDateAfter;
        this.auditDateBefore = auditDateBefore;
    }

    /**
     * Jackson builds instances through this no-argument constructor.
     */
    public TranscriptionAuditReportRequest() {
    }
}
