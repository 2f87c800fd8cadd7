/*
 * The JSON body for assignDoctor and reassignDoctor. Only setters exist, so it is write-only.
 */
package com.cyralor.onerx.scheduler.model;

import com.google.gson.annotations.SerializedName;

/**
 * Asks for the doctors to offer a prescription to (assign and reassign).
 */
public class AssignDoctorRequest {
    /**
     * Written as "vendor_id"; left out of the JSON when unset, as Gson skips nulls by default.
     */
    @SerializedName("vendor_id")
    private String vendorId = null;

    @SerializedName("prescription_id")
    private String prescriptionId = null;

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public void setPrescriptionId(String prescriptionId) {
        this.prescriptionId = prescriptionId;
    }
}
