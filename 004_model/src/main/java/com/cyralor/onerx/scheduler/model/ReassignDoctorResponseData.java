/*
 * Holds the list of doctor ids that Gson reads from JSON; there is no setter, so the list stays
 * null if the key is absent.
 */
package com.cyralor.onerx.scheduler.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The doctors the scheduler picked for a prescription on hold.
 */
public class ReassignDoctorResponseData {
    @SerializedName("doctor_ids")
    private List<String> doctorIds = null;

    public List<String> getDoctorIds() {
        return doctorIds;
    }
}
