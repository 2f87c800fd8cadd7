package com.cyralor.onerx.medicine.service.client.auth;

/**
 * OAuth flows that are supported by this client
 */
public enum OAuthFlow {
    /**
     * Constants keep lower camel case, so name() returns these exact spellings.
     */
    accessCode, implicit, password, application
}
