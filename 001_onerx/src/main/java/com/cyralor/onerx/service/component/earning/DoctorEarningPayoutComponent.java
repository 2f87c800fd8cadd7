package com.cyralor.onerx.service.component.earning;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.earning.DoctorMonthEarning;
import com.cyralor.onerx.model.earning.EarningHour;
import com.cyralor.onerx.model.earning.EarningHourRow;
import com.cyralor.onerx.model.earning.MarkPaidResult;
import com.cyralor.onerx.model.earning.MonthStatus;
import com.cyralor.onerx.model.earning.VendorMonth;
import com.cyralor.onerx.service.component.UserContext;
import com.cyralor.onerx.service.component.earning.payout.PayoutCalculator;
import com.cyralor.onerx.service.component.earning.payout.PayoutRateResolver;
import com.cyralor.onerx.service.component.earning.payout.PayoutSpec;
import com.cyralor.onerx.service.entity.earning.DoctorMonthlyPayoutEntity;
import com.cyralor.onerx.service.entity.earning.DoctorMonthlyPayoutHistoryEntity;
import com.cyralor.onerx.service.repository.earning.DoctorMonthlyPayoutHistoryRepository;
import com.cyralor.onerx.service.repository.earning.DoctorMonthlyPayoutRepository;
import com.cyralor.onerx.service.repository.earning.EarningSourceSqlRepository;
import com.cyralor.onerx.service.util.EarningMonth;
import com.cyralor.onerx.service.util.HourDetailCodec;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Marks a month paid and reopens one for correction. Owns no pricing of its own:
 * every payment is a {@link PayoutCalculator} call against the hours the query
 * returns, and the figure is written to the payout table.
 *
 * <p>Status is computed: a month is paid exactly when every vendor with work in
 * it has a payment. An unmark archives the paid rows to history before removing
 * them.
 */
@Component(value = DoctorEarningPayoutComponent.BEAN_NAME)
public class DoctorEarningPayoutComponent extends UserContext {

  private static final Logger log = LogManager.getLogger(DoctorEarningPayoutComponent.class);

  public static final String BEAN_NAME = "doctorEarningPayoutComponent";

  /** Separates vendor id and doctor id in a map key. */
  private static final char KEY_SEPARATOR = '\u0000';

  @Resource(name = "earningSourceSqlRepository")
  private EarningSourceSqlRepository earningSourceSqlRepository;

  @Resource(name = "doctorMonthlyPayoutRepository")
  private DoctorMonthlyPayoutRepository doctorMonthlyPayoutRepository;

  @Resource(name = "doctorMonthlyPayoutHistoryRepository")
  private DoctorMonthlyPayoutHistoryRepository doctorMonthlyPayoutHistoryRepository;

  @Resource(name = "payoutRateResolver")
  private PayoutRateResolver payoutRateResolver;

  /**
   * A month is paid when every vendor that did work in it is paid. The blocked
   * reason is the one thing to do next.
   */
  public MonthStatus statusOf(final String yearMonthKey, final List<VendorMonth> vendorMonths)
      throws UserInputException {
    final Set<String> doctorIds = new LinkedHashSet<>();
    int approvedCount = 0;
    BigDecimal payout = null;
    boolean paid = !vendorMonths.isEmpty();

    String paidBy = null;
    Long paidTimeMillis = null;

    String unratedVendorName = null;

    for (final VendorMonth vendorMonth : vendorMonths) {
      paid = paid && vendorMonth.isPaid();
      if (vendorMonth.isPaid() && null == paidBy) {
        paidBy = vendorMonth.getPaidBy();
        paidTimeMillis = vendorMonth.getPaidTimeMillis();
      }
      if (null == vendorMonth.getSpec() && null == unratedVendorName) {
        unratedVendorName = vendorMonth.getVendorName();
      }
      for (final DoctorMonthEarning doctor : vendorMonth.getDoctors()) {
        doctorIds.add(personOf(doctor));
        approvedCount += doctor.getApprovedCount();
        payout = PayoutCalculator.addOrNull(payout, doctor.getPayout());
      }
    }

    final MonthStatus monthStatus = MonthStatus.builder()
        .yearMonthKey(yearMonthKey).paid(paid).paidBy(paidBy).paidTimeMillis(paidTimeMillis)
        .doctors(doctorIds.size()).vendors(vendorMonths.size())
        .approvedCount(approvedCount).payout(payout).build();

    applyBlockedReason(monthStatus, vendorMonths.isEmpty(), unratedVendorName);
    return monthStatus;
  }

  /** Sets why an unpaid month cannot be marked paid, or allows marking it paid. */
  private void applyBlockedReason(final MonthStatus monthStatus,
                                  final boolean noWorkThisMonth,
                                  final String unratedVendorName) throws UserInputException {
    if (monthStatus.isPaid()) {
      return;
    }

    if (noWorkThisMonth) {
      monthStatus.setBlockedReason("Nobody approved anything in this month");
      return;
    }

    if (!hasFinished(monthStatus.getYearMonthKey())) {
      monthStatus.setBlockedReason("The month has not finished yet");
      return;
    }

    if (null != unratedVendorName) {
      monthStatus.setBlockedReason(unratedVendorName + " has no payout rate for this month. "
          + "Set one from Payout rate, or that vendor's work cannot be priced.");
      return;
    }

    monthStatus.setCanMarkPaid(true);
  }

  /**
   * Prices the month's live hour counts and banks them, one row per (vendor,
   * doctor). Idempotent: a row that already exists keeps its original figure.
   */
  @Transactional(rollbackFor = {Exception.class})
  public MarkPaidResult markPaid(final String yearMonthKey) throws UserInputException, ForbiddenAccessException {
    final String key = EarningMonth.keyOf(EarningMonth.parse(yearMonthKey));
    if (!hasFinished(key)) {
      throw new UserInputException(key + " has not finished yet.");
    }

    final Map<String, Map<String, List<EarningHour>>> hoursByVendorAndDoctor = liveHours(key);
    if (hoursByVendorAndDoctor.isEmpty()) {
      throw new UserInputException("Nobody approved anything in " + key + ".");
    }

    final Map<String, PayoutSpec> specByVendorId = payoutRateResolver.historySpecs(hoursByVendorAndDoctor.keySet(), key);

    /** Checked for every vendor up front, before anything is written. */
    for (final String vendorId : hoursByVendorAndDoctor.keySet()) {
      if (null == specByVendorId.get(vendorId)) {
        throw new UserInputException("Vendor " + vendorId + " has no payout rate for " + key + ". "
            + "Set one before paying the month.");
      }
    }

    final Map<String, DoctorMonthlyPayoutEntity> existingPayouts = byVendorAndDoctor(
        doctorMonthlyPayoutRepository.findByYearMonthKeyOrderByIdAsc(key));

    final String paidBy = getUserId();
    final long paidTimeMillis = System.currentTimeMillis();

    int doctorsPaid = 0;
    int doctorsAlreadyPaid = 0;
    int approvedCount = 0;
    BigDecimal payout = null;

    final List<DoctorMonthlyPayoutEntity> doctorMonthlyPayoutEntities = new ArrayList<>();

    for (final Map.Entry<String, Map<String, List<EarningHour>>> eachVendor : hoursByVendorAndDoctor.entrySet()) {
      final PayoutSpec payoutSpec = specByVendorId.get(eachVendor.getKey());

      for (final Map.Entry<String, List<EarningHour>> eachDoctor : eachVendor.getValue().entrySet()) {
        if (existingPayouts.containsKey(keyOf(eachVendor.getKey(), eachDoctor.getKey()))) {
          /** Already paid: the existing row keeps its original figure. */
          ++doctorsAlreadyPaid;
          continue;
        }

        final BigDecimal doctorPayout = PayoutCalculator.priceHours(eachDoctor.getValue(), payoutSpec);
        final int doctorApprovedCount = PayoutCalculator.approvedOf(eachDoctor.getValue());

        doctorMonthlyPayoutEntities.add(DoctorMonthlyPayoutEntity.builder()
            .vendorId(eachVendor.getKey()).doctorId(eachDoctor.getKey()).yearMonthKey(key)
            .approvedCount(Integer.valueOf(doctorApprovedCount))
            .videoCount(Integer.valueOf(PayoutCalculator.videoOf(eachDoctor.getValue())))
            .rateSpec(payoutSpec.toSpecString()).payout(doctorPayout)
            .hourDetail(HourDetailCodec.encode(eachDoctor.getValue()))
            .paidBy(paidBy).paidTimeMillis(Long.valueOf(paidTimeMillis)).build());

        ++doctorsPaid;
        approvedCount += doctorApprovedCount;
        payout = PayoutCalculator.addOrNull(payout, doctorPayout);
      }
    }

    try {
      doctorMonthlyPayoutRepository.saveAll(doctorMonthlyPayoutEntities);
    } catch (final DataIntegrityViolationException dataIntegrityViolationException) {
      /** Another payment of the same month was saved first. */
      log.warn("Month was paid concurrently. (month={})", key, dataIntegrityViolationException);
      throw new UserInputException(key + " was just paid by someone else. Reopen the month to see it.");
    }

    log.info("Month marked paid. (month={}, vendors={}, payments={}, alreadyPaid={})",
        key, Integer.valueOf(hoursByVendorAndDoctor.size()), Integer.valueOf(doctorsPaid),
        Integer.valueOf(doctorsAlreadyPaid));

    return MarkPaidResult.builder().yearMonthKey(key).vendorsPaid(hoursByVendorAndDoctor.size())
        .doctorsPaid(doctorsPaid).doctorsAlreadyPaid(doctorsAlreadyPaid).approvedCount(approvedCount)
        .payout(payout).build();
  }

  /**
   * Banks the paid rows to history, then deletes them, both inside this
   * transaction.
   */
  @Transactional(rollbackFor = {Exception.class})
  public long unmarkPaid(final String yearMonthKey) throws UserInputException, ForbiddenAccessException {
    final String key = EarningMonth.keyOf(EarningMonth.parse(yearMonthKey));

    final List<DoctorMonthlyPayoutEntity> payments = doctorMonthlyPayoutRepository.findByYearMonthKeyOrderByIdAsc(key);
    if (payments.isEmpty()) {
      throw new UserInputException(key + " has not been marked paid.");
    }

    final String undoneBy = getUserId();
    final long undoneTimeMillis = System.currentTimeMillis();

    final List<DoctorMonthlyPayoutHistoryEntity> doctorMonthlyPayoutHistoryEntities = new ArrayList<>(payments.size());
    for (final DoctorMonthlyPayoutEntity payment : payments) {
      doctorMonthlyPayoutHistoryEntities.add(DoctorMonthlyPayoutHistoryEntity.builder()
          .vendorId(payment.getVendorId()).doctorId(payment.getDoctorId()).yearMonthKey(payment.getYearMonthKey())
          .approvedCount(payment.getApprovedCount()).videoCount(payment.getVideoCount())
          .rateSpec(payment.getRateSpec()).payout(payment.getPayout())
          .hourDetail(payment.getHourDetail()).paidBy(payment.getPaidBy())
          .paidTimeMillis(payment.getPaidTimeMillis())
          .undoneBy(undoneBy).undoneTimeMillis(Long.valueOf(undoneTimeMillis)).build());
    }
    doctorMonthlyPayoutHistoryRepository.saveAll(doctorMonthlyPayoutHistoryEntities);

    final long removed = doctorMonthlyPayoutRepository.deleteByYearMonthKey(key);
    log.info("Month unmarked. (month={}, archived={}, rows={}, by={})",
        key, Integer.valueOf(doctorMonthlyPayoutHistoryEntities.size()), Long.valueOf(removed), undoneBy);
    return removed;
  }

  /** A month has finished once its last day is before today in IST. */
  private boolean hasFinished(final String yearMonthKey) throws UserInputException {
    return EarningMonth.lastDay(yearMonthKey).isBefore(LocalDate.now(DateTimeUtility.IST));
  }

  /** The month's approved hours, grouped by vendor, then by doctor. */
  private Map<String, Map<String, List<EarningHour>>> liveHours(final String yearMonthKey)
      throws UserInputException {
    final LocalDate monthStart = EarningMonth.firstDay(yearMonthKey);
    final LocalDate monthEnd = EarningMonth.lastDay(yearMonthKey);

    final List<EarningHourRow> earningHourRows = earningSourceSqlRepository.approvedHours(
        DateTimeUtility.istStartOfDayMillis(monthStart),
        /** Upper bound: the start of the day after the month's last day. */
        DateTimeUtility.istStartOfDayMillis(monthEnd) + DateTimeUtility.MS_IN_ONE_DAY,
        DateTimeUtility.IST_OFFSET_MILLIS);

    final Map<String, Map<String, List<EarningHour>>> hoursByVendorAndDoctor = new LinkedHashMap<>();
    for (final EarningHourRow earningHourRow : earningHourRows) {
      if (!hoursByVendorAndDoctor.containsKey(earningHourRow.getVendorId())) {
        hoursByVendorAndDoctor.put(earningHourRow.getVendorId(), new LinkedHashMap<>());
      }
      final Map<String, List<EarningHour>> byDoctor = hoursByVendorAndDoctor.get(earningHourRow.getVendorId());

      if (!byDoctor.containsKey(earningHourRow.getDoctorId())) {
        byDoctor.put(earningHourRow.getDoctorId(), new ArrayList<>());
      }
      byDoctor.get(earningHourRow.getDoctorId()).add(EarningHour.builder()
          .dayOfMonth(earningHourRow.getDate().getDayOfMonth())
          .hourOfDay(earningHourRow.getHourOfDay())
          .approvedCount(earningHourRow.getApprovedCount())
          .videoCount(earningHourRow.getVideoCount()).build());
    }
    return hoursByVendorAndDoctor;
  }

  /** Identity key of a person: the Onboarding ID when known, else the doctor id. */
  private static String personOf(final DoctorMonthEarning doctor) {
    final String onboardingId = (null == doctor.getIdentity() ? null : doctor.getIdentity().getOnboardingId());
    return StringUtils.isNotBlank(onboardingId) ? "O:" + onboardingId : "D:" + doctor.getDoctorId();
  }

  private static String keyOf(final String vendorId, final String doctorId) {
    return vendorId + KEY_SEPARATOR + doctorId;
  }

  private static Map<String, DoctorMonthlyPayoutEntity> byVendorAndDoctor(final List<DoctorMonthlyPayoutEntity> payments) {
    final Map<String, DoctorMonthlyPayoutEntity> byVendorAndDoctor = new HashMap<>();
    for (final DoctorMonthlyPayoutEntity payment : payments) {
      byVendorAndDoctor.put(keyOf(payment.getVendorId(), payment.getDoctorId()), payment);
    }
    return byVendorAndDoctor;
  }
}
