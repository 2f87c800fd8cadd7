/*
 * Builds one doctor's call and productivity dashboard for four IST-day periods: today, yesterday,
 * the last seven days and this month. The caller's doctor id is first widened to every doctor row
 * sharing its onboard doctor id. Prescriptions, calls and audits for that set are then read in one
 * pass over a window long enough for all four periods. Each call is folded into a per-day bucket,
 * and each prescription is added to the day of its first call. Each period is then the sum of the
 * day buckets inside its date range. The clock and audit minimum can be replaced in tests.
 */
package com.cyralor.onerx.service.component.dashboard;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.model.dashboard.DoctorCallSummary;
import com.cyralor.onerx.model.dashboard.DoctorCallSummaryPeriod;
import com.cyralor.onerx.model.dashboard.LabelCount;
import com.cyralor.onerx.service.component.UserContext;
import com.cyralor.onerx.service.component.report.TranscriptionComplianceParser;
import com.cyralor.onerx.service.entity.DoctorEntity;
import com.cyralor.onerx.service.pojo.dashboard.CallSummaryAuditRow;
import com.cyralor.onerx.service.pojo.dashboard.CallSummaryCallRow;
import com.cyralor.onerx.service.pojo.dashboard.CallSummaryPrescriptionRow;
import com.cyralor.onerx.service.repository.DoctorCallSummarySqlRepository;
import com.cyralor.onerx.service.repository.DoctorRepository;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Aggregates the doctor's call and productivity summary into period buckets for today /
 * yesterday / last 7 days / this month, using IST days.
 */
@Component(DoctorCallSummaryComponent.BEAN_NAME)
public class DoctorCallSummaryComponent extends UserContext {

  private static final Logger log = LogManager.getLogger(DoctorCallSummaryComponent.class);

  public static final String BEAN_NAME = "doctorCallSummaryComponent";

  /**
   * Compared trimmed and case-insensitively, so " Completed " also counts as connected; every
   * other status is a failed call.
   */
  static final String CONNECTED_STATUS = "completed";
  /**
   * A connected call shorter than this many seconds, including a null duration read as zero,
   * counts as short.
   */
  static final int SHORT_CALL_SECONDS = 60;
  static final int TOP_FAILURE_REASONS = 5;
  static final int TOP_MISSED = 3;
  static final int REASON_MAX_LENGTH = 60;

  @Resource(name = "doctorCallSummarySqlRepository")
  private DoctorCallSummarySqlRepository sqlRepository;

  @Resource(name = "doctorRepository")
  private DoctorRepository doctorRepository;

  @Resource(name = "transcriptionComplianceParser")
  private TranscriptionComplianceParser complianceParser;

  /**
   * Fewer audited calls than this in a period leave its audit score null; the field initializer
   * keeps 5 when the bean is built without Spring.
   */
  @Value("${doctor.call.summary.audit.minimum:5}")
  private int auditMinimum = 5;

  /**
   * Read at the start and end of a request, both as "now" for the summary and to time the
   * computation for the log.
   */
  private LongSupplier clock = System::currentTimeMillis;

  public DoctorCallSummary getMyCallSummary() throws ForbiddenAccessException {
    final String doctorId = getDoctorId();
    // A caller with no doctor id is refused before any repository is queried.
    if (StringUtils.isBlank(doctorId)) {
      throw new ForbiddenAccessException("Only a doctor can view the call summary.");
    }
    final Identity identity = resolveIdentity(doctorId);
    final long started = clock.getAsLong();
    final DoctorCallSummary summary = compute(identity.doctorIds, started);
    log.info("Doctor call summary computed for {} ({} doctor rows) in {} ms",
        identity.key, identity.doctorIds.size(), clock.getAsLong() - started);
    return summary;
  }

  /**
   * The owner's identity key is {@code onboard_doctor_id} when set; all doctor rows sharing it
   * are folded into one id set together with the given doctor id.
   */
  Identity resolveIdentity(final String doctorId) {
    // Insertion order keeps the given doctor id first and drops repeats when the sibling rows
    // include it again.
    final Set<String> ids = new LinkedHashSet<>();
    ids.add(doctorId);
    String key = doctorId;
    final Optional<DoctorEntity> self = doctorRepository.findById(doctorId);
    // Without an onboard id, the key stays the doctor id and the set holds just that one id.
    if (self.isPresent() && StringUtils.isNotBlank(self.get().getOnboardDoctorId())) {
      key = self.get().getOnboardDoctorId();
      for (final DoctorEntity d : doctorRepository.findAllByOnboardDoctorId(key)) {
        if (StringUtils.isNotBlank(d.getId())) {
          ids.add(d.getId());
        }
      }
    }
    return new Identity(key, new ArrayList<>(ids));
  }

  static final class Identity {
    final String key;
    final List<String> doctorIds;

    Identity(final String key, final List<String> doctorIds) {
      this.key = key;
      this.doctorIds = doctorIds;
    }
  }

  /**
   * Pure aggregation over the raw rows. Prescriptions are fetched over the union window
   * (from the earlier of six days ago and the month start, to today); calls use the same window
   * so every period is a date filter of one pass.
   */
  DoctorCallSummary compute(final List<String> doctorIds, final long nowMillis) {
    // The window runs from the earlier of six days ago and the first of the month: on the 3rd, six
    // days back falls in the previous month and is used; on the 20th, the 1st is earlier and is
    // used.
    final LocalDate today = DateTimeUtility.istLocalDate(nowMillis);
    final LocalDate monthStart = today.withDayOfMonth(1);
    final LocalDate weekStart = today.minusDays(6);
    final LocalDate windowStart = weekStart.isBefore(monthStart) ? weekStart : monthStart;
    final long fromMillis = DateTimeUtility.istStartOfDayMillis(windowStart);

    final Map<LocalDate, DayBucket> buckets = new TreeMap<>();

    final Set<String> doctorSet = new HashSet<>(doctorIds);
    final List<CallSummaryPrescriptionRow> prescriptions =
        sqlRepository.findPrescriptions(doctorIds, fromMillis);
    // Duplicate prescription ids keep the first row, so a repeated id does not make the map
    // collector throw.
    final Map<String, CallSummaryPrescriptionRow> byRxId = prescriptions.stream()
        .collect(Collectors.toMap(CallSummaryPrescriptionRow::getId, p -> p, (a, b) -> a));

    // Calls are fetched for our own prescriptions only; a call linked to a doctor outside the
    // owner's id set is dropped, while an un-linked call (blank doctor id) is kept.
    final List<CallSummaryCallRow> calls = byRxId.isEmpty() ? new ArrayList<>()
        : sqlRepository.findCalls(byRxId.keySet()).stream()
            .filter(c -> isOwnCall(c, doctorSet))
            .filter(c -> c.getInitTimeMillis() != null && c.getInitTimeMillis() >= fromMillis)
            .collect(Collectors.toList());

    // Audit rows are keyed by audit id but looked up by call id below; the first row per key wins.
    final Map<String, CallSummaryAuditRow> auditsByCall = new HashMap<>();
    if (!calls.isEmpty()) {
      final Set<String> callIds = calls.stream().map(CallSummaryCallRow::getId).collect(Collectors.toSet());
      for (final CallSummaryAuditRow a : sqlRepository.findAudits(callIds)) {
        auditsByCall.putIfAbsent(a.getAuditId(), a);
      }
    }

    // The same loop attributes each prescription to the day it was first called.
    final Map<String, LocalDate> firstCallDay = new HashMap<>();
    // The TreeMap of buckets is keyed by IST day, and days with no calls never get a bucket, so
    // period sums skip them at no cost.
    for (final CallSummaryCallRow call : calls) {
      final LocalDate day = DateTimeUtility.istLocalDate(call.getInitTimeMillis());
      final DayBucket b = buckets.computeIfAbsent(day, d -> new DayBucket());
      b.calls++;
      if (isConnected(call)) {
        b.connected++;
        // Negative durations add nothing to talk time, but they still count as short calls because
        // the check uses the raw value.
        final int seconds = call.getDurationSeconds() == null ? 0 : call.getDurationSeconds().intValue();
        b.talkSeconds += Math.max(seconds, 0);
        if (seconds < SHORT_CALL_SECONDS) {
          b.shortCalls++;
        }
      } else {
        b.failed++;
        // Failure reasons are counted per text, so identical reasons from different calls pile up
        // into one count.
        b.reasons.merge(failureReason(call), 1, Integer::sum);
      }
      final CallSummaryAuditRow audit = auditsByCall.get(call.getId());
      // An audit without a score is ignored entirely, so its missed items are not counted either.
      if (audit != null && audit.getComplianceScorePct() != null) {
        b.audited++;
        b.scoreSum += audit.getComplianceScorePct().doubleValue();
        for (final String missed : complianceParser.missedItems(audit.getCompliance())) {
          b.missed.merge(missed, 1, Integer::sum);
        }
      }
      // Keeps the earliest day on which each prescription was called, so a prescription called on
      // two days counts once, on the first.
      firstCallDay.merge(call.getPrescriptionId(), day,
          (a, c) -> a.isBefore(c) ? a : c);
    }
    for (final Map.Entry<String, LocalDate> e : firstCallDay.entrySet()) {
      final CallSummaryPrescriptionRow rx = byRxId.get(e.getKey());
      // A call whose prescription is not in the fetched map is skipped here and adds no order
      // counts.
      if (rx == null) {
        continue;
      }
      final DayBucket b = buckets.computeIfAbsent(e.getValue(), d -> new DayBucket());
      b.ordersCalled++;
      // The prescription's current status is counted on its first-call day; any status starting
      // with "Hold" counts as on hold, while other statuses count only as called.
      final String status = StringUtils.trimToEmpty(rx.getStatus());
      if ("Approved".equalsIgnoreCase(status)) {
        b.approved++;
      } else if ("Rejected".equalsIgnoreCase(status)) {
        b.rejected++;
      } else if (StringUtils.startsWithIgnoreCase(status, "Hold")) {
        b.onHold++;
      }
      // Negative call-later counts are floored at zero.
      b.callbacks += Math.max(rx.getCallLaterCount(), 0);
    }

    final DoctorCallSummary summary = new DoctorCallSummary();
    summary.setComputedAt(nowMillis);
    // Yesterday and the two longer periods reuse the same buckets; the last seven days includes
    // today, so from today minus six days to today is seven days.
    summary.getPeriods().put("today", period("Today", today, today, buckets, nowMillis));
    summary.getPeriods().put("yesterday", period("Yesterday", today.minusDays(1), today.minusDays(1),
        buckets, nowMillis));
    summary.getPeriods().put("last7Days", period("Last 7 days", weekStart, today, buckets, nowMillis));
    summary.getPeriods().put("thisMonth", period("This month", monthStart, today, buckets, nowMillis));
    return summary;
  }

  /**
   * A call counts toward the owner when it has no resolved doctor or its doctor is in the
   * owner's merged id set.
   */
  private boolean isOwnCall(final CallSummaryCallRow call, final Set<String> doctorIds) {
    // Kept when the call has no doctor, or when its doctor is in the merged id set.
    return StringUtils.isBlank(call.getDoctorId()) || doctorIds.contains(call.getDoctorId());
  }

  private boolean isConnected(final CallSummaryCallRow call) {
    return CONNECTED_STATUS.equalsIgnoreCase(StringUtils.trimToEmpty(call.getStatus()));
  }

  /**
   * Takes the failure reason, or else the status, or else "Unknown", cut to 60 characters with an
   * ellipsis by commons-lang.
   */
  private String failureReason(final CallSummaryCallRow call) {
    String reason = StringUtils.trimToNull(call.getFailureReason());
    if (reason == null) {
      // No structured reason; fall back to the call status, abbreviated below.
      reason = StringUtils.trimToNull(call.getStatus());
    }
    if (reason == null) {
      reason = "Unknown";
    }
    return StringUtils.abbreviate(reason, REASON_MAX_LENGTH);
  }

  private DoctorCallSummaryPeriod period(final String label, final LocalDate from, final LocalDate to,
      final Map<LocalDate, DayBucket> buckets, final long nowMillis) {
    final DayBucket total = new DayBucket();
    for (final Map.Entry<LocalDate, DayBucket> e : buckets.entrySet()) {
      // Both ends are inclusive: a bucket on the from day or the to day is included.
      if (!e.getKey().isBefore(from) && !e.getKey().isAfter(to)) {
        total.add(e.getValue());
      }
    }
    final DoctorCallSummaryPeriod p = new DoctorCallSummaryPeriod();
    p.setLabel(label);
    p.setFromMillis(DateTimeUtility.istStartOfDayMillis(from));
    // End is the last millisecond of the to day, capped at now, so today's period ends at the
    // computation time.
    p.setToMillis(Math.min(
        DateTimeUtility.istStartOfDayMillis(to.plusDays(1)) - 1, nowMillis));
    p.setCalls(total.calls);
    p.setConnected(total.connected);
    p.setFailed(total.failed);
    p.setFailedReasons(top(total.reasons, TOP_FAILURE_REASONS));
    p.setTalkTimeSeconds(total.talkSeconds);
    // Whole-second integer average: 125 seconds over 2 connected calls gives 62.
    p.setAverageTalkTimeSeconds(total.connected == 0 ? 0 : total.talkSeconds / total.connected);
    p.setShortCalls(total.shortCalls);
    p.setOrdersCalled(total.ordersCalled);
    p.setApproved(total.approved);
    p.setRejected(total.rejected);
    p.setOnHold(total.onHold);
    p.setCallbacks(total.callbacks);
    p.setAudited(total.audited);
    p.setAuditMinimum(auditMinimum);
    // The mean is rounded to one decimal: a score sum of 437.3 over 5 audits is 87.46, times 10 is
    // 874.6, rounded to 875, giving 87.5. The audited > 0 check keeps a zero or negative minimum
    // from dividing by zero.
    p.setAuditScore(total.audited >= auditMinimum && total.audited > 0
        ? Double.valueOf(Math.round(total.scoreSum / total.audited * 10.0) / 10.0) : null);
    p.setMostMissed(top(total.missed, TOP_MISSED));
    return p;
  }

  private List<LabelCount> top(final Map<String, Integer> counts, final int limit) {
    // Highest count first, ties broken by label in ascending order: {B:3, A:3, C:1} with limit 2
    // gives A then B.
    return counts.entrySet().stream()
        .sorted(Comparator.<Map.Entry<String, Integer>>comparingInt(Map.Entry::getValue)
            .reversed().thenComparing(Map.Entry::getKey))
        .limit(limit)
        .map(e -> new LabelCount(e.getKey(), e.getValue()))
        .collect(Collectors.toList());
  }

  /** Mutable per-day (and per-period, once merged) accumulator. */
  static final class DayBucket {
    /**
     * Summed into a fresh period total by add, so the per-day buckets themselves are never changed
     * by period building.
     */
    int calls;
    int connected;
    int failed;
    final Map<String, Integer> reasons = new HashMap<>();
    long talkSeconds;
    int shortCalls;
    int ordersCalled;
    int approved;
    int rejected;
    int onHold;
    int callbacks;
    int audited;
    double scoreSum;
    final Map<String, Integer> missed = new HashMap<>();

    /**
     * Adds every counter and merges both label maps key by key, summing counts for shared labels.
     */
    void add(final DayBucket o) {
      calls += o.calls;
      connected += o.connected;
      failed += o.failed;
      o.reasons.forEach((k, v) -> reasons.merge(k, v, Integer::sum));
      talkSeconds += o.talkSeconds;
      shortCalls += o.shortCalls;
      ordersCalled += o.ordersCalled;
      approved += o.approved;
      rejected += o.rejected;
      onHold += o.onHold;
      callbacks += o.callbacks;
      audited += o.audited;
      scoreSum += o.scoreSum;
      o.missed.forEach((k, v) -> missed.merge(k, v, Integer::sum));
    }
  }

  /** Overridable in tests. */
  void setClock(final LongSupplier clock) {
    this.clock = clock;
  }

  /**
   * Lets tests set the threshold that decides whether a period's audit score is shown or null.
   */
  void setAuditMinimum(final int auditMinimum) {
    this.auditMinimum = auditMinimum;
  }
}
