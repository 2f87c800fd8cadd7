/*
 * Groups the audit rows by doctor, then replays each doctor's rows in time order as a small state
 * machine. It keeps two open-stretch markers, a login start and a break start, and emits a timing
 * each time a stretch closes. The DELETE/INSERT pair written for an action change is recognised by
 * looking one row ahead, so the sort order in timingsOf is what keeps a doctor logged in across a
 * switch. Times are clipped to the window on both sides before durations are taken.
 */
package com.cyralor.onerx.service.component.report;

import com.cyralor.onerx.model.doctor.DoctorActiveStatusVO;
import com.cyralor.onerx.model.doctor.DoctorActivityTiming;
import com.cyralor.onerx.service.constant.OnerxConstants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * Turns the doctors' availability audit rows (an action "A" or "AW" inserted or deleted at a
 * time) into timings for the performance report: "AVAILABLE" for each stretch logged in (active or
 * away) and "BREAK" for each stretch away.
 */
@Component(DoctorActivityProcessor.BEAN_NAME)
public class DoctorActivityProcessor {

    public static final String BEAN_NAME = "doctorActivityProcessor";

    static final String AVAILABLE = "AVAILABLE";
    static final String BREAK = "BREAK";

    private static final String INSERT = "INSERT";
    private static final String DELETE = "DELETE";

    /**
     * The timings of each doctor, by doctor id, clipped to the window. A stretch whose first row in
     * the window is its end began at the window start; one still open at the end runs to the
     * window end (or now, if earlier). An action change writes a DELETE and an INSERT at the same
     * time, which keeps the doctor logged in. Doctors without rows in the window get no entry.
     */
    public Map<String, List<DoctorActivityTiming>> getDoctorTimings(final List<DoctorActiveStatusVO> statuses,
            final long startCheckTime, final long endCheckTime) {
        // Rows without a doctor id or a time are dropped. LinkedHashMap keeps doctors in the order
        // they first appear.
        final Map<String, List<DoctorActiveStatusVO>> byDoctor = new LinkedHashMap<>();
        for (final DoctorActiveStatusVO status : statuses) {
            if (status.getDoctorId() != null && status.getTimeMillis() != null) {
                byDoctor.computeIfAbsent(status.getDoctorId(), k -> new ArrayList<>()).add(status);
            }
        }
        // The end is never in the future, so an open stretch counts only up to now.
        final long windowEnd = Math.min(endCheckTime, System.currentTimeMillis());
        final Map<String, List<DoctorActivityTiming>> timings = new LinkedHashMap<>();
        byDoctor.forEach((doctorId, rows) -> timings.put(doctorId, timingsOf(rows, startCheckTime, windowEnd)));
        return timings;
    }

    /**
     * Sorts the per-doctor list in place. The result keeps the order in which stretches close; at
     * the end of a window the break comes before its login.
     */
    private static List<DoctorActivityTiming> timingsOf(final List<DoctorActiveStatusVO> rows, final long windowStart,
            final long windowEnd) {
        // Oldest first; at one time the DELETE of the old action comes before the INSERT of the new.
        rows.sort(Comparator.comparing(DoctorActiveStatusVO::getTimeMillis)
                .thenComparing(r -> INSERT.equals(r.getStatusAction())));
        final List<DoctorActivityTiming> timings = new ArrayList<>();
        Long loginStart = null;
        Long breakStart = null;
        for (int i = 0; i < rows.size(); i++) {
            final DoctorActiveStatusVO row = rows.get(i);
            // Rows before the window are moved to its start: with a window start of 1000, a row at
            // 400 counts from 1000.
            final long time = Math.max(windowStart, row.getTimeMillis());
            // Start of a stretch already open when the window began (the row itself without a window).
            final long openedBefore = windowStart > 0 ? windowStart : time;
            final boolean away = OnerxConstants.AVAILABILITY_STATUS_AWAY.equals(row.getAction());
            if (INSERT.equals(row.getStatusAction())) {
                // Only the first INSERT opens the login. An INSERT while logged in, such as the
                // new action of a change, keeps the original start.
                if (loginStart == null) {
                    loginStart = time;
                }
                // An INSERT of the away action opens a break; an INSERT of any other action closes
                // an open break at this row's time.
                if (away && breakStart == null) {
                    breakStart = time;
                } else if (!away && breakStart != null) {
                    add(timings, BREAK, breakStart, time);
                    breakStart = null;
                }
            } else if (DELETE.equals(row.getStatusAction())) {
                // A DELETE with no open login means the doctor was logged in before the window, so
                // the stretch starts at openedBefore.
                if (loginStart == null) {
                    loginStart = openedBefore;
                }
                if (away) {
                    // Removing the away action ends the break, even one that began before the
                    // window.
                    add(timings, BREAK, breakStart == null ? openedBefore : breakStart, time);
                    breakStart = null;
                }
                // An action change shows as an INSERT at exactly the same raw time right after
                // this DELETE. DELETE "A" at 5000 followed by INSERT "AW" at 5000 keeps the login
                // open and lets the INSERT start a break.
                final boolean replaced = i + 1 < rows.size() && INSERT.equals(rows.get(i + 1).getStatusAction())
                        && Objects.equals(rows.get(i + 1).getTimeMillis(), row.getTimeMillis());
                if (!replaced) {
                    if (breakStart != null) {
                        add(timings, BREAK, breakStart, time);
                        breakStart = null;
                    }
                    add(timings, AVAILABLE, loginStart, time);
                    loginStart = null;
                }
            }
        }
        // Stretches still open run to windowEnd.
        if (breakStart != null) {
            add(timings, BREAK, breakStart, windowEnd);
        }
        if (loginStart != null) {
            add(timings, AVAILABLE, loginStart, windowEnd);
        }
        return timings;
    }

    private static void add(final List<DoctorActivityTiming> timings, final String activity, final long from,
            final long to) {
        // Negative spans become 0, for example a row clipped to a window start that lies after
        // windowEnd.
        timings.add(DoctorActivityTiming.builder().activity(activity).totalTime(Math.max(0L, to - from)).build());
    }
}
