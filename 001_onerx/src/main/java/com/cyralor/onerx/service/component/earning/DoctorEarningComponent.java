/*
 * Builds three monthly doctor-earnings views: an admin search listing, an admin breakdown for one
 * doctor, and a doctor's own breakdown. Each public method first normalises the month key, then
 * reads the month's VendorMonth data through EarningMonthReader and flattens it into vendor/doctor
 * Line pairs before mapping those into response models. The search keeps its vendor rows
 * unfiltered, while its per-person rows apply the request's vendor, doctor and onboarding filters.
 * Lines are grouped by a person key, so one physician under several employers or doctorIds
 * collapses into one row. Payouts are accumulated with PayoutCalculator.addOrNull, and day-wise
 * hours are priced against one chosen vendor's spec.
 */
package com.cyralor.onerx.service.component.earning;

import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.earning.DoctorEarningBreakdown;
import com.cyralor.onerx.model.earning.DoctorEarningDay;
import com.cyralor.onerx.model.earning.DoctorEarningHour;
import com.cyralor.onerx.model.earning.DoctorEarningRow;
import com.cyralor.onerx.model.earning.DoctorEarningSearchRequest;
import com.cyralor.onerx.model.earning.DoctorEarningSearchResponse;
import com.cyralor.onerx.model.earning.DoctorEarningVendorLine;
import com.cyralor.onerx.model.earning.DoctorIdentity;
import com.cyralor.onerx.model.earning.DoctorMonthEarning;
import com.cyralor.onerx.model.earning.EarningHour;
import com.cyralor.onerx.model.earning.VendorMonth;
import com.cyralor.onerx.model.earning.VendorMonthRow;
import com.cyralor.onerx.service.component.UserContext;
import com.cyralor.onerx.service.component.earning.payout.PayoutCalculator;
import com.cyralor.onerx.service.util.EarningMonth;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(DoctorEarningComponent.BEAN_NAME)
public class DoctorEarningComponent extends UserContext {

	private static final Logger log = LogManager.getLogger(DoctorEarningComponent.class);

	public static final String BEAN_NAME = "doctorEarningComponent";

	@Resource(name = "earningMonthReader")
	private EarningMonthReader earningMonthReader;

	/**
	 * Only used to derive the month's status from the unfiltered vendor list.
	 */
	@Resource(name = "doctorEarningPayoutComponent")
	private DoctorEarningPayoutComponent doctorEarningPayoutComponent;


	@Transactional(rollbackFor = Exception.class, readOnly = true)
	public DoctorEarningSearchResponse search(final DoctorEarningSearchRequest request) throws UserInputException {
		// A null request fails here with UserInputException, before any read happens.
		final String yearMonthKey = monthOf(request);
		// month-wide figures, unfiltered ...
		final List<VendorMonth> whole = earningMonthReader.read(yearMonthKey, request.getScopeVendorId(), null);
		// rows starts empty and totalApproved at 0 so the loop below can add to them; totalPayout
		// keeps the builder's default and is accumulated through addOrNull.
		final DoctorEarningSearchResponse response = DoctorEarningSearchResponse.builder().yearMonthKey(yearMonthKey).month(doctorEarningPayoutComponent.statusOf(yearMonthKey,
				whole)).vendorRows(vendorRows(whole)).rows(new ArrayList<>()).totalApproved(0).build();
		// ... and the filtered, per-person rows on screen
		for (Map.Entry<String, List<Line>> person : byPerson(filtered(whole, request)).entrySet()) {
			final DoctorEarningRow row = toRow(person.getKey(), person.getValue());
			response.getRows().add(row);
			response.setTotalApproved(response.getTotalApproved() + row.getApprovedCount());
			response.setTotalPayout(PayoutCalculator.addOrNull(response.getTotalPayout(), row.getPayout()));
		}

		return response;
	}

	/** one row per vendor with its month payout — built from all the month's vendors, unfiltered */
	private static List<VendorMonthRow> vendorRows(final List<VendorMonth> whole) {
		// Each VendorMonth gives one row. doctors counts DoctorMonthEarning entries, so the same
		// person listed twice under one vendor counts twice.
		final List<VendorMonthRow> rows = new ArrayList<>(whole.size());
		for (VendorMonth vendorMonth : whole) {
			int approved = 0, video = 0;
			BigDecimal payout = null;
			for (DoctorMonthEarning doctor : vendorMonth.getDoctors()) {
				approved += doctor.getApprovedCount();
				video    += doctor.getVideoCount();
				payout    = PayoutCalculator.addOrNull(payout, doctor.getPayout());
			}
			rows.add(VendorMonthRow.builder().
					vendorId(vendorMonth.getVendorId()).
					vendorName(vendorMonth.getVendorName()).
					rateDescription(null == vendorMonth.getSpec() ? null : vendorMonth.getSpec().describe()).
					rateSet(null != vendorMonth.getSpec()).
					paid(vendorMonth.isPaid()).
					doctors(vendorMonth.getDoctors().size()).
					approvedCount(approved).
					videoCount(video).
					payout(payout).
					build());
		}
		
		return rows;
	}


	/**
	 * One doctor's day-wise detail in one month. vendorId is only used to choose which employer's hours are shown —
	 * the earnings across ALL the doctor's employers are always returned back to back.
	 */
	@Transactional(rollbackFor = Exception.class, readOnly = true)
	public DoctorEarningBreakdown breakdown(final DoctorEarningSearchRequest request) throws UserInputException, ResourceNotFoundException {
		// The month is validated first, so a bad month is reported even when both ids are also
		// missing.
		final String yearMonthKey = monthOf(request);
		// At least one of the two ids must be present; either one alone is enough to narrow the
		// lines.
		if (StringUtils.isBlank(request.getDoctorId()) && StringUtils.isBlank(request.getOnboardingId())) {
			throw new UserInputException("A doctor or an onboarding id is required");
		}

		// The rebuilt request leaves out vendorId, so filtered keeps the person's lines under
		// every vendor; request.getVendorId() is used only later, to pick whose hours are shown.
		final DoctorEarningSearchRequest wholePerson = DoctorEarningSearchRequest.builder().
				yearMonthKey(yearMonthKey).
				doctorId(request.getDoctorId()).
				onboardingId(request.getOnboardingId()).
				build();
		// The read is scoped by the request's scope vendor, and its third argument is null.
		final List<Line> lines = filtered(earningMonthReader.read(yearMonthKey, request.getScopeVendorId(), null), wholePerson);
		if (lines.isEmpty()) {
			// This admin path treats no lines as not found, whereas breakdownForDoctorIds returns
			// an empty breakdown instead.
			throw new ResourceNotFoundException("No approved work for that doctor in " + yearMonthKey);
		}

		return toBreakdown(yearMonthKey, lines, request.getVendorId());
	}


	/**
	 * Called with the doctorIds resolved for the signed-in login — the doctor's own breakdown.
	 * vendorId, when present, selects which employer's day-wise hours are shown.
	 */
	@Transactional(rollbackFor = Exception.class, readOnly = true)
	public DoctorEarningBreakdown breakdownForDoctorIds(final String yearMonthKey, final Collection<String> doctorIds,
			final String vendorId) throws UserInputException, ResourceNotFoundException {
		final String resolvedMonthKey = EarningMonth.keyOf(EarningMonth.parse(yearMonthKey));
		// A null or empty collection fails before any read.
		if (null == doctorIds || doctorIds.isEmpty()) {
			throw new ResourceNotFoundException("No doctor profile for this login");
		}

		// flatten applies no filter of its own, so any narrowing to these doctorIds rests on the
		// reader call.
		final List<Line> lines = flatten(earningMonthReader.read(resolvedMonthKey, null, doctorIds));
		if (lines.isEmpty()) {
			// Returns a breakdown with only the month, empty lists and zero approved, rather than
			// an error.
			return emptyBreakdown(resolvedMonthKey);
		}

		return toBreakdown(resolvedMonthKey, lines, vendorId);
	}


	/*
	 * --------------------------------- mapping ---------------------------------
	 *
	 * The three views all come out of EarningMonthReader results ({@link Line}s).
	 */

	private DoctorEarningBreakdown toBreakdown(final String yearMonthKey, final List<Line> lines, final String vendorId) {
		// Name, contact and person key are taken from the first line. Both callers guarantee the
		// list is non-empty, so get(0) is reached only with data.
		final DoctorIdentity identity = identity(lines.get(0).doctor);
		final DoctorEarningBreakdown breakdown = DoctorEarningBreakdown.builder().
				personKey(personKey(lines.get(0).doctor)).doctorName(fullName(identity)).
				onboardingId(identity.getOnboardingId()).email(identity.getEmail()).phone(identity.getPhone()).
				yearMonthKey(yearMonthKey).vendors(new ArrayList<>()).totalApproved(0).
				days(new ArrayList<>()).
				build();

		// Starts true and is ANDed per line. For example, with two lines where the second vendor
		// is unpaid, allPaid ends false.
		boolean everyLinePaid = true;
		for (Line line : lines) {
			breakdown.getVendors().add(toVendorLine(line));
			breakdown.setTotalApproved(breakdown.getTotalApproved() + line.doctor.getApprovedCount());
			breakdown.setTotalPayout(PayoutCalculator.addOrNull(breakdown.getTotalPayout(), line.doctor.getPayout()));
			everyLinePaid = everyLinePaid && line.vendor.isPaid();
		}
		breakdown.setAllPaid(everyLinePaid);

		/* day-wise hours are priced with one employer's spec, so they are shown for one — the chosen one */
		final Line shown = lineFor(lines, vendorId);
		// shown is null only for an empty list, which neither caller passes. The days list from
		// the builder is then kept.
		if (null != shown) {
			breakdown.setDays(daysOf(yearMonthKey, shown));
		}

		return breakdown;
	}

	/**
	 * A blank vendorId, or one matching no line, falls back to the first line. For example,
	 * vendorId "V9" against lines for "V1" and "V2" returns the "V1" line.
	 */
	private static Line lineFor(final List<Line> lines, final String vendorId) {
		if (StringUtils.isNotBlank(vendorId)) {
			for (Line line : lines) {
				if (vendorId.equals(line.vendor.getVendorId())) {
					return line;
				}
			}
		}

		return lines.isEmpty() ? null : lines.get(0); // null when there are no lines, otherwise the first vendor
	}

	/** the hours grouped up the days of the month */
	private List<DoctorEarningDay> daysOf(final String yearMonthKey, final Line line) {
		// A LinkedHashMap groups hours in the order their days first appear in the hours list;
		// days are not sorted.
		final Map<Integer, List<EarningHour>> byDay = new LinkedHashMap<>();
		for (EarningHour hour : line.doctor.getHours()) {
			final Integer dayOfMonth = hour.getDayOfMonth();
			if (!byDay.containsKey(dayOfMonth)) {
				byDay.put(dayOfMonth, new ArrayList<>());
			}
			byDay.get(dayOfMonth).add(hour);
		}

		final List<DoctorEarningDay> days = new ArrayList<>(byDay.size());
		for (Map.Entry<Integer, List<EarningHour>> day : byDay.entrySet()) {
			int approved = 0, video = 0;
			final List<DoctorEarningHour> hours = new ArrayList<>(day.getValue().size());
			for (EarningHour hour : day.getValue()) {
				approved += hour.getApprovedCount();
				video    += hour.getVideoCount();
				hours.add(DoctorEarningHour.builder().
						hourOfDay(hour.getHourOfDay()).
						approvedCount(hour.getApprovedCount()).
						videoCount(hour.getVideoCount()).
						build());
			}
			days.add(DoctorEarningDay.builder().
					earningDate(yearMonthKey + "-" + twoDigits(day.getKey())).
					approvedCount(approved).
					videoCount(video).
					payout(PayoutCalculator.priceHours(day.getValue(), line.vendor.getSpec())).
					hours(hours).
					build());
		}

		return days;
	}

	/**
	 * The sets drop repeated vendor names and doctorIds while keeping first-seen order. unpriced
	 * collects the names of vendors that have no spec.
	 */
	private DoctorEarningRow toRow(final String personKey, final List<Line> lines) {
		final Set<String> vendorNames = new LinkedHashSet<>();
		final Set<String> unpriced = new LinkedHashSet<>();
		final Set<String> doctorIds = new LinkedHashSet<>();
		final List<DoctorEarningVendorLine> vendorLines = new ArrayList<>(lines.size());
		int approved = 0, video = 0;
		BigDecimal payout = null;

		for (Line line : lines) {
			vendorNames.add(line.vendor.getVendorName());
			doctorIds.add(line.doctor.getDoctorId());
			if (null == line.vendor.getSpec()) {
				unpriced.add(line.vendor.getVendorName());
			}

			vendorLines.add(toVendorLine(line));
			approved += line.doctor.getApprovedCount();
			video    += line.doctor.getVideoCount();
			payout    = PayoutCalculator.addOrNull(payout, line.doctor.getPayout());
		}

		// lines is a byPerson group, so it always has at least one entry.
		final DoctorIdentity identity = identity(lines.get(0).doctor);
		return DoctorEarningRow.builder().
				personKey(personKey).doctorName(fullName(identity)).
				onboardingId(identity.getOnboardingId()).email(identity.getEmail()).phone(identity.getPhone()).
				vendorNames(new ArrayList<>(vendorNames)).vendors(vendorLines).
				doctorIds(new ArrayList<>(doctorIds)).
				approvedCount(approved).
				videoCount(video).
				payout(payout).
				unpricedVendors(new ArrayList<>(unpriced)).
				build();
	}

	/**
	 * rateDescription is null and paid comes straight from the vendor when the vendor has no spec.
	 */
	private static DoctorEarningVendorLine toVendorLine(final Line line) {
		return DoctorEarningVendorLine.builder().
				vendorId(line.vendor.getVendorId()).doctorId(line.doctor.getDoctorId()).
				vendorName(line.vendor.getVendorName()).
				rateDescription(null == line.vendor.getSpec() ? null : line.vendor.getSpec().describe()).
				paid(line.vendor.isPaid()).
				approvedCount(line.doctor.getApprovedCount()).
				videoCount(line.doctor.getVideoCount()).
				payout(line.doctor.getPayout()).
				build();
	}


	/*
	 * --------------------------------- filtering ---------------------------------
	 */

	private static List<Line> filtered(final List<VendorMonth> whole, final DoctorEarningSearchRequest request) {
		// Each blank filter is skipped. A non-blank filter keeps only exact, case-sensitive
		// matches.
		final List<Line> lines = new ArrayList<>();
		for (VendorMonth vendorMonth : whole) {
			if (StringUtils.isNotBlank(request.getVendorId()) && !request.getVendorId().equals(vendorMonth.getVendorId())) {
				continue;
			}
			for (DoctorMonthEarning doctor : vendorMonth.getDoctors()) {
				if (StringUtils.isNotBlank(request.getDoctorId()) && !request.getDoctorId().equals(doctor.getDoctorId())) {
					continue;
				}
				// A doctor with no identity gets the fallback from identity(), which carries no
				// onboarding id, so any non-blank onboardingId filter drops that doctor.
				if (StringUtils.isNotBlank(request.getOnboardingId()) && !request.getOnboardingId().equals(identity(doctor).getOnboardingId())) {
					continue;
				}
				lines.add(new Line(vendorMonth, doctor));
			}
		}

		return lines;
	}

	/**
	 * Pairs every doctor with its vendor in reader order, with no filtering.
	 */
	private static List<Line> flatten(final List<VendorMonth> vendorMonths) {
		final List<Line> lines = new ArrayList<>();
		for (VendorMonth vendorMonth : vendorMonths) {
			for (DoctorMonthEarning doctor : vendorMonth.getDoctors()) {
				lines.add(new Line(vendorMonth, doctor));
			}
		}

		return lines;
	}


	/*
	 * --------------------------------- identity ---------------------------------
	 *
	 * personKey folds the same physician across employers and doctorIds — the onboarding id is the person when present, the doctorId otherwise.
	 */

	private static String personKey(final DoctorMonthEarning doctor) {
		// The prefixes keep the two id spaces apart: onboarding id "42" gives "O:42", while
		// doctorId "42" gives "D:42", so the two never merge.
		final DoctorIdentity identity = identity(doctor);
		return StringUtils.isNotBlank(identity.getOnboardingId()) ? "O:" + identity.getOnboardingId() : "D:" + doctor.getDoctorId();
	}

	private static Map<String, List<Line>> byPerson(final List<Line> lines) {
		// Lines sharing a key are appended in order, so each person's vendor lines keep the
		// reader's order.
		final Map<String, List<Line>> people = new LinkedHashMap<>();
		for (Line line : lines) {
			final String key = personKey(line.doctor);
			if (!people.containsKey(key)) {
				people.put(key, new ArrayList<>());
			}
			people.get(key).add(line);
		}

		return people;
	}

	private static DoctorIdentity identity(final DoctorMonthEarning doctor) {
		// The fallback carries only the doctorId, so name, email, phone and onboarding id read as
		// unset.
		return null == doctor.getIdentity() ? DoctorIdentity.builder().doctorId(doctor.getDoctorId()).build() : doctor.getIdentity();
	}

	private static String fullName(final DoctorIdentity identity) {
		// Each part is trimmed before joining and the result is trimmed again, so a missing first
		// name yields just the last name, and both missing yield "".
		return null == identity ? "" : StringUtils.trimToEmpty(StringUtils.trimToEmpty(identity.getFirstName()) + " " + StringUtils.trimToEmpty(identity.getLastName()));
	}


	/**
	 * Only a null request is rejected here; checking the month value itself is left to
	 * EarningMonth.parse.
	 */
	private String monthOf(final DoctorEarningSearchRequest request) throws UserInputException {
		if (null == request) {
			throw new UserInputException("Month is required");
		}

		return EarningMonth.keyOf(EarningMonth.parse(request.getYearMonthKey()));
	}

	private DoctorEarningBreakdown emptyBreakdown(final String yearMonthKey) {
		return DoctorEarningBreakdown.builder().
				yearMonthKey(yearMonthKey).
				vendors(Collections.emptyList()).
				totalApproved(0).
				days(Collections.emptyList()).
				build();
	}

	private static String twoDigits(final int value) {
		// Pads single-digit values with a leading zero, so 3 gives "03" and 12 gives "12".
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	/** one vendor's slice of one doctor — doctor + the vendor they worked under */
	private static final class Line {

		/**
		 * Several Lines can share one VendorMonth; its paid flag and spec are read from here.
		 */
		private final VendorMonth vendor;
		private final DoctorMonthEarning doctor;

		private Line(final VendorMonth vendor, final DoctorMonthEarning doctor) {
			this.vendor = vendor;
			this.doctor = doctor;
		}
	}
}
