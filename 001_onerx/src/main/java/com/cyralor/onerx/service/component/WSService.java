/*
 * Forwards one message to one user through NotificationComponent's private notification, after
 * dropping calls that have no user id or no message.
 */
package com.cyralor.onerx.service.component;

import com.cyralor.onerx.model.WebSocketMessage;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Pushes a message to one user's browser over the STOMP websocket (WebSocketConfig).
 */
@Component(WSService.BEAN_NAME)
public class WSService {

    public static final String BEAN_NAME = "wsService";

    @Resource(name = NotificationComponent.BEAN_NAME)
    private NotificationComponent notificationComponent;

    /** Sends to the user's private notifications; a blank user id or a missing message is skipped. */
    public void notifyUser(final String userId, final WebSocketMessage message) {
        if (StringUtils.isBlank(userId) || message == null) {
            return;
        }
        // The message goes out unchanged; routing to the user's private channel is left to
        // NotificationComponent.
        notificationComponent.sendPrivateNotification(userId, message);
    }
}
