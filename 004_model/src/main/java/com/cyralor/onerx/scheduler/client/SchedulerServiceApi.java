/*
 * A client for the scheduler service with one method per operation: vendors are added or updated,
 * doctors added to or removed from a pool, and prescriptions held, assigned or reassigned to
 * doctors. Every public method hands its request object, path and the full generic answer type to
 * call(), which sends the object as JSON to the base path plus the path and reads the answer back
 * with Gson. The methods keep no state of their own beyond the base path, the OkHttp client and
 * the Gson, so they can be called in any order, and each failure arrives as an ApiException.
 */
package com.cyralor.onerx.scheduler.client;

import java.io.IOException;
import java.lang.reflect.Type;

import com.cyralor.onerx.scheduler.model.AddDoctorResponseData;
import com.cyralor.onerx.scheduler.model.AddVendorResponseData;
import com.cyralor.onerx.scheduler.model.AssignDoctorRequest;
import com.cyralor.onerx.scheduler.model.AssignDoctorResponseData;
import com.cyralor.onerx.scheduler.model.BlockDoctorRequest;
import com.cyralor.onerx.scheduler.model.BlockDoctorResponseData;
import com.cyralor.onerx.scheduler.model.DeleteDoctorResponseData;
import com.cyralor.onerx.scheduler.model.DoctorRequest;
import com.cyralor.onerx.scheduler.model.DoctorResponseData;
import com.cyralor.onerx.scheduler.model.HoldPrescriptionRequest;
import com.cyralor.onerx.scheduler.model.HoldPrescriptionResponseData;
import com.cyralor.onerx.scheduler.model.ReassignDoctorResponseData;
import com.cyralor.onerx.scheduler.model.ReleaseDoctorRequest;
import com.cyralor.onerx.scheduler.model.ReleaseDoctorResponseData;
import com.cyralor.onerx.scheduler.model.SchedulerResponse;
import com.cyralor.onerx.scheduler.model.UpdateVendorRequest;
import com.cyralor.onerx.scheduler.model.UpdateVendorResponseData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The scheduler service's operations: it keeps each vendor's pool of doctors and picks, blocks, holds and
 * releases them for prescriptions. Every call sends its request as JSON and reads the answer's "data".
 */
public class SchedulerServiceApi {

    /**
     * Content type of every request body, since each operation sends JSON.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String basePath;
    private final OkHttpClient httpClient;
    /**
     * A plain Gson with default settings, unlike the medicine client's JSON class; the answer
     * types here are concrete, so untyped number reading does not come into play.
     */
    private final Gson gson = new Gson();

    public SchedulerServiceApi(final String basePath, final OkHttpClient httpClient) {
        this.basePath = basePath;
        this.httpClient = httpClient;
    }

    public SchedulerResponse<AddVendorResponseData> addVendor(final DoctorResponseData body) throws ApiException {
        // The anonymous TypeToken subclass keeps the generic argument, so Gson fills "data" as
        // AddVendorResponseData rather than as a bare map.
        return call("POST", "/vendors", body, new TypeToken<SchedulerResponse<AddVendorResponseData>>() { }.getType());
    }

    public SchedulerResponse<UpdateVendorResponseData> updateVendor(final UpdateVendorRequest body) throws ApiException {
        // Sent with PUT to the same path that addVendor posts to.
        return call("PUT", "/vendors", body, new TypeToken<SchedulerResponse<UpdateVendorResponseData>>() { }.getType());
    }

    public SchedulerResponse<AddDoctorResponseData> addDoctor(final DoctorRequest body) throws ApiException {
        return call("POST", "/doctors", body, new TypeToken<SchedulerResponse<AddDoctorResponseData>>() { }.getType());
    }

    public SchedulerResponse<DeleteDoctorResponseData> removeDoctor(final DoctorRequest body) throws ApiException {
        // Sends a JSON body even with DELETE, since call() always attaches one.
        return call("DELETE", "/doctors", body, new TypeToken<SchedulerResponse<DeleteDoctorResponseData>>() { }.getType());
    }

    public SchedulerResponse<BlockDoctorResponseData> blockDoctor(final BlockDoctorRequest body) throws ApiException {
        // The request names the doctor, vendor and prescription, so the block applies to that one
        // prescription.
        return call("POST", "/doctors/block", body, new TypeToken<SchedulerResponse<BlockDoctorResponseData>>() { }.getType());
    }

    public SchedulerResponse<ReleaseDoctorResponseData> releaseDoctor(final ReleaseDoctorRequest body) throws ApiException {
        return call("POST", "/doctors/release", body, new TypeToken<SchedulerResponse<ReleaseDoctorResponseData>>() { }.getType());
    }

    public SchedulerResponse<HoldPrescriptionResponseData> hold(final HoldPrescriptionRequest body) throws ApiException {
        // Returns only the scheduler's message; nothing here tracks the hold.
        return call("POST", "/prescriptions/hold", body,
                new TypeToken<SchedulerResponse<HoldPrescriptionResponseData>>() { }.getType());
    }

    public SchedulerResponse<AssignDoctorResponseData> assignDoctor(final AssignDoctorRequest body) throws ApiException {
        // The doctor ids picked come back in the data's doctor_ids list.
        return call("POST", "/prescriptions/assign", body,
                new TypeToken<SchedulerResponse<AssignDoctorResponseData>>() { }.getType());
    }

    /**
     * Takes the same request type as assignDoctor but posts to a separate path and reads a
     * different answer type.
     */
    public SchedulerResponse<ReassignDoctorResponseData> reassignDoctor(final AssignDoctorRequest body) throws ApiException {
        return call("POST", "/prescriptions/reassign", body,
                new TypeToken<SchedulerResponse<ReassignDoctorResponseData>>() { }.getType());
    }

    /**
     * The URL is basePath plus path with no query; the body is always sent, and a null body is
     * written as the JSON literal null.
     */
    private <T> T call(final String method, final String path, final Object body, final Type type) throws ApiException {
        final Request request = new Request.Builder().url(basePath + path)
                .method(method, RequestBody.create(JSON, gson.toJson(body))).build();
        // try-with-resources closes the response on every path out of the block, thrown exceptions
        // included.
        try (Response response = httpClient.newCall(request).execute()) {
            final String text = response.body() == null ? null : response.body().string();
            if (!response.isSuccessful()) {
                // Not an IOException, so it passes the catch below and reaches the caller with the
                // status, headers and raw body.
                throw new ApiException(response.message(), null, response.code(), response.headers().toMultimap(), text);
            }
            // An empty body makes Gson return null rather than throw.
            return gson.fromJson(text, type);
        } catch (final IOException e) {
            // A network or read failure gives code 0 and no headers or body.
            throw new ApiException(e);
        }
    }
}
