/*
 * Works out which order offers a doctor can still answer, and handles an offer that timed out.
 * getPendingOffers reads open notifications with a native query and keeps those whose vendor
 * timeout has not run out, turning each into a WebSocketMessage with its expiry.
 * handleExpiredNotification checks the prescription, the notification's recipient list and the
 * doctor's active vendor before DoctorComponent marks the doctor away. Only a successful mark
 * leads AssignmentComponent to remove the doctor from the pool.
 */
package com.cyralor.onerx.service.component;

import com.cyralor.onerx.model.WebSocketMessage;
import com.cyralor.onerx.service.constant.OnerxConstants;
import com.cyralor.onerx.service.entity.NotificationEntity;
import com.cyralor.onerx.service.entity.PrescriptionEntity;
import com.cyralor.onerx.service.pojo.NativeSql;
import com.cyralor.onerx.service.repository.PrescriptionRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * The timed order offers (NEW notifications sent with an expiry) of a doctor: the ones still open, so a reloaded page
 * can show them again, and what follows when one expires unanswered (the doctor is marked away and leaves the pool).
 */
@Component(OrderNotificationTimeoutComponent.BEAN_NAME)
public class OrderNotificationTimeoutComponent {

    private static final Logger log = LogManager.getLogger(OrderNotificationTimeoutComponent.class);

    public static final String BEAN_NAME = "orderNotificationTimeoutComponent";
    /**
     * Statuses after which an offer can no longer be missed; they are compared ignoring case.
     */
    private static final List<String> CLOSED_STATUSES = Arrays.asList("Approved", "Rejected", "Canceled");

    @Resource(name = DoctorComponent.BEAN_NAME)
    private DoctorComponent doctorComponent;

    @Resource(name = PrescriptionComponent.BEAN_NAME)
    private PrescriptionComponent prescriptionComponent;

    @Resource(name = AssignmentComponent.BEAN_NAME)
    private AssignmentComponent assignmentComponent;

    @Resource(name = NotificationComponent.BEAN_NAME)
    private NotificationComponent notificationComponent;

    @Resource(name = PrescriptionRepository.BEAN_NAME)
    private PrescriptionRepository prescriptionRepository;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The offers made to an active doctor that nobody has answered and whose expiry has not passed, oldest first.
     * Empty for a doctor who is not active or was marked away for a missed offer; offers without expiry are left out.
     */
    public List<WebSocketMessage> getPendingOffers(final String doctorId) {
        // Both doctor checks run before the query, so an inactive or away doctor costs no database
        // read of notifications.
        if (StringUtils.isBlank(doctorId) || doctorComponent.getActiveDoctorVendorId(doctorId) == null
                || doctorComponent.isAwaySystemApplied(doctorId)) {
            return Collections.emptyList();
        }
        final long now = System.currentTimeMillis();
        // The query gets now minus the largest configured timeout as its first parameter, which
        // bounds the read; the exact vendor timeout is applied in the loop.
        @SuppressWarnings("unchecked")
        final List<NotificationEntity> open = entityManager
                .createNativeQuery(NativeSql.FIND_OUTSTANDING_NOTIFICATIONS_FOR_DOCTOR, NotificationEntity.class)
                .setParameter(1, now - OnerxConstants.MAX_ORDER_NOTIFICATION_TIMEOUT_MILLIS).setParameter(2, doctorId).getResultList();
        final List<WebSocketMessage> offers = new ArrayList<>();
        for (final NotificationEntity notification : open) {
            // The timeout is looked up per notification because each carries its own vendor; a
            // vendor without a timeout has no timed offers.
            final Long timeout = prescriptionComponent.getOrderNotificationTimeoutMillis(notification.getVendorId());
            // An offer whose expiry equals now is already expired: one created at 1000 with a 500
            // ms timeout is dropped once now reaches 1500.
            if (timeout == null || notification.getCreateTimeMillis() == null
                    || notification.getCreateTimeMillis() + timeout <= now) {
                continue;
            }
            // The expiry sent is the same create-time-plus-timeout sum tested above; the vendor's
            // reference id goes out as orderId.
            offers.add(WebSocketMessage.builder().prescriptionId(notification.getPrescriptionId())
                    .orderId(notification.getVendorPrescriptionRefrenceId()).patientName(notification.getPatientName())
                    .vendorId(notification.getVendorId()).time(notification.getCreateTimeMillis())
                    .expiryTimeMillis(notification.getCreateTimeMillis() + timeout).build());
        }
        return offers;
    }

    /**
     * The doctor let the offer of the prescription expire. When it is still open (not closed, not accepted) and was
     * offered to this doctor, an active doctor is marked away and taken out of the assignment pool.
     */
    public void handleExpiredNotification(final String doctorId, final String prescriptionId) {
        if (StringUtils.isAnyBlank(doctorId, prescriptionId)) {
            return;
        }
        final PrescriptionEntity prescription = prescriptionRepository.findById(prescriptionId).orElse(null);
        // An unknown prescription, a closed status or an assigned prescription means nobody is
        // marked away.
        if (prescription == null || CLOSED_STATUSES.stream().anyMatch(s -> s.equalsIgnoreCase(prescription.getStatus()))
                || BooleanUtils.isTrue(prescription.getAssigned())) {
            log.info("Offer of rx {} to doctor {} was answered or closed; nothing to do.", prescriptionId, doctorId);
            return;
        }
        // The notifications are read under the vendor id that AssignmentComponent resolves for the
        // pool, which may be the master vendor.
        final String poolVendorId = assignmentComponent.getVendorIdOrMasterVendorId(prescription.getVendorId());
        // The doctor must appear as a whole entry in the comma-separated notified ids: "d1,d2"
        // matches d1 but not d.
        final boolean offeredToDoctor = notificationComponent
                .getAllNewNotificationByPrescriptionIdAndVendorId(prescriptionId, poolVendorId).stream()
                .anyMatch(n -> n.getNotifiedUserIds() != null
                        && Arrays.asList(n.getNotifiedUserIds().split(",")).contains(doctorId));
        // The doctor's vendor is read last; a doctor who is no longer active is left alone.
        final String doctorVendorId = doctorComponent.getActiveDoctorVendorId(doctorId);
        if (!offeredToDoctor || doctorVendorId == null) {
            return;
        }
        // The doctor is removed from the pool only when the away mark is made; a failed removal is
        // logged and not rethrown, so the away mark stays.
        if (doctorComponent.markAwayForMissedNotification(doctorId, doctorVendorId, prescriptionId)) {
            try {
                assignmentComponent.removeDoctorFromPool(doctorId, doctorVendorId);
            } catch (final Exception e) {
                log.error("Could not take doctor {} out of the pool after a missed offer", doctorId, e);
            }
        }
    }
}
