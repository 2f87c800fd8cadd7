/*
 * Builds a month's earning cards, one per vendor, from two sources: stored payment rows for
 * vendors already paid, and the cached approved hours priced live for the rest. The read parses
 * the month, loads vendor names, groups payment rows by vendor, then collects the open hours of
 * every vendor absent from that paid set, so the two sets of cards never share a vendor. Doctor
 * display data is fetched once for both kinds of card and shared through one identities map. Paid
 * cards come first, in payment-row order, followed by open cards in the order their hours appear
 * in the cache.
 */
package com.cyralor.onerx.service.component.earning;

import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.earning.DoctorIdentity;
import com.cyralor.onerx.model.earning.DoctorMonthEarning;
import com.cyralor.onerx.model.earning.EarningHour;
import com.cyralor.onerx.model.earning.EarningHourRow;
import com.cyralor.onerx.model.earning.VendorMonth;
import com.cyralor.onerx.service.component.earning.payout.PayoutCalculator;
import com.cyralor.onerx.service.component.earning.payout.PayoutRateResolver;
import com.cyralor.onerx.service.component.earning.payout.PayoutSpec;
import com.cyralor.onerx.service.component.earning.payout.PayoutSpecParser;
import com.cyralor.onerx.service.entity.VendorEntity;
import com.cyralor.onerx.service.entity.earning.DoctorMonthlyPayoutEntity;
import com.cyralor.onerx.service.repository.VendorRepository;
import com.cyralor.onerx.service.repository.earning.DoctorMonthlyPayoutRepository;
import com.cyralor.onerx.service.repository.earning.EarningSourceSqlRepository;
import com.cyralor.onerx.service.util.EarningMonth;
import com.cyralor.onerx.service.util.HourDetailCodec;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/** Reads a month's earnings per vendor: a vendor with payment rows for the month is read from those rows; every other vendor
 *  is priced live from the cached approved hours. */
@Log4j2
@Component(EarningMonthReader.BEAN_NAME)
public class EarningMonthReader {
    
    public static final String BEAN_NAME = "earningMonthReader";
    
    @Resource(name = EarningCountsCache.BEAN_NAME)
    private EarningCountsCache earningCountsCache;
    
    @Resource(name = "earningSourceSqlRepository")
    private EarningSourceSqlRepository earningSourceSqlRepository;
    
    @Resource(name = "doctorMonthlyPayoutRepository")
    private DoctorMonthlyPayoutRepository doctorMonthlyPayoutRepository;
    
    @Resource(name = "payoutRateResolver")
    private PayoutRateResolver payoutRateResolver;
    
    @Resource(name = "vendorRepository")
    private VendorRepository vendorRepository;
    
    /** The month's vendor cards, ordered vendors with payments first.
     *
     *  @param yearMonthKey the IST month, {@code yyyy-MM}
     *
     *  @param vendorId the optional vendor scope
     *
     *  @param doctorIds the optional doctor scope
     *
     *  @return one card per vendor: priced from payments when paid, live when open */
    public List<VendorMonth> read(final String yearMonthKey, final String vendorId, final Collection<String> doctorIds) throws UserInputException {
        final YearMonth month = EarningMonth.parse(yearMonthKey);
        // The key is rebuilt from the parsed month, so the payment lookup and every card use the
        // same normalized form.
        final String monthKey = EarningMonth.keyOf(month);
        final Map<String, String> vendorNames = vendorNames();
        
        // The payment rows are not narrowed by vendor or doctor here, so the paid key set names
        // every vendor with any payment this month.
        final Map<String, List<DoctorMonthlyPayoutEntity>> paidByVendor = paidByVendor(monthKey);
        // Because it gets the unscoped paid set, a vendor paid for some other doctor is still
        // never priced live for a doctor in scope: with vendor V paid only for d2 and a scope of
        // {d1}, V's hours for d1 are skipped and V's card simply lists no one.
        final Map<String, List<EarningHourRow>> openByVendor = openByVendor(month, paidByVendor.keySet(), vendorId, doctorIds);
        
        // the display identities of every doctor on the paid and open cards
        final Map<String, DoctorIdentity> identities = identitiesFor(paidByVendor, openByVendor, vendorId, doctorIds);
        
        final List<VendorMonth> months = new ArrayList<>();
        // The vendor scope is applied here rather than in paidByVendor, keeping the paid key set
        // complete for openByVendor.
        for (final Map.Entry<String, List<DoctorMonthlyPayoutEntity>> paid : paidByVendor.entrySet()) {
            if (!matchesVendor(paid.getKey(), vendorId)) {
                continue;
            }
            // A paid vendor whose rows all fall outside the doctor scope still yields a card, with
            // no doctors and a null spec, payer and paid time.
            months.add(fromPayments(paid.getKey(), monthKey, vendorNames, paid.getValue(), doctorIds, identities));
        }
        // Open entries arrive already narrowed by vendor and doctor, so they are added without
        // further checks.
        for (final Map.Entry<String, List<EarningHourRow>> open : openByVendor.entrySet()) {
            months.add(fromSource(open.getKey(), monthKey, vendorNames, open.getValue(), identities));
        }
        return months;
    }
    
    /** the display data of every doctor in scope, paid and open alike, looked up from the source. */
    private Map<String, DoctorIdentity> identitiesFor(final Map<String, List<DoctorMonthlyPayoutEntity>> paidByVendor,
            final Map<String, List<EarningHourRow>> openByVendor, final String vendorId, final Collection<String> doctorIds) {
        // The set removes duplicates, so a doctor who appears under several vendors, or on both
        // paid and open cards, is looked up only once.
        final Set<String> wanted = new LinkedHashSet<>();
        for (final Map.Entry<String, List<DoctorMonthlyPayoutEntity>> paid : paidByVendor.entrySet()) {
            if (!matchesVendor(paid.getKey(), vendorId)) {
                continue;
            }
            for (final DoctorMonthlyPayoutEntity payment : paid.getValue()) {
                if (null != doctorIds && !doctorIds.contains(payment.getDoctorId())) {
                    continue;
                }
                wanted.add(payment.getDoctorId());
            }
        }
        // Open rows are already scoped, so each of their doctor ids is wanted as it stands.
        for (final List<EarningHourRow> rows : openByVendor.values()) {
            for (final EarningHourRow row : rows) {
                wanted.add(row.getDoctorId());
            }
        }
        // A single lookup serves every card; a doctor missing from the result gets a null identity
        // on a paid card and is dropped from an open one.
        return earningSourceSqlRepository.identities(wanted);
    }
    
    private Map<String, List<DoctorMonthlyPayoutEntity>> paidByVendor(final String monthKey) {
        final Map<String, List<DoctorMonthlyPayoutEntity>> byVendor = new LinkedHashMap<>();
        // Rows keep the repository's order within a vendor, and vendors keep the order in which
        // they are first seen.
        for (final DoctorMonthlyPayoutEntity paid : doctorMonthlyPayoutRepository.findByYearMonthKey(monthKey)) {
            if (!byVendor.containsKey(paid.getVendorId())) {
                byVendor.put(paid.getVendorId(), new ArrayList<>());
            }
            byVendor.get(paid.getVendorId()).add(paid);
        }
        return byVendor;
    }
    
    /** a paid month's card: the payment rows are read as written (ids and numbers) and enriched with each doctor's current
     *  display data. */
    private VendorMonth fromPayments(final String vendorId, final String monthKey, final Map<String, String> vendorNames,
            final List<DoctorMonthlyPayoutEntity> payments, final Collection<String> doctorIds,
            final Map<String, DoctorIdentity> identities) throws UserInputException {
        final List<DoctorMonthEarning> doctors = new ArrayList<>();
        
        // the doctor scope applies by id before decoding a single hour
        final Set<String> wantedIds = new LinkedHashSet<>();
        // Duplicate payment rows for one doctor all pass the second loop, since it only tests
        // membership in this set.
        for (final DoctorMonthlyPayoutEntity payment : payments) {
            if (null != doctorIds && !doctorIds.contains(payment.getDoctorId())) {
                continue;
            }
            wantedIds.add(payment.getDoctorId());
        }
        
        // Only the first row in scope supplies the rate spec, payer and paid time; the same fields
        // on later rows are not read.
        PayoutSpec spec = null;
        String paidBy = null;
        Long paidAt = null;
        for (final DoctorMonthlyPayoutEntity payment : payments) {
            if (!wantedIds.contains(payment.getDoctorId())) {
                continue;
            }
            // the spec and the payer stamp are taken from the first row in scope
            if (null == spec) {
                spec = PayoutSpecParser.parse(payment.getRateSpec());
                paidBy = payment.getPaidBy();
                paidAt = payment.getPaidTimeMillis();
            }
            // Counts and payout are taken as stored rather than recomputed; the stored hour detail
            // is decoded, and a null result becomes an empty list.
            doctors.add(DoctorMonthEarning.builder()
                    .doctorId(payment.getDoctorId()).identity(identities.get(payment.getDoctorId()))
                    .approvedCount(payment.getApprovedCount().intValue()).videoCount(payment.getVideoCount().intValue())
                    .payout(payment.getPayout()).hours(hoursOrEmpty(HourDetailCodec.decode(payment.getHourDetail())))
                    .build());
        }
        
        return VendorMonth.builder()
                .vendorId(vendorId).vendorName(nameOf(vendorNames, vendorId)).yearMonthKey(monthKey)
                .paid(true).paidBy(paidBy).paidTimeMillis(paidAt).spec(spec)
                .doctors(doctors)
                .build();
    }
    
    /** every open hour of a vendor that has no payment yet, grouped by vendor in one pass. The vendor and doctor scope narrow
     *  the list. */
    private Map<String, List<EarningHourRow>> openByVendor(final YearMonth month, final Set<String> paidVendorIds,
            final String vendorId, final Collection<String> doctorIds) {
        // Example: with V paid, a vendor scope of W and a doctor scope of {d1}, a row (V, d1) is
        // skipped as paid, a row (W, d2) is outside the doctor scope, and only a row (W, d1) is
        // kept.
        final Map<String, List<EarningHourRow>> byVendor = new LinkedHashMap<>();
        for (final EarningHourRow row : earningCountsCache.hoursOf(month)) {
            if (paidVendorIds.contains(row.getVendorId()) || !matchesVendor(row.getVendorId(), vendorId)
                    || (null != doctorIds && !doctorIds.contains(row.getDoctorId()))) {
                continue;
            }
            if (!byVendor.containsKey(row.getVendorId())) {
                byVendor.put(row.getVendorId(), new ArrayList<>());
            }
            byVendor.get(row.getVendorId()).add(row);
        }
        return byVendor;
    }
    
    /** an open vendor-month computed live: the spec comes from the rate history for the month. A doctor with no identity
     *  is dropped from the card. */
    private VendorMonth fromSource(final String vendorId, final String monthKey, final Map<String, String> vendorNames,
            final List<EarningHourRow> rows, final Map<String, DoctorIdentity> identities) throws UserInputException {
        // One spec, resolved from the rate history for this vendor and month, prices every doctor
        // on the card.
        final PayoutSpec spec = payoutRateResolver.historySpec(vendorId, monthKey);
        final Map<String, List<EarningHourRow>> byDoctor = groupByDoctor(rows);
        final List<DoctorMonthEarning> doctors = new ArrayList<>(byDoctor.size());
        for (final Map.Entry<String, List<EarningHourRow>> doctor : byDoctor.entrySet()) {
            // The hours of a dropped doctor count nowhere, so the card's totals cover only doctors
            // with an identity.
            if (!identities.containsKey(doctor.getKey())) {
                continue;
            }
            // Each cached row becomes one hour entry, keyed by the day of the month from the row's
            // date and the row's hour of day.
            final List<EarningHour> hours = toHours(doctor.getValue());
            // Both counts are sums over these hours (approved counts of 3 and 2 give 5), and the
            // payout is priced from the same hours against the spec.
            doctors.add(DoctorMonthEarning.builder()
                    .doctorId(doctor.getKey()).identity(identities.get(doctor.getKey()))
                    .approvedCount(sumApproved(hours)).videoCount(sumVideo(hours))
                    .payout(PayoutCalculator.priceHours(hours, spec))
                    .hours(hours)
                    .build());
        }
        return VendorMonth.builder()
                .vendorId(vendorId).vendorName(nameOf(vendorNames, vendorId)).yearMonthKey(monthKey)
                .paid(false).spec(spec)
                .doctors(doctors)
                .build();
    }
    
    /** a blank or missing scope matches every vendor. */
    private static boolean matchesVendor(final String vendorId, final String asked) {
        // A row with a null vendor id matches only a blank scope, because a non-blank asked id
        // never equals null.
        return StringUtils.isBlank(asked) || asked.equals(vendorId);
    }
    
    private static Map<String, List<EarningHourRow>> groupByDoctor(final List<EarningHourRow> rows) {
        // Insertion order is kept, so doctors appear on the card in the order they first occur in
        // the cached rows.
        final Map<String, List<EarningHourRow>> byDoctor = new LinkedHashMap<>();
        for (final EarningHourRow row : rows) {
            if (!byDoctor.containsKey(row.getDoctorId())) {
                byDoctor.put(row.getDoctorId(), new ArrayList<>());
            }
            byDoctor.get(row.getDoctorId()).add(row);
        }
        return byDoctor;
    }
    
    private static List<EarningHour> toHours(final List<EarningHourRow> rows) {
        final List<EarningHour> hours = new ArrayList<>(rows.size());
        for (final EarningHourRow row : rows) {
            hours.add(EarningHour.builder()
                    .dayOfMonth(row.getDate().getDayOfMonth()).hourOfDay(row.getHourOfDay())
                    .approvedCount(row.getApprovedCount()).videoCount(row.getVideoCount())
                    .build());
        }
        return hours;
    }
    
    /**
     * Paid cards rely on this so that their hour lists are never null.
     */
    private static List<EarningHour> hoursOrEmpty(final List<EarningHour> hours) {
        return null == hours ? Collections.emptyList() : hours;
    }
    
    private static int sumApproved(final List<EarningHour> hours) {
        // The sum is an int over per-hour counts, matching the int fields of the card.
        int total = 0;
        for (final EarningHour hour : hours) {
            total += hour.getApprovedCount();
        }
        return total;
    }
    
    private static int sumVideo(final List<EarningHour> hours) {
        int total = 0;
        for (final EarningHour hour : hours) {
            total += hour.getVideoCount();
        }
        return total;
    }
    
    /** vendor id -> display name, one table scan per read; a vendor missing from the table keeps its id as the name. */
    private Map<String, String> vendorNames() {
        // If two vendors share an id, the one read last from the table sets the name.
        final Map<String, String> names = new HashMap<>();
        for (final VendorEntity vendor : vendorRepository.findAll()) {
            names.put(vendor.getId(), vendor.getName());
        }
        return names;
    }
    
    private static String nameOf(final Map<String, String> names, final String vendorId) {
        // containsKey, rather than a null check, means a vendor stored with a null name yields
        // null instead of falling back to its id.
        return names.containsKey(vendorId) ? names.get(vendorId) : vendorId;
    }
}
