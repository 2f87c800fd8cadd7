/*
 * Request body of three string ids that callers set one by one before Gson writes it as JSON under
 * snake_case keys.
 */
package com.cyralor.onerx.scheduler.model;

import com.google.gson.annotations.SerializedName;

/**
 * Frees a doctor after a prescription was reviewed, for the next one.
 */
public class ReleaseDoctorRequest {
    @SerializedName("doctor_id")
    private String doctorId = null;

    @SerializedName("vendor_id")
    private String vendorId = null;

    @SerializedName("prescription_id")
    private String prescriptionId = null;

    /**
     * A setter left uncalled keeps its field null, and Gson's default settings leave null fields
     * out of the JSON.
     */
    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public void setPrescriptionId(String prescriptionId) {
        this.prescriptionId = prescriptionId;
    }
}
