/*
 * The JSON body for both addDoctor and removeDoctor.
 */
package com.cyralor.onerx.scheduler.model;

import com.google.gson.annotations.SerializedName;

/**
 * A doctor to add to or remove from a vendor's pool.
 */
public class DoctorRequest {
    /**
     * The doctor's id, written as "id"; unset fields are left out, as Gson skips nulls.
     */
    @SerializedName("id")
    private String id = null;

    @SerializedName("vendor_id")
    private String vendorId = null;

    public void setId(String id) {
        this.id = id;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }
}
