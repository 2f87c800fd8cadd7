/*
 * The JSON body for blockDoctor, naming one doctor, the vendor and the prescription.
 */
package com.cyralor.onerx.scheduler.model;

import com.google.gson.annotations.SerializedName;

/**
 * Blocks one doctor for a prescription the doctor was offered.
 */
public class BlockDoctorRequest {
    /**
     * Written as "block_doctor_id"; an unset field is left out of the JSON, as Gson skips nulls by
     * default.
     */
    @SerializedName("block_doctor_id")
    private String blockDoctorId = null;

    @SerializedName("vendor_id")
    private String vendorId = null;

    @SerializedName("prescription_id")
    private String prescriptionId = null;

    public void setBlockDoctorId(String blockDoctorId) {
        this.blockDoctorId = blockDoctorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public void setPrescriptionId(String prescriptionId) {
        this.prescriptionId = prescriptionId;
    }
}
