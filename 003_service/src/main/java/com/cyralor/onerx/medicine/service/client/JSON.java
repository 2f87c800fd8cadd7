/*
 * Holds the single Gson the client writes requests and reads answers with.
 */
package com.cyralor.onerx.medicine.service.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

/**
 * The Gson that the client writes requests and reads answers with. A number read into an untyped answer (Object)
 * stays whole when it is: 2, not 2.0.
 */
public class JSON {
    /**
     * LONG_OR_DOUBLE reads an untyped number as a Long when it is integral and as a Double
     * otherwise, so 3 becomes 3L and 0.5 becomes 0.5.
     */
    private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    public Gson getGson() {
        return gson;
    }
}
