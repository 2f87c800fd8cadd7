/*
 * Spring Data repository for appointment entities keyed by a String id. Besides the inherited
 * paging, sorting and specification queries, it adds derived finders that match by patient, family
 * appointment id or vendor appointment id. Each call runs in a transaction that rolls back on any
 * exception.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.AppointmentEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository(AppointmentRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface AppointmentRepository extends PagingAndSortingRepository<AppointmentEntity, String>, JpaSpecificationExecutor<AppointmentEntity> {

    String BEAN_NAME = "appointmentRepository";

    /**
     * Both conditions must match, so an appointment id that belongs to another patient yields an
     * empty Optional.
     */
    Optional<AppointmentEntity> findByIdAndPatientId(String appointmentId, String patientId);

    Optional<List<AppointmentEntity>> findAllByFamilyAppointmentId(String appointmentId);
    Optional<List<AppointmentEntity>>  findAllByVendorAppointmentId(String vendorAppointmentId);

}
