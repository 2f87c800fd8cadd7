/*
 * Per doctor, turns history entries into [from, to] spans and sorts them by start. A single sweep
 * then extends the current span while the next one starts at or before its end, and emits a timing
 * whenever a gap appears. The result is disjoint stretches in start order, so summing their
 * totalTime gives working time without double counting.
 */
package com.cyralor.onerx.service.component.report;

import com.cyralor.onerx.model.doctor.DoctorActivityTiming;
import com.cyralor.onerx.model.prescription.PrescriptionAuditHistory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Turns the doctors' prescription assignment history into the time they spent working on
 * prescriptions (the productive time of the performance report).
 */
@Component(DoctorRxTimingProcessor.BEAN_NAME)
public class DoctorRxTimingProcessor {

    public static final String BEAN_NAME = "doctorRxTimingProcessor";

    static final String PRESCRIPTION = "PRESCRIPTION";

    /**
     * For each doctor id, one "PRESCRIPTION" timing per stretch of work: each history entry spans
     * its assignment time to its update time, and overlapping or touching spans (several entries
     * of one assignment, prescriptions held at once) merge, so no time counts twice. Entries
     * without both times, or updated before assigned, are skipped.
     */
    public Map<String, List<DoctorActivityTiming>> loadDoctorRxWorkingTime(
            final Map<String, List<PrescriptionAuditHistory>> historyByDoctor) {
        final Map<String, List<DoctorActivityTiming>> timings = new LinkedHashMap<>();
        historyByDoctor.forEach((doctorId, history) -> {
            // Each span is a two-element array {start, end} in milliseconds. Merging writes the
            // new end into the current array.
            final List<long[]> spans = new ArrayList<>();
            for (final PrescriptionAuditHistory entry : history) {
                final Long from = entry.getAssignmentTimeMillis();
                final Long to = entry.getUpdatedTimeMillis();
                // Zero-length spans, where to equals from, are skipped as well.
                if (from != null && to != null && to > from) {
                    spans.add(new long[] { from, to });
                }
            }
            spans.sort(Comparator.comparingLong(span -> span[0]));
            final List<DoctorActivityTiming> doctorTimings = new ArrayList<>();
            long[] current = null;
            for (final long[] span : spans) {
                // Using <= merges touching spans too: {100,200} and {200,300} become {100,300}.
                // {100,300} and {150,250} stay {100,300} because the end takes the max.
                if (current != null && span[0] <= current[1]) {
                    current[1] = Math.max(current[1], span[1]);
                    continue;
                }
                if (current != null) {
                    doctorTimings.add(timing(current));
                }
                current = span;
            }
            if (current != null) {
                doctorTimings.add(timing(current));
            }
            // A doctor with no usable entries still gets an empty list.
            timings.put(doctorId, doctorTimings);
        });
        return timings;
    }

    private static DoctorActivityTiming timing(final long[] span) {
        // Always positive, since only spans with to > from get in and merging only moves the end
        // forward.
        return DoctorActivityTiming.builder().activity(PRESCRIPTION).totalTime(span[1] - span[0]).build();
    }
}
