package com.cyralor.onerx.service.repository.earning;

import com.cyralor.onerx.service.entity.earning.DoctorMonthlyPayoutHistoryEntity;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the doctor monthly payout history rows; the live payout rows
 * are in {@link DoctorMonthlyPayoutRepository}.
 */
@Repository(DoctorMonthlyPayoutHistoryRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface DoctorMonthlyPayoutHistoryRepository extends
        PagingAndSortingRepository<DoctorMonthlyPayoutHistoryEntity, Integer>,
        JpaSpecificationExecutor<DoctorMonthlyPayoutHistoryEntity> {
    String BEAN_NAME = "doctorMonthlyPayoutHistoryRepository";
}
