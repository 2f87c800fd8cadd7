/*
 * Spring Boot entry point. It scans every package under com.cyralor.onerx for beans and enables
 * @Async methods to run off the calling thread.
 */
package com.cyralor.onerx.service;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Starts the service: the Jersey API under /api/1rx and the pages under /app.
 */
@SpringBootApplication(scanBasePackages = "com.cyralor.onerx")
@EnableAsync
public class OnerxApplication {

    public static void main(final String[] args) {
        SpringApplication.run(OnerxApplication.class, args);
    }
}
