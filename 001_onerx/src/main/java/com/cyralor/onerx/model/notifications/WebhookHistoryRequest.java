package com.cyralor.onerx.model.notifications;

import com.cyralor.onerx.model.search.DataTableSearchRequest;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Filter of the paged webhook history search. No first-commit code reads filters of its own yet,
 * so it carries only the data table paging.
 */
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebhookHistoryRequest extends DataTableSearchRequest {
}
