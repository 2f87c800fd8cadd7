package com.cyralor.onerx.service.repository.earning;

import com.cyralor.onerx.service.entity.earning.VendorPayoutRateEntity;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the vendor payout-rate rows of the doctor earnings engine,
 * each effective from a given month.
 */
@Repository(VendorPayoutRateRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface VendorPayoutRateRepository extends
        PagingAndSortingRepository<VendorPayoutRateEntity, Integer>,
        JpaSpecificationExecutor<VendorPayoutRateEntity> {
    /**
     * Every month comparison and sort in this interface works on the key text. This holds only
     * while text order matches month order, such as a four-digit year before a two-digit month.
     * The single-row finders return null when no row matches.
     */
    String BEAN_NAME = "vendorPayoutRateRepository";

    /**
     * The rate row in force for a vendor at a month: the vendor's most recent
     * {@code effective_from_month} on or before {@code yearMonthKey}.
     */
    VendorPayoutRateEntity findFirstByVendorIdAndEffectiveFromMonthLessThanEqualOrderByEffectiveFromMonthDesc(
            String vendorId, String yearMonthKey);

    /** A vendor's full rate history, newest-first. */
    List<VendorPayoutRateEntity> findByVendorIdOrderByEffectiveFromMonthDesc(String vendorId);

    /** Full rate history across all vendors, newest-first per vendor. */
    List<VendorPayoutRateEntity> findAllByOrderByVendorIdAscEffectiveFromMonthDesc();

    /**
     * The rows effective on or before a month for a set of vendors,
     * newest-first per vendor so the first row per vendor is the one in force.
     */
    @Query("select r from VendorPayoutRateEntity r "
            + "where r.vendorId in :vendorIds "
            + "and r.effectiveFromMonth <= :yearMonthKey "
            + "order by r.vendorId asc, r.effectiveFromMonth desc")
    List<VendorPayoutRateEntity> ratesInForce(
            @Param("vendorIds") Collection<String> vendorIds,
            @Param("yearMonthKey") String yearMonthKey);

    /** The rate row effective exactly from the given month. */
    VendorPayoutRateEntity findByVendorIdAndEffectiveFromMonth(
            String vendorId, String effectiveFromMonth);

    /** The vendor's next rate row effective after {@code yearMonthKey}. */
    VendorPayoutRateEntity findFirstByVendorIdAndEffectiveFromMonthGreaterThanOrderByEffectiveFromMonthAsc(
            String vendorId, String yearMonthKey);
}
