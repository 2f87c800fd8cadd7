/*
 * Client that wraps an HTTP video rooms service using OkHttp. Each public method builds a URL
 * under the configured base URL and goes through call, which writes an optional payload as JSON,
 * adds the bearer API key and parses the reply into a JsonNode. Room creation and recording search
 * map that tree onto response types with the ObjectMapper, while access links and meeting tokens
 * read one text field from it. The bean's only state is injected configuration plus the shared
 * client and mapper, so it keeps nothing per request.
 */
package com.cyralor.onerx.service.repository.video;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.model.doctor.DoctorDetails;
import com.cyralor.onerx.model.patient.PatientDetails;
import com.cyralor.onerx.service.pojo.CreateRoomRequest;
import com.cyralor.onerx.service.pojo.CreateRoomResponse;
import com.cyralor.onerx.service.pojo.RecordingListResponse;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

/**
 * Client of the video rooms service: rooms, meeting tokens and recordings. Every request carries the
 * API key as a bearer token.
 */
@Repository(VideoCallingRepository.BEAN_NAME)
public class VideoCallingRepository {

    private static final Logger log = LogManager.getLogger(VideoCallingRepository.class);

    public static final String BEAN_NAME = "videoCallingRepository";

    /**
     * Content type of every request body; a body is built only when a payload is given.
     */
    private static final MediaType JSON = MediaType.parse("application/json");

    @Value("${video.service.base.url}")
    private String baseUrl;

    @Value("${video.service.api.key}")
    private String apiKey;

    @Autowired
    private OkHttpClient okHttpClient;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * call writes the request object as JSON, and the reply tree is converted into
     * CreateRoomResponse under the injected ObjectMapper's settings.
     */
    public CreateRoomResponse createRoom(final CreateRoomRequest createRoomRequest) throws SystemException {
        return objectMapper.convertValue(call("POST", url("rooms").build(), createRoomRequest), CreateRoomResponse.class);
    }

    /** Deleting is best effort: a failure is logged only. */
    public void deleteRoom(final String roomName) {
        try {
            // Sent without a body; a non-2xx reply becomes a SystemException in call and ends in
            // the catch below, so it never reaches the caller.
            call("DELETE", url("rooms").addPathSegment(roomName).build(), null);
        } catch (SystemException e) {
            log.error("Video room {} not deleted: {}", roomName, e.getMessage());
        }
    }

    public RecordingListResponse searchRecordingsByRoomName(final String roomName) throws SystemException {
        final HttpUrl url = url("recordings").addQueryParameter("room_name", roomName).build();
        return objectMapper.convertValue(call("GET", url, null), RecordingListResponse.class);
    }

    /** A download link for a recording, valid for the given number of seconds. */
    public String getVideoAccessUrl(final String recordingId, final int validForSeconds) throws SystemException {
        final HttpUrl url = url("recordings").addPathSegment(recordingId).addPathSegment("access-link")
                .addQueryParameter("valid_for_secs", String.valueOf(validForSeconds)).build();
        // path gives a missing node when download_link is absent, and asText(null) turns that into
        // null, so a reply without the field returns null rather than throwing.
        return call("GET", url, null).path("download_link").asText(null);
    }

    public String generateMeetingTokenForPatient(final PatientDetails patient, final String roomName)
            throws SystemException {
        // The patient never joins as owner; a first name "Ana" with a null last name gives
        // user_name "Ana".
        return meetingToken(roomName, fullName(patient.getFirstName(), patient.getLastName()), patient.getId(), false);
    }

    /** The doctor joins as the room's owner. */
    public String generateMeetingTokenForDoctor(final DoctorDetails doctor, final String roomName)
            throws SystemException {
        // First name "Raj" and last name "Mehta" give "Dr. Raj Mehta". The doctor's user id comes
        // from getDoctorId, while the patient's comes from getId.
        return meetingToken(roomName, "Dr. " + fullName(doctor.getFirstName(), doctor.getLastName()),
                doctor.getDoctorId(), true);
    }

    private String meetingToken(final String roomName, final String userName, final String userId,
            final boolean owner) throws SystemException {
        // The token properties are nested under a top-level "properties" key. Map.of rejects null
        // values, but this inner HashMap accepts them, so a null user id is still sent as JSON
        // null.
        final Map<String, Object> properties = new HashMap<>();
        properties.put("room_name", roomName);
        properties.put("user_name", userName);
        properties.put("user_id", userId);
        properties.put("is_owner", owner);
        // A reply without a token field yields null, the same way getVideoAccessUrl handles a
        // missing download_link.
        return call("POST", url("meeting-tokens").build(), Map.of("properties", properties)).path("token")
                .asText(null);
    }

    private static String fullName(final String firstName, final String lastName) {
        // Null parts become empty, and the trim removes the joining space: (null, "Khan") gives "
        // Khan", then "Khan"; (null, null) gives " ", then "".
        return StringUtils.trim(StringUtils.defaultString(firstName) + " " + StringUtils.defaultString(lastName));
    }

    private HttpUrl.Builder url(final String resource) {
        // The resource is appended as one encoded path segment after the base URL's path.
        // HttpUrl.get throws IllegalArgumentException for a base URL that is not http or https.
        // Callers build the URL before call runs, so that exception is not wrapped as
        // SystemException, and deleteRoom does not catch it.
        return HttpUrl.get(baseUrl).newBuilder().addPathSegment(resource);
    }

    /** Sends the request and returns the JSON answer; a transport failure or non-2xx status throws. */
    private JsonNode call(final String method, final HttpUrl url, final Object payload) throws SystemException {
        try {
            // OkHttp needs a body for POST, and every POST here passes a payload; GET and DELETE
            // go with a null body.
            final RequestBody body = payload == null ? null
                    : RequestBody.create(JSON, objectMapper.writeValueAsString(payload));
            final Request request = new Request.Builder().url(url).method(method, body)
                    .addHeader("Authorization", "Bearer " + apiKey).addHeader("accept", "application/json").build();
            // try-with-resources closes the response, and with it the connection, also when the
            // status check below throws.
            try (Response response = okHttpClient.newCall(request).execute()) {
                // The body is read before the status check so the error message can carry the
                // service's reply text.
                final String text = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    throw new SystemException("Video service answered HTTP " + response.code() + " to " + method + " "
                            + url.encodedPath() + ": " + text);
                }
                // A blank success body becomes an empty object node, for example a DELETE answered
                // with no content. Callers' path lookups then find missing nodes instead of
                // failing on null.
                return StringUtils.isBlank(text) ? objectMapper.createObjectNode() : objectMapper.readTree(text);
            }
        } catch (SystemException e) {
            // Rethrown unchanged so the status error built above is not logged and wrapped a
            // second time by the next catch.
            throw e;
        } catch (Exception e) {
            log.error("Error while calling video service {} {}", method, url, e);
            // Every other failure (I/O, payload serialisation, JSON parsing) is logged with its
            // stack trace and wrapped, so callers handle one checked type.
            throw new SystemException("Video service call failed: " + e.getMessage(), e);
        }
    }
}
