/*
 * Gatekeeper for integration calls. verify returns normally only when the supplied key, trimmed,
 * equals the configured key, trimmed; otherwise it throws ForbiddenAccessException.
 */
package com.cyralor.onerx.service.util;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Checks the API key that the onboarding system sends to the integration API (DoctorOnboardingIntegrationService)
 * against the setting onerx.integration.api.key. With no key configured every call is refused.
 */
@Component("integrationAuthUtil")
public class IntegrationAuthUtil {

    private static final Logger log = LogManager.getLogger(IntegrationAuthUtil.class);

    /**
     * The empty default lets the application start without the setting; a blank value then refuses
     * every call instead of failing start-up.
     */
    @Value("${onerx.integration.api.key:}")
    private String integrationApiKey;

    /** Refuses a blank or wrong key; the comparison takes the same time wherever the keys differ. */
    public void verify(final String apiKey) throws ForbiddenAccessException {
        // Checked first, so with no key configured even a supplied key is refused with the
        // not-enabled message.
        if (StringUtils.isBlank(integrationApiKey)) {
            log.error("Integration call refused: onerx.integration.api.key is not set.");
            throw new ForbiddenAccessException("Integration API is not enabled.");
        }
        if (StringUtils.isBlank(apiKey) || !MessageDigest.isEqual(apiKey.trim().getBytes(StandardCharsets.UTF_8),
                integrationApiKey.trim().getBytes(StandardCharsets.UTF_8))) {
            // Neither key is written to the log.
            log.info("Integration call refused: invalid API key.");
            throw new ForbiddenAccessException("Invalid integration API key.");
        }
    }
}
