/*
 * The JSON body for hold, naming the vendor and the prescription.
 */
package com.cyralor.onerx.scheduler.model;

import com.google.gson.annotations.SerializedName;

/**
 * Puts a prescription on hold in the vendor's queue.
 */
public class HoldPrescriptionRequest {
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
