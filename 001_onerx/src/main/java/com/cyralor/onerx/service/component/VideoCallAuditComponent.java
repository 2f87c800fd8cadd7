/*
 * Updates the doctor's join, leave and running total in a video room, found by its URL. A status
 * call looks up the room, parses its room details JSON, changes the timestamps in it and writes
 * the whole JSON back before saving the row. Whether the doctor is in the room comes only from the
 * stored join and leave times. Calls must therefore come as join, then leave; an extra call in
 * either direction is dropped instead of counted.
 */
package com.cyralor.onerx.service.component;

import com.cyralor.onerx.service.constant.OnerxConstants;
import com.cyralor.onerx.service.entity.VideoCallAuditEntity;
import com.cyralor.onerx.service.repository.VideoCallAuditRepository;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps the doctor's time in a video consultation room: when the doctor joined, when the doctor
 * last left and the total time spent in the room. The room row has no columns for these, so they
 * are kept in its room details JSON (doctorJoinedTimeMillis, doctorLeftTimeMillis,
 * doctorCallTimeMillis).
 */
@Component(VideoCallAuditComponent.BEAN_NAME)
public class VideoCallAuditComponent {

    private static final Logger log = LogManager.getLogger(VideoCallAuditComponent.class);

    public static final String BEAN_NAME = "videoCallAuditComponent";

    /**
     * All three values are epoch milliseconds, kept next to whatever other keys the room details
     * JSON already holds.
     */
    static final String JOINED = "doctorJoinedTimeMillis";
    static final String LEFT = "doctorLeftTimeMillis";
    static final String TOTAL = "doctorCallTimeMillis";

    private static final String BY_URL = "select v from VideoCallAuditEntity v where v.url = :url";

    @Resource(name = VideoCallAuditRepository.BEAN_NAME)
    private VideoCallAuditRepository videoCallAuditRepository;

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * DOCTOR_JOINED opens a stay in the room (a second join while in it is ignored); DOCTOR_LEFT
     * closes the open stay and adds its length to the total (a leave with no open stay is
     * ignored). Other statuses and rooms not found change nothing; failures are only logged.
     */
    public void updateDoctorCallTiming(final String videoConsultationUrl, final String status) {
        // Only the two doctor statuses are handled; any other status and a blank URL return before
        // the database is queried.
        if (StringUtils.isBlank(videoConsultationUrl) || (!OnerxConstants.DOCTOR_JOINED.equals(status)
                && !OnerxConstants.DOCTOR_LEFT.equals(status))) {
            return;
        }
        try {
            // At most one row is fetched, so if several rooms share the URL only the first one
            // returned gets the timing.
            final List<VideoCallAuditEntity> rooms = entityManager.createQuery(BY_URL, VideoCallAuditEntity.class)
                    .setParameter("url", videoConsultationUrl).setMaxResults(1).getResultList();
            if (rooms.isEmpty()) {
                log.info("No video room found for {}; doctor call timing not recorded.", videoConsultationUrl);
                return;
            }
            final VideoCallAuditEntity room = rooms.get(0);
            final JsonNode parsed = StringUtils.isBlank(room.getRoomDetails()) ? null
                    : objectMapper.readTree(room.getRoomDetails());
            // Blank details, and details that parse to something other than a JSON object (an
            // array or a plain value), are replaced by an empty object; an object keeps all its
            // other keys.
            final ObjectNode details = parsed instanceof ObjectNode ? (ObjectNode) parsed
                    : objectMapper.createObjectNode();
            final long now = System.currentTimeMillis();
            // The doctor is in the room when a join time exists and there is either no leave time
            // or one older than the join. For example, joined 5000 and left 3000 means in the
            // room; joined 5000 and left 8000 means out.
            final boolean inRoom = details.hasNonNull(JOINED)
                    && (!details.hasNonNull(LEFT) || details.get(LEFT).asLong() < details.get(JOINED).asLong());
            if (OnerxConstants.DOCTOR_JOINED.equals(status)) {
                if (inRoom) {
                    return;
                }
                details.put(JOINED, now);
            } else {
                if (!inRoom) {
                    return;
                }
                // A clock that moved backwards gives a stay of 0, not a negative one. For example,
                // joined 10000, now 40000 and a stored total of 20000 give a stay of 30000 and a
                // new total of 50000.
                final long stay = Math.max(0L, now - details.get(JOINED).asLong());
                details.put(LEFT, now);
                // A missing total counts as 0, so the first leave sets the total to the length of
                // the first stay.
                details.put(TOTAL, details.path(TOTAL).asLong(0L) + stay);
            }
            room.setRoomDetails(objectMapper.writeValueAsString(details));
            videoCallAuditRepository.save(room);
        } catch (Exception e) {
            // A parse, query or save failure is swallowed after logging, so the caller's status
            // change goes on even when the timing is lost.
            log.error("Could not record doctor call timing {} for {}", status, videoConsultationUrl, e);
        }
    }
}
