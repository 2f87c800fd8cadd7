/*
 * Sends web-socket notifications through a shared messaging template, and stores, searches, counts
 * and clears notification rows through two repositories. A push goes either to one global topic
 * for every subscriber or to a per-user destination; if that user's session is closed, the push is
 * logged and skipped. The search, count and clear methods read the caller from the inherited user
 * context, so they only work where that context is set. Search also narrows the request by vendor
 * and role before passing it to the SQL repository.
 */
package com.cyralor.onerx.service.component;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.DateRangeFilter;
import com.cyralor.onerx.model.WebSocketMessage;
import com.cyralor.onerx.model.notifications.NotificationDetails;
import com.cyralor.onerx.model.notifications.SearchNotificationRequest;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.service.entity.NotificationEntity;
import com.cyralor.onerx.service.repository.NotificationRepository;
import com.cyralor.onerx.service.repository.SqlRepository;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component(NotificationComponent.BEAN_NAME)
public class NotificationComponent extends UserContext {

  private static final Logger log = LogManager.getLogger(NotificationComponent.class);
  public static final String BEAN_NAME = "notificationComponent";
  /**
   * Set once by constructor injection and used by both send methods.
   */
  private final SimpMessagingTemplate messagingTemplate;

  @Resource(name = "notificationRepository")
  private NotificationRepository notificationRepository;

  @Resource(name = "sqlRepository")
  private SqlRepository sqlRepository;

  @Resource(name = "1rxCacheManager")
  private OnerxCacheManager onerxCacheManager;

  @Autowired
  public NotificationComponent(SimpMessagingTemplate messagingTemplate) {
    this.messagingTemplate = messagingTemplate;
  }


  // Send global notifications to the global topic
  public void sendGlobalNotification(WebSocketMessage message) {
    messagingTemplate.convertAndSend("/topic/global-notifications", message);
  }

  // Send private notifications to a user
  public void sendPrivateNotification(String userId, WebSocketMessage message) {
    try {
      // Spring resolves the per-user destination from the user id, so the same topic name reaches
      // only that user's subscriptions.
      messagingTemplate.convertAndSendToUser(userId, "/topic/private-notifications", message);
    } catch (IllegalStateException | MessagingException e) {
      // The user's session may already be closed; skip the message instead of failing.
      log.debug("Skipped sending message to {} (session closed)", userId);
    }
  }

  /**
   * With Spring async support on, this runs off the caller's thread, so the caller gets no result
   * and no exception; failures surface only in the log.
   */
  @Async
  public void saveAllNotifications(List<NotificationEntity> notifications) {
    // An empty or null list returns early, so the repository is never called with nothing to save.
    if (CollectionUtils.isEmpty(notifications)) {
      log.info("no notification to save");
      return;
    }
    try {
      notificationRepository.saveAll(notifications);
    } catch (Exception e) {
      log.error("Error while saving notifications.", e);
    }
  }

  /**
   * Stamps the expiry with the current time, and is async like the batch save, so the caller does
   * not wait for the update.
   */
  @Async
  public void expireNotificationByPrescriptionId(final String prescriptionId,
      final String vendorId) {
    notificationRepository.clearNotificationsByPrescriptionId(
        prescriptionId, vendorId, System.currentTimeMillis());
  }

  /**
   * Mutates the given request in place (user, vendor, concurrency flag, date filter) before
   * searching, so the caller sees these changes afterwards.
   */
  public DataTableResponse<List<NotificationDetails>> search(
      final SearchNotificationRequest searchNotificationRequest)
      throws UserInputException, ForbiddenAccessException {
    validateLimitOffset(searchNotificationRequest.getLimit(),
        searchNotificationRequest.getOffset());
    validateOrderBy(searchNotificationRequest.getOrderBy());
    // A non-"ROOT" vendor is always scoped to its own vendor id; a "ROOT" caller searches without
    // a vendor restriction.
    if (!"ROOT".equals(getVendorId())) {
      // Only for role id "3" is the search also pinned to the caller's own user id, with the
      // concurrency flag taken from the vendor's cached settings.
      if ("3".equals(getRoleId())) {
        searchNotificationRequest.setUserId(getUserId());
        final Integer concurrency =
            onerxCacheManager.getVendor(getVendorId()).getConcurrentDoctors();
        // A null or zero concurrent-doctor count turns the flag off; only a positive count turns
        // it on.
        searchNotificationRequest.setConcurrencyEnabled(
            concurrency != null && concurrency > 0);
      }
      searchNotificationRequest.setVendorId(getVendorId());
    }
    // A missing filter, or one with no lower bound, is replaced by a fresh filter starting at the
    // start of today, so an unbounded search becomes a today-only search.
    if (searchNotificationRequest.getDateRangeFilter() == null ||
        searchNotificationRequest.getDateRangeFilter().getGte() == null) {
      searchNotificationRequest.setDateRangeFilter(new DateRangeFilter());
      searchNotificationRequest.getDateRangeFilter()
          .setGte(DateTimeUtility.getStartOfTodayInMillis());
    }

    return sqlRepository.searchNotifications(searchNotificationRequest);
  }

  /**
   * Never returns null: a blank id, an empty result or any repository failure all give an empty
   * set.
   */
  public Set<String> getNotifiedUserIds(final String prescriptionId,
      final String vendorId) throws UserInputException, ForbiddenAccessException {
    if (StringUtils.isBlank(prescriptionId)) {
      return Collections.emptySet();
    }
    try {
      final String notifiedUserId =
          notificationRepository.getNotifiedUserIdsByPrescriptionId(prescriptionId, vendorId);
      if (StringUtils.isBlank(notifiedUserId)) {
        return Collections.emptySet();
      }
      // The repository returns the ids as one comma-joined string; splitting into a set removes
      // repeats, so "u1,u2,u1" gives {u1, u2}.
      return new HashSet<>(Arrays.asList(notifiedUserId.split(",")));
    } catch (Exception e) {
      log.error("Error while getting notified user ids for rx {}.",
          prescriptionId, e);
      return Collections.emptySet();
    }
  }

  public int getNewNotificationCount() throws ForbiddenAccessException {
    return notificationRepository.getAllNewNotificationsCountByUserId(getUserId());
  }

  /**
   * A blank rx id clears every notification of the caller, while a given one clears only that
   * prescription's notifications; both stamp the current time.
   */
  public void clearNotification(final String rxId) throws ForbiddenAccessException {
    if (StringUtils.isBlank(rxId)) {
      notificationRepository.clearAllByUserId(getUserId(), System.currentTimeMillis());
    } else {
      notificationRepository.clearNotificationsByRxIdAndUserId(
          rxId, getUserId(), System.currentTimeMillis());
    }
  }

  /**
   * Save errors are logged and swallowed, so the caller cannot tell whether the row was stored.
   */
  public void save(NotificationEntity entity) {
    try {
      notificationRepository.save(entity);
    } catch (Exception e) {
      log.error("Error while saving notifications.", e);
    }
  }

  public List<NotificationEntity> getAllNewNotificationByPrescriptionIdAndVendorId(
      String prescriptionId, String vendorId) {
    return notificationRepository.getAllNewNotificationByPrescriptionIdAndVendorId(
        prescriptionId, vendorId);
  }

}
