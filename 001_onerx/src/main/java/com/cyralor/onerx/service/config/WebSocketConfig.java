/*
 * Configures STOMP messaging so that only signed-in, authorized users can open a socket, and ties
 * each socket to its user id. During the handshake, SignedInUserInterceptor reads the idToken
 * cookie, validates it, checks authorization and stores a StompUser in the handshake attributes.
 * SignedInUserHandshakeHandler then reads that attribute back as the session principal. The two
 * classes share only the USER_ATTRIBUTE key, and the interceptor must run before determineUser.
 * Messages to /user destinations are resolved against that principal's name.
 */
package com.cyralor.onerx.service.config;

import com.cyralor.onerx.auth.model.AuthenticatedUser;
import com.cyralor.onerx.service.repository.AuthenticationRepository;
import com.cyralor.onerx.service.repository.AuthorizationRepository;
import com.cyralor.onerx.service.util.OneRxUtil;

import java.security.Principal;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.server.HandshakeInterceptor;
import org.springframework.web.socket.server.support.DefaultHandshakeHandler;

/**
 * STOMP over websocket for the pages: endpoints /ws and /rx-websocket (plain and SockJS, same origin only), an
 * in-memory broker on /topic and /queue, and user destinations under /user. A connection needs a valid idToken
 * cookie of an active user; that user id is the session's user, so NotificationComponent reaches it with
 * convertAndSendToUser(userId, ...).
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    private static final Logger log = LogManager.getLogger(WebSocketConfig.class);

    /**
     * Both paths are registered twice in registerStompEndpoints: once for a raw websocket and once
     * with the SockJS fallback.
     */
    private static final String[] ENDPOINTS = {"/ws", "/rx-websocket"};
    /**
     * The interceptor stores the StompUser under this key and the handshake handler reads it back,
     * so both must use the same string.
     */
    private static final String USER_ATTRIBUTE = "onerxUser";

    /** Lazy: the broker beans are built early and must not pull the security beans in with them. */
    @Lazy
    @Resource(name = AuthenticationRepository.BEAN_NAME)
    private AuthenticationRepository authenticationRepository;

    /**
     * Lazy for the same reason as the authentication repository above.
     */
    @Lazy
    @Resource(name = AuthorizationRepository.BEAN_NAME)
    private AuthorizationRepository authorizationRepository;

    @Override
    public void registerStompEndpoints(final StompEndpointRegistry registry) {
        // One interceptor instance and one handler instance serve every registration; they keep no
        // per-connection state, because the user travels in each handshake's attributes map.
        final HandshakeInterceptor signIn = new SignedInUserInterceptor();
        final DefaultHandshakeHandler userHandler = new SignedInUserHandshakeHandler();
        registry.addEndpoint(ENDPOINTS).setHandshakeHandler(userHandler).addInterceptors(signIn);
        // Same paths and the same sign-in gate as the line above, so SockJS clients pass exactly
        // the same checks.
        registry.addEndpoint(ENDPOINTS).setHandshakeHandler(userHandler).addInterceptors(signIn).withSockJS();
    }

    @Override
    public void configureMessageBroker(final MessageBrokerRegistry registry) {
        // The simple broker keeps subscriptions in memory, so a message reaches only clients
        // connected to this instance.
        registry.enableSimpleBroker("/topic", "/queue");
        // A client subscribed to /user/queue/x receives what convertAndSendToUser(userId,
        // "/queue/x", ...) sends, when userId equals its principal name.
        registry.setUserDestinationPrefix("/user");
    }

    /** A user of the pages, named by user id. */
    private record StompUser(String name) implements Principal {
        /**
         * The user id serves as the name that user destinations are matched against.
         */
        @Override
        public String getName() {
            return name;
        }
    }

    /** Refuses a handshake without a valid idToken cookie of an active user, and keeps that user for the session. */
    private final class SignedInUserInterceptor implements HandshakeInterceptor {

        /**
         * Returning false ends the handshake without opening a socket.
         */
        @Override
        public boolean beforeHandshake(final ServerHttpRequest request, final ServerHttpResponse response,
                final WebSocketHandler wsHandler, final Map<String, Object> attributes) {
            // Cookies can only be read from servlet requests here; any other request type yields
            // no token and is refused.
            final String token = request instanceof ServletServerHttpRequest
                    ? OneRxUtil.getCookieValue(((ServletServerHttpRequest) request).getServletRequest(), "idToken")
                    : null;
            if (StringUtils.isBlank(token)) {
                return false;
            }
            try {
                // Any exception from validation or from the authorization check is caught below
                // and refuses the handshake instead of propagating.
                final AuthenticatedUser user = authenticationRepository.validateIdToken(token).getTokenData();
                // A null user, a blank user id or an unauthorized user are all refused, so no
                // principal with an empty name is ever created.
                if (user == null || StringUtils.isBlank(user.getUserId()) || !authorizationRepository.isAuthorized(user)) {
                    return false;
                }
                // The attribute is stored only on success, so determineUser never sees a user who
                // failed these checks.
                attributes.put(USER_ATTRIBUTE, new StompUser(user.getUserId()));
                return true;
            } catch (final Exception e) {
                // Only the message is logged, at debug level, so refused connections do not fill
                // the log with stack traces.
                log.debug("Websocket handshake refused: {}", e.getMessage());
                return false;
            }
        }

        @Override
        public void afterHandshake(final ServerHttpRequest request, final ServerHttpResponse response,
                final WebSocketHandler wsHandler, final Exception exception) {
            // Nothing to clean up.
        }
    }

    /** Makes the user the interceptor kept the principal of the websocket session. */
    private static final class SignedInUserHandshakeHandler extends DefaultHandshakeHandler {

        /**
         * The default handler would take the principal from the servlet request; this override
         * uses the user the interceptor stored instead.
         */
        @Override
        protected Principal determineUser(final ServerHttpRequest request, final WebSocketHandler wsHandler,
                final Map<String, Object> attributes) {
            // Always set at this point, because beforeHandshake returns true only after putting
            // it.
            return (Principal) attributes.get(USER_ATTRIBUTE);
        }
    }
}
