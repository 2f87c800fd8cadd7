/*
 * Wraps every reply in one class; Gson must be given the full parameterized type, or data is not
 * built as T.
 */
package com.cyralor.onerx.scheduler.model;

import com.google.gson.annotations.SerializedName;

/**
 * The scheduler's answer to every call: its result under "data".
 */
public class SchedulerResponse<T> {
    @SerializedName("data")
    private T data = null;

    public T getData() {
        return data;
    }
}
