/*
 * Lists four OAuth flow kinds as plain enum constants, without fields or methods.
 */
package com.cyralor.onerx.fraud.service.client.auth;

public enum OAuthFlow {
    accessCode,
    implicit,
    password,
    application
}
