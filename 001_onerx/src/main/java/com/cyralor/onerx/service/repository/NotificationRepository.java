/*
 * Spring Data repository over notification rows keyed by Long, driven mostly by native queries
 * from NativeSql. The read queries count a user's new notifications, list a prescription's new
 * notifications and join the notified user ids. The @Modifying queries mark notifications cleared
 * by prescription, by user, or by both. Each returns the number of rows changed and takes the
 * update time from the caller rather than the database clock. All calls run in a transaction that
 * rolls back on any exception.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.NotificationEntity;
import com.cyralor.onerx.service.pojo.NativeSql;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the notifications shown to doctors and staff about prescriptions.
 */
@Repository(NotificationRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface NotificationRepository extends PagingAndSortingRepository<NotificationEntity, Long> {

    String BEAN_NAME = "notificationRepository";

    /** Marks every notification of the prescription CLEARED, stamped with updateTimeMillis. */
    @Modifying
    @Query(nativeQuery = true, value = NativeSql.CLEAR_ALL_NOTIFICATIONS_BY_RXID)
    int clearNotificationsByPrescriptionId(String prescriptionId, String vendorId, long updateTimeMillis);

    /** The notified user id lists of the prescription joined with commas; null when none. */
    @Query(nativeQuery = true, value = NativeSql.GET_ALL_NOTIFICATION_USERID_BY_RX_ID)
    String getNotifiedUserIdsByPrescriptionId(String prescriptionId, String vendorId);

    /**
     * Declared as a plain int, so the native query must yield exactly one numeric value.
     */
    @Query(nativeQuery = true, value = NativeSql.GET_ALL_NEW_NOTIFICATION_BY_USERID)
    int getAllNewNotificationsCountByUserId(String userId);

    @Modifying
    @Query(nativeQuery = true, value = NativeSql.CLEAR_ALL_NOTIFICATIONS_BY_USER_ID)
    int clearAllByUserId(String userId, long updateTimeMillis);

    /**
     * Narrower than clearNotificationsByPrescriptionId: it touches only this user's notifications
     * of that prescription and has no vendor argument.
     */
    @Modifying
    @Query(nativeQuery = true, value = NativeSql.CLEAR_NOTIFICATIONS_BY_RXID_AND_USERID)
    int clearNotificationsByRxIdAndUserId(String prescriptionId, String userId, long updateTimeMillis);

    /**
     * Results are mapped to NotificationEntity, so the native select must return the entity's
     * columns. An empty list means nothing matched.
     */
    @Query(nativeQuery = true, value = NativeSql.GET_ALL_NEW_NOTIFICATION_BY_RXID_VENDORID)
    List<NotificationEntity> getAllNewNotificationByPrescriptionIdAndVendorId(String prescriptionId,
            String vendorId);
}
