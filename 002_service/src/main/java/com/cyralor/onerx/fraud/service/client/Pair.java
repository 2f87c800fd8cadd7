package com.cyralor.onerx.fraud.service.client;

/**
 * One query parameter that an auth class adds to a request (Authentication.applyToParams).
 * No caller builds or reads one yet.
 */
public class Pair {
}
