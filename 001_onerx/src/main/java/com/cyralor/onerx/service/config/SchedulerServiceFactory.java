/*
 * Creates the scheduler service client once from the configured base URL and the shared
 * OkHttpClient, then hands out that single instance.
 */
package com.cyralor.onerx.service.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import com.cyralor.onerx.scheduler.client.SchedulerServiceApi;

import okhttp3.OkHttpClient;

/**
 * Hands out the scheduler service's client, pointed at the address the settings give.
 */
@Component
public class SchedulerServiceFactory {

    private final SchedulerServiceApi schedulerServiceApi;

    public SchedulerServiceFactory(@Value("${scheduler.service.base.url}") final String baseUrl,
            final OkHttpClient okHttpClient) {
        // Unlike the medicine factory, this client takes the URL and HTTP client directly, with no
        // separate ApiClient.
        this.schedulerServiceApi = new SchedulerServiceApi(baseUrl, okHttpClient);
    }

    public SchedulerServiceApi schedulerServiceApi() {
        return schedulerServiceApi;
    }
}
