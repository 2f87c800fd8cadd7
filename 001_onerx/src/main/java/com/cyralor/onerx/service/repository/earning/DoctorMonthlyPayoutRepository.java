package com.cyralor.onerx.service.repository.earning;

import com.cyralor.onerx.service.entity.earning.DoctorMonthlyPayoutEntity;

import java.util.Collection;
import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the live doctor monthly payout rows. The history rows are in
 * {@link DoctorMonthlyPayoutHistoryRepository}.
 */
@Repository(DoctorMonthlyPayoutRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface DoctorMonthlyPayoutRepository extends
        PagingAndSortingRepository<DoctorMonthlyPayoutEntity, Integer>,
        JpaSpecificationExecutor<DoctorMonthlyPayoutEntity> {
    String BEAN_NAME = "doctorMonthlyPayoutRepository";

    /** Every vendor/doctor line for one month. */
    List<DoctorMonthlyPayoutEntity> findByYearMonthKey(String yearMonthKey);

    /** One vendor's lines for the given months. */
    List<DoctorMonthlyPayoutEntity> findByVendorIdAndYearMonthKeyIn(String vendorId,
                                                                     Collection<String> yearMonthKeys);

    /**
     * Returns how many rows were removed, zero for a month with none. Because the interface is
     * transactional with rollbackFor Exception, any exception during the delete rolls the whole
     * delete back.
     */
    long deleteByYearMonthKey(String yearMonthKey);

    /**
     * Reads all lines of one month, ordered by id, under a
     * {@code PESSIMISTIC_WRITE} lock so concurrent writers of the same month
     * are serialized.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<DoctorMonthlyPayoutEntity> findByYearMonthKeyOrderByIdAsc(String yearMonthKey);
}
