/*
 * The "data" of the scheduler's answer to removing a doctor.
 */
package com.cyralor.onerx.scheduler.model;

import com.google.gson.annotations.SerializedName;

/**
 * The scheduler's answer to removing a doctor.
 */
public class DeleteDoctorResponseData {
    /**
     * Filled by Gson through reflection; null when absent.
     */
    @SerializedName("message")
    private String message = null;

    public String getMessage() {
        return message;
    }
}
