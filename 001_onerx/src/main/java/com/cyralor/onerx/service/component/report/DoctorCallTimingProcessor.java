/*
 * Sums connected call time per doctor. loadDoctorCallTiming walks each doctor's calls and adds
 * what callMillis gives for one call. It keeps the doctors in the iteration order of the given
 * map.
 */
package com.cyralor.onerx.service.component.report;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.model.call.CallAudit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Adds up the time each doctor spent on calls with patients, for the performance report.
 */
@Component(DoctorCallTimingProcessor.BEAN_NAME)
public class DoctorCallTimingProcessor {

    public static final String BEAN_NAME = "doctorCallTimingProcessor";

    /**
     * Total connected call time in milliseconds, by doctor id: each call's duration (seconds), or
     * when it has none, its end minus its start time ("yyyy-MM-dd HH:mm:ss"); calls with neither
     * count 0.
     */
    public Map<String, Long> loadDoctorCallTiming(final Map<String, List<CallAudit>> callsByDoctor) {
        final Map<String, Long> timings = new LinkedHashMap<>();
        // Every doctor in the input gets an entry, 0 when none of their calls count.
        callsByDoctor.forEach((doctorId, calls) -> {
            long total = 0L;
            for (final CallAudit call : calls) {
                total += callMillis(call);
            }
            timings.put(doctorId, total);
        });
        return timings;
    }

    private static long callMillis(final CallAudit call) {
        // A recorded duration wins over the timestamps, and negatives count as 0: 95 s gives 95000
        // ms.
        if (call.getDuration() != null) {
            return Math.max(0, call.getDuration()) * 1000L;
        }
        if (StringUtils.isBlank(call.getCallStartTime()) || StringUtils.isBlank(call.getCallEndTime())) {
            return 0L;
        }
        // A null difference counts 0, and so does an end before the start.
        final Integer seconds = DateTimeUtility.getTimeDifferenceInSeconds(call.getCallStartTime(),
                call.getCallEndTime(), DateTimeUtility.YYYY_MM_DD_HH_MM_SS);
        return seconds == null ? 0L : Math.max(0, seconds) * 1000L;
    }
}
