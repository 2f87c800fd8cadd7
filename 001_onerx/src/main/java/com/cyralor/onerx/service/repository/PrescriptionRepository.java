/*
 * Spring Data repository for PrescriptionEntity rows keyed by a String id. Lookups by vendor
 * reference, patient and appointment are derived from method names, while the paged list, the
 * latest active prescription, the draft-or-hold navigation and the consultation context run native
 * SQL held as constants in NativeSql. The two draft-or-hold queries work as a pair: the first
 * gives the doctor's starting prescription id, and the second, given the current id, the one after
 * it, so a caller can step through the queue until null comes back. All calls run in a transaction
 * that rolls back on any exception.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.PrescriptionEntity;
import com.cyralor.onerx.service.pojo.NativeSql;
import com.cyralor.onerx.service.pojo.OffsetBasedPageRequest;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the prescriptions (prescription_master_details) with their detail rows.
 */
@Repository(PrescriptionRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface PrescriptionRepository extends PagingAndSortingRepository<PrescriptionEntity, String> {

    String BEAN_NAME = "prescriptionRepository";

    /** The prescription of a vendor's pharmacy order id. */
    Optional<PrescriptionEntity> getPrescriptionByVendorIdAndVendorPrescriptionRefrenceId(String vendorId,
            String vendorPrescriptionRefrenceId);

    /**
     * This is the same vendor and reference lookup as
     * getPrescriptionByVendorIdAndVendorPrescriptionRefrenceId, with the arguments in the other
     * order; as a derived Optional query it fails if more than one row matches.
     */
    Optional<PrescriptionEntity> findByVendorPrescriptionRefrenceIdAndVendorId(String vendorPrescriptionRefrenceId,
            String vendorId);

    /**
     * No ordering is set, so the prescriptions come back in whatever order the database returns
     * them.
     */
    Iterable<PrescriptionEntity> findAllByPatientIdAndAppointmentId(String patientId, String appointmentId);

    /** The patient's prescriptions written by the doctor, one page of them. */
    @Query(nativeQuery = true, value = NativeSql.GET_PRESCRIPTION_DETAILS_LIST_QUERY,
            countQuery = NativeSql.GET_PRESCRIPTION_DETAILS_LIST_COUNT_QUERY)
    Page<PrescriptionEntity> fetchPaginatedGroupedPrescriptionByPatientId(String patientId, String doctorId,
            OffsetBasedPageRequest pageRequest);

    /** The patient's latest valid prescription of the appointment. */
    @Query(nativeQuery = true, value = NativeSql.GET_LAST_ACTIVE_PRESCRIPTION_FOR_APPOINTMENT)
    Optional<PrescriptionEntity> getLastActivePrescriptionForPatientAppointment(String patientId,
            String appointmentId);

    /** The patient's latest valid prescription written by the doctor. */
    @Query(nativeQuery = true, value = NativeSql.GET_LAST_ACTIVE_PRESCRIPTION)
    Optional<PrescriptionEntity> getLastActivePrescriptionForPatient(String patientId, String doctorId);

    /** Id of the doctor's oldest draft or held prescription; null when none. */
    @Query(nativeQuery = true, value = NativeSql.GET_NEXT_DRAFT_OR_HOLD_RX_ID)
    String getNextDraftOrHoldPrescriptionId(String vendorId, String doctorId);

    /** Id of the doctor's next draft or held prescription created after the reference one. */
    @Query(nativeQuery = true, value = NativeSql.GET_NEXT_DRAFT_OR_HOLD_RX_ID_WITH_REFERENCE_RX)
    String getNextDraftOrHoldPrescriptionIdAfterCurrentPrx(String vendorId, String doctorId,
            String referencePrescriptionId);

    /** Rows [doctor name, patient name, medicine name], one per medicine of the prescription. */
    @Query(nativeQuery = true, value = NativeSql.GET_CONSULTATION_CONTEXT_BY_PRESCRIPTION_ID)
    List<Object[]> getConsultationContext(String prescriptionId, String doctorId);
}
