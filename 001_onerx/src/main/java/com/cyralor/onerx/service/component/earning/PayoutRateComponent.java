package com.cyralor.onerx.service.component.earning;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.earning.EarningHour;
import com.cyralor.onerx.model.earning.EarningHourRow;
import com.cyralor.onerx.model.earning.PayoutRateCard;
import com.cyralor.onerx.model.earning.PayoutRateImpact;
import com.cyralor.onerx.model.earning.PayoutRateImpactMonth;
import com.cyralor.onerx.model.earning.PayoutRateRow;
import com.cyralor.onerx.model.earning.PayoutRateSaveRequest;
import com.cyralor.onerx.service.component.UserContext;
import com.cyralor.onerx.service.component.earning.payout.PayoutCalculator;
import com.cyralor.onerx.service.component.earning.payout.PayoutRateResolver;
import com.cyralor.onerx.service.component.earning.payout.PayoutSpec;
import com.cyralor.onerx.service.component.earning.payout.PayoutSpecParser;
import com.cyralor.onerx.service.constant.RateSaveMode;
import com.cyralor.onerx.service.entity.VendorEntity;
import com.cyralor.onerx.service.entity.earning.DoctorMonthlyPayoutEntity;
import com.cyralor.onerx.service.entity.earning.VendorPayoutRateEntity;
import com.cyralor.onerx.service.repository.VendorRepository;
import com.cyralor.onerx.service.repository.earning.DoctorMonthlyPayoutRepository;
import com.cyralor.onerx.service.repository.earning.EarningSourceSqlRepository;
import com.cyralor.onerx.service.repository.earning.VendorPayoutRateRepository;
import com.cyralor.onerx.service.util.EarningMonth;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Admin side of vendor payout rates.
 *
 * <p>Each vendor has a single rate history of dated months. A rate applies from
 * its effective month until the next rate takes over. The component lists the
 * rate cards, corrects or adds a rate, and previews the impact of a change before
 * it is saved. See {@link PayoutRateResolver} for the resolution rule.
 */
@Component(PayoutRateComponent.BEAN_NAME)
public class PayoutRateComponent extends UserContext {

	private final static Logger log = LogManager.getLogger(PayoutRateComponent.class);

	public static final String BEAN_NAME = "payoutRateComponent";

	private static final int COLUMN_LENGTH = 255;

	@Resource(name = "vendorPayoutRateRepository")
	private VendorPayoutRateRepository vendorPayoutRateRepository;

	@Resource(name = "doctorMonthlyPayoutRepository")
	private DoctorMonthlyPayoutRepository doctorMonthlyPayoutRepository;

	@Resource(name = "earningSourceSqlRepository")
	private EarningSourceSqlRepository earningSourceSqlRepository;

	@Resource(name = "vendorRepository")
	private VendorRepository vendorRepository;

	@Resource(name = "payoutRateResolver")
	private PayoutRateResolver payoutRateResolver;

	/** At most how many months of earning an impact preview reads. */
	@Value(value = "${earning.rate.impact.months:6}")
	private int impactMonths;

	/** Timeout, in seconds, for the hour read behind an impact preview. */
	@Value(value = "${earning.rate.impact.timeout.seconds:20}")
	private int previewTimeoutSeconds;

	//	----------------------------------- READ ----------------------------------

	@Transactional(rollbackFor = Exception.class, readOnly = true)
	public List<PayoutRateCard> rateCards() throws UserInputException {
		LocalDate today = LocalDate.now(DateTimeUtility.IST);
		String thisMonth = EarningMonth.keyOf(today);
		String lastMonth = EarningMonth.keyOf(YearMonth.from(today).minusMonths(1));
		// Start of the first day of last month in IST. On any day in March, lastMonth is the
		// February key and since is the start of 1 February, so an unrated vendor with approved
		// earning in February or March is flagged.
		long since = DateTimeUtility.istStartOfDayMillis(YearMonth.from(today).minusMonths(1).atDay(1));

		List<PayoutRateCard> cards = new ArrayList<>();

		Map<String,List<VendorPayoutRateEntity>> historyByVendor = allHistories();

		for (VendorEntity vendor : vendorRepository.findAll()) {
			// A vendor with no rate gets an empty list, so currentAsOf returns null and the card
			// shows no current spec.
			List<VendorPayoutRateEntity> history = historyByVendor.containsKey(vendor.getId()) ? historyByVendor.get(vendor.getId()) : Collections.emptyList();
			VendorPayoutRateEntity current = currentAsOf(history, thisMonth);
			// suggestedFromMonth is set only while the vendor has no rate at all. Once any rate
			// exists it stays null.
			cards.add(PayoutRateCard.builder().vendorId(vendor.getId()).vendorName(vendor.getName()).currentSpec(null == current ? null : current.getRateSpec()).currentDescription(null == current ? null : describe(current.getRateSpec())).history(toRows(history)).suggestedFromMonth(history.isEmpty() ? creationMonthOf(vendor) : null).earningWithoutRate(isBlocking(vendor.getId(), history, lastMonth, since)).build());
		}

		return cards;
	}

	/** Every vendor's full rate history in one query, in one Map(vendorId -> history desc). */
	private Map<String,List<VendorPayoutRateEntity>> allHistories() {
		Map<String,List<VendorPayoutRateEntity>> byVendor = new LinkedHashMap<>();
		// The query sorts by vendor, then month descending, so each list comes out newest first,
		// which currentAsOf needs. LinkedHashMap keeps vendors in the order they first appear.
		for (VendorPayoutRateEntity rate : vendorPayoutRateRepository.findAllByOrderByVendorIdAscEffectiveFromMonthDesc()) {
			if (!byVendor.containsKey(rate.getVendorId())) byVendor.put(rate.getVendorId(), new ArrayList<>());
			byVendor.get(rate.getVendorId()).add(rate);
		}
		return byVendor;
	}

	/**
	 * The vendor's creation month -- the suggested {@code effectiveFrom} on a card
	 * with no rate yet. Falls back to the current month when the creation time is unknown.
	 */
	private String creationMonthOf(final VendorEntity vendor) {
		// A creation time of zero or below counts as unknown.
		if (vendor.getCreatedTimeMillis() <= 0L) return EarningMonth.keyOf(LocalDate.now(DateTimeUtility.IST));
		return EarningMonth.keyOf(Instant.ofEpochMilli(vendor.getCreatedTimeMillis()).atZone(DateTimeUtility.IST).toLocalDate());
	}

	/** Has the vendor approved earning since {@code since} while no rate covers {@code lastMonth}? */
	private boolean isBlocking(final String vendorId, final List<VendorPayoutRateEntity> history, final String lastMonth, final long since) {
		// A covered month returns before the earning query, so that query runs only for vendors
		// with no rate for lastMonth.
		if (null != currentAsOf(history, lastMonth)) return false; // covered -- nothing waiting on admin
		return earningSourceSqlRepository.hasApprovedSince(vendorId, since);
	}

	/** Refuses an input that exceeds its column <em>before</em> storing it. */
	private void requireFits(final String what, final String value) throws UserInputException {
		// Null passes. The limit counts Java chars, not bytes.
		if (null != value && value.length() > COLUMN_LENGTH) throw new UserInputException(what + " is too long (" + value.length() + " of " + COLUMN_LENGTH + " characters).");
	}

	//	---------------------------------- WRITE ---------------------------------

	/**
	 * Corrects or adds the rate that <em>starts</em> a month. See
	 * {@link RateSaveMode} for the two modes.
	 */
	@Transactional(rollbackFor = Exception.class)
	public PayoutRateCard saveRate(final PayoutRateSaveRequest request) throws UserInputException, ForbiddenAccessException {
		if (null == request || StringUtils.isBlank(request.getVendorId())) throw new UserInputException("Vendor is required");
		if (!vendorRepository.existsById(request.getVendorId())) throw new UserInputException("No such vendor: " + request.getVendorId());
		requireFits("vendorId", request.getVendorId());
		requireFits("note", request.getNote());

		RateSaveMode mode = RateSaveMode.of(request.getMode());
		// Parsing and re-keying brings any accepted month input to the stored key form before the
		// lookup.
		String month = EarningMonth.keyOf(EarningMonth.parse(request.getEffectiveFromMonth()));

		// Parsed and normalised before looking up what is stored
		PayoutSpec spec = PayoutSpecParser.parse(request.getRateSpec());
		// The length check runs on the normalised string that is stored, not on the raw request
		// text.
		String stored = spec.toSpecString();
		requireFits("rateSpec", stored);

		// At most one rate starts a month, so the two modes hinge on whether it exists
		VendorPayoutRateEntity existing = vendorPayoutRateRepository.findByVendorIdAndEffectiveFromMonth(request.getVendorId(), month);

		String actor = getUserId();
		long now = System.currentTimeMillis();

		if (RateSaveMode.CORRECT == mode) {
			// CORRECT requires a rate starting exactly this month. It never falls back to the rate
			// merely in force then.
			if (null == existing) throw new UserInputException("No rate starts " + month + ", so there is nothing to fix there. Add a new rate instead.");

			existing.setRateSpec(stored);
			existing.setNote(request.getNote());
			existing.setUpdateBy(actor);
			existing.setUpdateTimeMillis(now);
			vendorPayoutRateRepository.save(existing);
		} else {
			// ADD refuses a month that already has a rate, keeping at most one rate per vendor per
			// month.
			if (null != existing) throw new UserInputException("A rate already starts " + month + ". Fix that one instead of adding another.");

			vendorPayoutRateRepository.save(VendorPayoutRateEntity.builder().vendorId(request.getVendorId()).effectiveFromMonth(month).rateSpec(stored).note(request.getNote()).createBy(actor).createTimeMillis(now).build());
		}
		log.info("Payout rate saved. (vendorId={}, month={}, mode={}, spec={})", request.getVendorId(), month, mode, stored);

		// This card is re-read after the save, but it carries no vendor name, suggestedFromMonth
		// or earningWithoutRate.
		return cardFor(request.getVendorId());
	}

	//	-------------------------------- IMPACT ----------------------------------

	/**
	 * What saving this rate would change -- computed, not stored.
	 *
	 * <p>Prices the vendor's approved hours from {@code effectiveFrom} up to the
	 * rate that follows (capped at today and at {@code impactMonths} months) under
	 * both the old and the new spec.
	 */
	@Transactional(rollbackFor = Exception.class, readOnly = true)
	public PayoutRateImpact previewImpact(final PayoutRateSaveRequest request) throws UserInputException {
		if (null == request || StringUtils.isBlank(request.getVendorId())) throw new UserInputException("Vendor is required");

		String vendorId = request.getVendorId();
		String month = EarningMonth.keyOf(EarningMonth.parse(request.getEffectiveFromMonth()));
		PayoutSpec newSpec = PayoutSpecParser.parse(request.getRateSpec());
		PayoutSpec oldSpec = payoutRateResolver.historySpec(vendorId, month);
		PayoutRateImpact impact = PayoutRateImpact.builder().vendorId(vendorId).effectiveFromMonth(month).mode(request.getMode()).newDescription(newSpec.describe()).months(new ArrayList<>()).build();

		// The window the saved rate would own. "currentAsOf" is inclusive, so the
		// rate that follows takes over on its own month and must not be repriced here.
		LocalDate to = rangeEnd(vendorId, month);
		LocalDate from = EarningMonth.firstDay(month);
		// rangeEnd never falls before the rate's month unless that month starts after today. A
		// future month therefore gets an empty preview.
		if (null == to || to.isBefore(from)) return impact;

		// Cap the window at impactMonths months ending with the month of "to".
		LocalDate earliest = YearMonth.from(to).minusMonths(impactMonths - 1L).atDay(1);
		if (from.isBefore(earliest)) from = earliest;

		Map<String,Map<String,List<EarningHour>>> byMonthByDoctor = hoursByMonthAndDoctor(vendorId, from, to);
		if (byMonthByDoctor.isEmpty()) return impact; // nothing approved in that window

		// Paid-out doctors are looked up only for months that actually have hours.
		return summarise(impact, byMonthByDoctor, frozenDoctorsByMonth(vendorId, byMonthByDoctor.keySet()), oldSpec, newSpec);
	}

	/**
	 * Prices the grouped hours under both specs and folds the totals into
	 * {@code impact}, month by month, skipping doctors whose month is already paid out.
	 */
	private PayoutRateImpact summarise(final PayoutRateImpact impact, final Map<String, Map<String, List<EarningHour>>> byMonthByDoctor, final Map<String, Set<String>> frozenByMonth, final PayoutSpec oldSpec, final PayoutSpec newSpec) {
		Set<String> doctorsTouched = new HashSet<>();
		int frozen = 0;

		// The TreeMap gives months in ascending key order, so impact months are listed in that
		// order.
		for (Map.Entry<String,Map<String,List<EarningHour>>> month : byMonthByDoctor.entrySet()) {
			Set<String> frozenHere = frozenByMonth.containsKey(month.getKey()) ? frozenByMonth.get(month.getKey()) : Collections.emptySet();
			int doctors = 0;
			int approved = 0;
			// These stay null until addOrNull folds in a price.
			BigDecimal oldTotal = null;
			BigDecimal newTotal = null;

			for (Map.Entry<String,List<EarningHour>> doctor : month.getValue().entrySet()) {
				if (frozenHere.contains(doctor.getKey())) {
					// This counts doctor-months. A doctor frozen in two months adds 2, while
					// totalDoctors counts distinct doctors.
					frozen++; // money already paid -- this rate cannot move it
					continue;
				}
				doctors++;
				doctorsTouched.add(doctor.getKey());
				approved += PayoutCalculator.approvedOf(doctor.getValue());
				oldTotal = PayoutCalculator.addOrNull(oldTotal, PayoutCalculator.priceHours(doctor.getValue(), oldSpec));
				newTotal = PayoutCalculator.addOrNull(newTotal, PayoutCalculator.priceHours(doctor.getValue(), newSpec));
			}

			// A month where every doctor is frozen is left out of the months list and the totals.
			if (doctors == 0) continue;

			impact.getMonths().add(PayoutRateImpactMonth.builder().yearMonthKey(month.getKey()).doctors(doctors).approvedCount(approved).oldPayout(oldTotal).newPayout(newTotal).build());
			impact.setTotalOldPayout(PayoutCalculator.addOrNull(impact.getTotalOldPayout(), oldTotal));
			impact.setTotalNewPayout(PayoutCalculator.addOrNull(impact.getTotalNewPayout(), newTotal));
		}

		impact.setTotalDoctors(doctorsTouched.size());
		impact.setFrozenDoctors(frozen);
		// totalDifference is set only when both totals are non-null, and stays unset otherwise.
		if (null != impact.getTotalOldPayout() && null != impact.getTotalNewPayout()) impact.setTotalDifference(impact.getTotalNewPayout().subtract(impact.getTotalOldPayout()));

		return impact;
	}

	/**
	 * The last day a newly saved rate would own: the day before the rate that
	 * follows takes over, capped at today.
	 */
	private LocalDate rangeEnd(final String vendorId, final String month) throws UserInputException {
		// "GreaterThan" is strict and the order is ascending, so this is the nearest later rate. A
		// rate starting this same month is excluded.
		VendorPayoutRateEntity next = vendorPayoutRateRepository.findFirstByVendorIdAndEffectiveFromMonthGreaterThanOrderByEffectiveFromMonthAsc(vendorId, month);
		LocalDate today = LocalDate.now(DateTimeUtility.IST);
		if (null == next) return today;
		// For example, if the next rate starts in May, this is the last day of April.
		LocalDate beforeNext = EarningMonth.firstDay(next.getEffectiveFromMonth()).minusDays(1);
		return beforeNext.isBefore(today) ? beforeNext : today;
	}

	/** The vendor's approved hours over {@code [from, to]}, grouped month then doctor. */
	private Map<String,Map<String,List<EarningHour>>> hoursByMonthAndDoctor(final String vendorId, final LocalDate from, final LocalDate to) {
		// The repository's upper bound is exclusive, so one day is added to include all of "to".
		List<EarningHourRow> rows = earningSourceSqlRepository.approvedHoursForVendor(vendorId, DateTimeUtility.istStartOfDayMillis(from), DateTimeUtility.istStartOfDayMillis(to) + DateTimeUtility.MS_IN_ONE_DAY, DateTimeUtility.IST_OFFSET_MILLIS, previewTimeoutSeconds);

		// The TreeMap sorts months. The per-doctor LinkedHashMap keeps doctors in the order their
		// rows arrive.
		Map<String,Map<String,List<EarningHour>>> byMonth = new TreeMap<>();
		for (EarningHourRow row : rows) {
			String monthKey = EarningMonth.keyOf(row.getDate());
			if (!byMonth.containsKey(monthKey)) byMonth.put(monthKey, new LinkedHashMap<>());
			Map<String,List<EarningHour>> byDoctor = byMonth.get(monthKey);
			if (!byDoctor.containsKey(row.getDoctorId())) byDoctor.put(row.getDoctorId(), new ArrayList<>());
			// Only the day of month is kept, because the month is already the outer key.
			byDoctor.get(row.getDoctorId()).add(EarningHour.builder().dayOfMonth(row.getDate().getDayOfMonth()).hourOfDay(row.getHourOfDay()).approvedCount(row.getApprovedCount()).videoCount(row.getVideoCount()).build());
		}
		return byMonth;
	}

	/** Per window month, the doctors whose monthly payout is already recorded and so cannot be repriced. */
	private Map<String,Set<String>> frozenDoctorsByMonth(final String vendorId, final Set<String> months) {
		Map<String,Set<String>> frozen = new HashMap<>();
		// A single query covers every month in the window.
		for (DoctorMonthlyPayoutEntity paid : doctorMonthlyPayoutRepository.findByVendorIdAndYearMonthKeyIn(vendorId, months)) {
			if (!frozen.containsKey(paid.getYearMonthKey())) frozen.put(paid.getYearMonthKey(), new HashSet<>());
			frozen.get(paid.getYearMonthKey()).add(paid.getDoctorId());
		}
		return frozen;
	}

	//	-------------------------------- HELPER ----------------------------------

	private PayoutRateCard cardFor(final String vendorId) throws UserInputException {
		List<VendorPayoutRateEntity> history = vendorPayoutRateRepository.findByVendorIdOrderByEffectiveFromMonthDesc(vendorId);
		// "Current" means in force this month, so a rate dated for a later month appears in
		// history but is not current.
		VendorPayoutRateEntity current = currentAsOf(history, EarningMonth.keyOf(LocalDate.now(DateTimeUtility.IST)));
		return PayoutRateCard.builder().vendorId(vendorId).currentSpec(null == current ? null : current.getRateSpec()).currentDescription(null == current ? null : describe(current.getRateSpec())).history(toRows(history)).build();
	}

	/** The rate in force for a month: the newest one starting on or before it (history is descending). */
	private VendorPayoutRateEntity currentAsOf(final List<VendorPayoutRateEntity> descending, final String month) {
		// Month keys are compared as strings, so this relies on keys sorting in calendar order. It
		// returns the first match in a descending list, which is the newest rate starting on or
		// before the month.
		for (VendorPayoutRateEntity rate : descending) if (rate.getEffectiveFromMonth().compareTo(month) <= 0) return rate;
		return null;
	}

	private List<PayoutRateRow> toRows(final List<VendorPayoutRateEntity> history) throws UserInputException {
		List<PayoutRateRow> rows = new ArrayList<>(history.size());
		for (VendorPayoutRateEntity rate : history) {
			rows.add(PayoutRateRow.builder().effectiveFromMonth(rate.getEffectiveFromMonth()).rateSpec(rate.getRateSpec()).description(describe(rate.getRateSpec())).note(rate.getNote()).createBy(rate.getCreateBy()).createTimeMillis(rate.getCreateTimeMillis()).updateBy(rate.getUpdateBy()).updateTimeMillis(rate.getUpdateTimeMillis()).build());
		}
		return rows;
	}

	/** Human form of a stored spec. */
	private String describe(final String spec) throws UserInputException {
		// The stored spec is re-parsed on every read. Whatever parse throws propagates, so a
		// single stored spec that fails to parse fails rateCards and cardFor for the whole
		// listing.
		return PayoutSpecParser.parse(spec).describe();
	}

}
