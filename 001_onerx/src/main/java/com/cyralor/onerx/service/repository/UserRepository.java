/*
 * Spring Data repository for user rows keyed by a string id. It adds lookups by email, by mobile,
 * by a vendor's own user id and by assigned doctor and role. Each method runs in a transaction
 * that rolls back on any exception.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.UserEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the sign-in users: staff, vendor users and the logins of doctors.
 */
@Repository(UserRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface UserRepository extends PagingAndSortingRepository<UserEntity, String> {

    String BEAN_NAME = "userRepository";

    /**
     * Derived query on the email property, giving an empty Optional when no user matches. If
     * several rows match, Spring Data throws instead of picking one.
     */
    Optional<UserEntity> findByEmail(String email);

    /**
     * Same contract as the email lookup, matched on the mobile property: empty when absent, an
     * exception when duplicated.
     */
    Optional<UserEntity> findByMobile(String mobile);

    /** A vendor's user by the id the vendor knows it by (vendor_uid). */
    @Query("select u from UserEntity u where u.vendorId = :vendorId and u.vendorUid = :userId")
    Optional<UserEntity> findByVendorIdAndUserId(@Param("vendorId") String vendorId, @Param("userId") String userId);

    /** The users of a role assigned to a doctor, e.g. the doctor's assistants. */
    List<UserEntity> findAllByAssignedDoctorAndRoleName(String assignedDoctor, String roleName);
}
