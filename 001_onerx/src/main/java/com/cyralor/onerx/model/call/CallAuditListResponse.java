/*
 * Jackson envelope wrapping a list of call records under data. A null list leaves data out
 * entirely.
 */
package com.cyralor.onerx.model.call;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/** Response body listing the calls of a prescription. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CallAuditListResponse {

    /**
     * An empty list still serializes as []; only null is dropped.
     */
    @JsonProperty("data")
    private List<CallAudit> data;
}
