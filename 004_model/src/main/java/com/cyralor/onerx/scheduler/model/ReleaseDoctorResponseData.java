/*
 * Holds the one message string that Gson reads from the reply; it stays null if that key is
 * absent.
 */
package com.cyralor.onerx.scheduler.model;

import com.google.gson.annotations.SerializedName;

/**
 * The scheduler's answer to releasing a doctor.
 */
public class ReleaseDoctorResponseData {
    @SerializedName("message")
    private String message = null;

    public String getMessage() {
        return message;
    }
}
