/*
 * Spring Data repository for doctor entities keyed by a String id. It mixes derived finders with
 * native SQL for vendor-scoped lists, date-based availability paging and bank detail lookups.
 * Every call runs in a transaction that rolls back on any exception.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.DoctorEntity;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository(DoctorRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface DoctorRepository extends PagingAndSortingRepository<DoctorEntity, String>, JpaSpecificationExecutor<DoctorEntity> {

    String BEAN_NAME = "doctorRepository";

    Optional<DoctorEntity> findByRemoteDoctorIdAndVendorId(String remoteDoctorId, String vendorId);

    List<DoctorEntity> findAllByOnboardDoctorId(String onboardDoctorId);

    /**
     * A doctor matches on either field. This single-result form needs at most one match, while
     * findAllByEmailOrPhone returns every match.
     */
    Optional<DoctorEntity> findByEmailOrPhone(String email, String phone);

    Optional<List<DoctorEntity>> findAllByEmailOrPhone(String email, String phone);

    Optional<List<DoctorEntity>> findAllByEmail(String email);

    List<DoctorEntity> findAllByVendorId(String vendorId);

    /**
     * The positional ? binds vendorId. Only doctors with status true and block_order false are
     * returned.
     */
    @Query(nativeQuery = true,
            value = "select * from doctors where vendor_id = ? and status = true and block_order = false ")
    List<DoctorEntity> findAllActiveDoctorsByVendorId(String vendorId);

    /**
     * A doctor is left out only when both leave dates are set and searchDate falls between them
     * inclusively. Rows are ordered by id so that limit and offset page steadily; for example,
     * limit 20 and offset 40 give the third page of 20.
     */
    @Query(
            value = "SELECT * FROM doctors d " +
                    " WHERE d.vendor_id = :vendorId " +
                    "and not (" +
                    "   :searchDate BETWEEN d.leave_from and d.leave_to " +
                    "   AND d.leave_from IS NOT NULL " +
                    "   AND d.leave_to IS NOT NULL)" +
                    " order by d.id limit :limit offset :offset",
            nativeQuery = true
    )
    List<DoctorEntity> findAllAvailableDoctorOnDate(
            @Param("searchDate") Date searchDate,
            @Param("vendorId") String vendorId,
            @Param("limit") Integer limit,
            @Param("offset") Integer offset);

    /**
     * Applies the same availability filter as findAllAvailableDoctorOnDate, without paging, so it
     * gives the total behind those pages. The two filters have to be changed together.
     */
    @Query(
            value = "SELECT count(*) FROM doctors d WHERE d.vendor_id = :vendorId and NOT (" +
                    "   :searchDate BETWEEN d.leave_from and d.leave_to  " +
                    "   AND d.leave_from IS NOT NULL " +
                    "   AND d.leave_to IS NOT NULL)",
            nativeQuery = true
    )
    Long countAllAvailableDoctorOnDate(
            @Param("searchDate") Date searchDate,
            @Param("vendorId") String vendorId);

    /**
     * JPQL projection of the ids only, so paging over all doctors does not load whole entities.
     */
    @Query("SELECT d.id FROM DoctorEntity d")
    Page<String> findAllIds(Pageable pageable);

    /**
     * Each Object[] holds the doctor id at index 0 and bank_details at index 1. Doctors without
     * bank details are left out.
     */
    @Query(value = "select d.id, d.bank_details from doctors d where d.id in (:doctorIds) and d.bank_details is not null", nativeQuery = true)
    List<Object[]> findBankDetailsByDoctorIds(@Param("doctorIds") Collection<String> doctorIds);

}
