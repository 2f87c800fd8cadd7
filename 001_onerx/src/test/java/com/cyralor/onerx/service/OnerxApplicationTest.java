/*
 * Saves a payout through the Spring Data repository against the real schema and reads it back by
 * month, so a broken column mapping or constraint shows up here. A second payout for the same
 * doctor and month must then be refused by the database.
 */
package com.cyralor.onerx.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;

import com.cyralor.onerx.service.entity.earning.DoctorMonthlyPayoutEntity;
import com.cyralor.onerx.service.repository.earning.DoctorMonthlyPayoutRepository;
import com.cyralor.onerx.service.support.ApiTestBase;

/**
 * Starts the whole application on MariaDB, with the schema applied at start and Hibernate validating the
 * entities against it.
 */
class OnerxApplicationTest extends ApiTestBase {

    @Autowired
    private DoctorMonthlyPayoutRepository doctorMonthlyPayoutRepository;

    @BeforeEach
    void clean() {
        // The database outlives a single test, so the month's rows are removed first. This keeps
        // the save and the exact one-row check repeatable.
        doctorMonthlyPayoutRepository.deleteByYearMonthKey("2026-01");
    }

    @Test
    void startsOnTheSchemaAndPaysADoctorOnceAMonth() {
        doctorMonthlyPayoutRepository.save(payout("doctor-1"));

        final List<DoctorMonthlyPayoutEntity> month = doctorMonthlyPayoutRepository.findByYearMonthKey("2026-01");
        assertThat(month).extracting(DoctorMonthlyPayoutEntity::getDoctorId).containsExactly("doctor-1");
        // isEqualByComparingTo ignores scale, so 120.50 stored with a different scale, such as
        // 120.500, still matches.
        assertThat(month.get(0).getPayout()).isEqualByComparingTo("120.50");

        // This save uses the same doctor and month as the first, so the schema's uniqueness on
        // that pair must make it fail.
        assertThatThrownBy(() -> doctorMonthlyPayoutRepository.save(payout("doctor-1")))
                .isInstanceOf(DataIntegrityViolationException.class);
    }

    private static DoctorMonthlyPayoutEntity payout(final String doctorId) {
        return DoctorMonthlyPayoutEntity.builder().vendorId("vendor-1").doctorId(doctorId).yearMonthKey("2026-01")
                .approvedCount(3).videoCount(1).rateSpec("FIXED:40").payout(new BigDecimal("120.50"))
                .paidBy("admin").paidTimeMillis(1L).build();
    }
}
