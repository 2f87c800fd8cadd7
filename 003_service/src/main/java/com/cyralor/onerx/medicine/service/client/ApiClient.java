/*
 * A small HTTP client that the generated API classes pass each call to. execute() builds the URL
 * from the base path, the path and the non-null query parameters, sends any body but a GET's as
 * JSON written by the shared Gson, and turns the answer into the requested type. Any non-2xx
 * answer or I/O failure becomes an ApiException, so callers handle every failure in one catch.
 */
package com.cyralor.onerx.medicine.service.client;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the API classes' calls to the medicine service at its base path, as JSON, and reads the answers.
 */
public class ApiClient {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Joined to each path as is, so it must not end with a slash when paths start with one.
     */
    private final String basePath;
    private final OkHttpClient httpClient;
    private final JSON json = new JSON();

    public ApiClient(final String basePath, final OkHttpClient httpClient) {
        this.basePath = basePath;
        this.httpClient = httpClient;
    }

    public JSON getJSON() {
        return json;
    }

    /**
     * Calls path with the query parameters that are not null and, for POST, the body as JSON; returns the
     * answer read as returnType, or null when returnType is null. An answer other than 2xx throws.
     */
    public <T> T execute(final String method, final String path, final Map<String, Object> query, final Object body,
            final Type returnType) throws ApiException {
        // HttpUrl.get throws IllegalArgumentException when basePath plus path is not a valid URL.
        // The query map must not be null; callers pass an empty map when there are no parameters.
        final HttpUrl.Builder url = HttpUrl.get(basePath + path).newBuilder();
        query.forEach((name, value) -> {
            if (value != null) {
                // Values are written with String.valueOf, so limit 10 becomes "10" and a Boolean
                // becomes "true" or "false".
                url.addQueryParameter(name, String.valueOf(value));
            }
        });
        // A GET goes without a body; any other method sends the body as JSON, and a null body is
        // written as the JSON literal null.
        final RequestBody requestBody = "GET".equals(method) ? null
                : RequestBody.create(JSON_TYPE, json.getGson().toJson(body));
        final Request request = new Request.Builder().url(url.build()).method(method, requestBody).build();
        // try-with-resources closes the response, and with it the connection, on every path out of
        // the block.
        try (Response response = httpClient.newCall(request).execute()) {
            final String text = response.body() == null ? null : response.body().string();
            if (!response.isSuccessful()) {
                // Carries the status code, headers and raw body text; it is not an IOException, so
                // the catch below lets it through unchanged.
                throw new ApiException(response.message(), null, response.code(), response.headers().toMultimap(), text);
            }
            // A null returnType, as prefetch uses, still reads the body and checks the status but
            // returns nothing.
            return returnType == null ? null : json.getGson().fromJson(text, returnType);
        } catch (final IOException e) {
            // A network or read failure leaves the code at 0 and the headers and body null.
            throw new ApiException(e);
        }
    }
}
