/*
 * Looks up the fitness assessment tied to a prescription id with a JPQL query on the injected
 * EntityManager. The result is an Optional, so a missing row is never an exception for callers.
 */
package com.cyralor.onerx.service.fitness.component;

import com.cyralor.onerx.service.fitness.entity.FitnessAssessmentEntity;

import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Finds the fitness assessment done in place of a prescription's consultation.
 */
@Component(FitnessLookupComponent.BEAN_NAME)
public class FitnessLookupComponent {

    public static final String BEAN_NAME = "fitnessLookupComponent";

    /**
     * Ordering by id means the single row kept by setMaxResults(1) is the one with the lowest id
     * when several assessments share a prescription.
     */
    private static final String BY_PRESCRIPTION =
            "select f from FitnessAssessmentEntity f where f.prescriptionId = :prescriptionId order by f.id";

    @PersistenceContext
    private EntityManager entityManager;

    /** The prescription's assessment (the first by id if there are several); empty for a blank id. */
    public Optional<FitnessAssessmentEntity> findByPrescriptionId(final String prescriptionId) {
        if (StringUtils.isBlank(prescriptionId)) {
            return Optional.empty();
        }
        // A result list is used rather than getSingleResult, so when there is no row the method
        // returns an empty Optional instead of throwing NoResultException.
        return entityManager.createQuery(BY_PRESCRIPTION, FitnessAssessmentEntity.class)
                .setParameter("prescriptionId", prescriptionId).setMaxResults(1).getResultList().stream().findFirst();
    }
}
