package com.cyralor.onerx.model.notifications;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of the webhook history search. No first-commit code reads or builds its members yet.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WebhookHistoryDetails {
}
