/*
 * The "data" of the scheduler's answer to blocking a doctor.
 */
package com.cyralor.onerx.scheduler.model;

import com.google.gson.annotations.SerializedName;

/**
 * The scheduler's answer to blocking a doctor.
 */
public class BlockDoctorResponseData {
    /**
     * Filled by Gson through reflection; null when the answer has no message.
     */
    @SerializedName("message")
    private String message = null;

    public String getMessage() {
        return message;
    }
}
