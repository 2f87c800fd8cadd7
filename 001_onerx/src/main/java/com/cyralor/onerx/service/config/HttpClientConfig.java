/*
 * Exposes one default-built OkHttpClient as a Spring bean, which both service factories receive
 * through their constructors.
 */
package com.cyralor.onerx.service.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient that the repositories share for their outgoing calls.
 */
@Configuration
public class HttpClientConfig {

    @Bean
    public OkHttpClient okHttpClient() {
        // Library defaults apply for timeouts and connection pooling.
        return new OkHttpClient();
    }
}
