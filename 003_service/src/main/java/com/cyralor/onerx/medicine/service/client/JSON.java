package com.cyralor.onerx.medicine.service.client;

import com.google.gson.Gson;

/**
 * The Gson that the client writes requests and reads answers with.
 */
public class JSON {
    private final Gson gson = new Gson();

    public Gson getGson() {
        return gson;
    }
}
