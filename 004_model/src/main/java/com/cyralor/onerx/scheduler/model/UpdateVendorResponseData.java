/*
 * Holds the one message string that Gson reads from the vendor update reply; it stays null if that
 * key is missing.
 */
package com.cyralor.onerx.scheduler.model;

import com.google.gson.annotations.SerializedName;

/**
 * The scheduler's answer to updating a vendor.
 */
public class UpdateVendorResponseData {
    @SerializedName("message")
    private String message = null;

    public String getMessage() {
        return message;
    }
}
