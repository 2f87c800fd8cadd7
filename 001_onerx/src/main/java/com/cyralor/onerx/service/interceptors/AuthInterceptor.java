/*
 * Decides, for each incoming request, whether it counts as authorized and records the answer in
 * the request attribute "authorized". preHandle skips public and static paths, validates the
 * idToken cookie through the authentication repository and checks the role against allowed URI
 * patterns. It then stores the user in a per-thread slot that afterCompletion empties. preHandle
 * always returns true, so requests are never stopped here; the attribute alone carries the
 * outcome. When a view is rendered, postHandle decodes the cookie again and exposes the user to
 * the view as "loggedInUser".
 */
package com.cyralor.onerx.service.interceptors;

import com.cyralor.onerx.auth.model.AuthenticatedUser;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.service.pojo.JwtAuthToken;
import com.cyralor.onerx.service.repository.AuthenticationRepository;
import com.cyralor.onerx.service.repository.AuthorizationRepository;
import com.cyralor.onerx.service.repository.UserRepository;
import com.cyralor.onerx.service.util.OneRxUtil;

import java.io.IOException;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * Validates the id token cookie of protected routes and marks the request with
 * an "authorized" attribute. The authenticated user is kept in a thread-local
 * context for the duration of the request, and the logged-in user is added to
 * the ModelAndView when present.
 */
@Component
public class AuthInterceptor implements HandlerInterceptor {

    private final static Logger log = LogManager.getLogger(AuthInterceptor.class);

    /**
     * Static, so every instance shares it; it holds one user per request thread between preHandle
     * and afterCompletion.
     */
    private final static ThreadLocal<AuthenticatedUser> userContext = new ThreadLocal<AuthenticatedUser>();

    @Resource(name = "authenticationRepository")
    private AuthenticationRepository authenticationRepository;

    /**
     * Defaults to true when the property is absent; false makes every request authorized without
     * reading any cookie.
     */
    @Value("${app.authorization.enabled:true}")
    private boolean appAuthorizationEnabled;

    @Resource(name = "authorizationRepository")
    private AuthorizationRepository authorizationRepository;

    @Resource(name = "userRepository")
    private UserRepository userRepository;

    @Override
    public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler)
            throws Exception {

        // This check comes before the route filter, so when it is off, public and protected routes
        // alike get the attribute set to true.
        if (!appAuthorizationEnabled) {
            // bypass authorization validations
            request.setAttribute("authorized", true);
            return true;
        }

        // Handle only authenticated routes
        if (!request.getRequestURI().contains("/app/auth/") && !request.getRequestURI().contains("/app/chemists/c/")
                && !request.getRequestURI().contains("/chemists/consultation/")
                && !request.getRequestURI().contains("/app/fitness/verify/")
                && !request.getRequestURI().contains("/swagger-ui.html")
                && !request.getRequestURI().contains("/swagger.json") && !request.getRequestURI().contains("/webjars/")
                && !request.getRequestURI().contains("/csrf") && !request.getRequestURI().contains("/swagger-resources")
                && !request.getRequestURI().contains("/app/error") && !request.getRequestURI().startsWith("/assets")
                && !request.getRequestURI().startsWith("/error") && !request.getRequestURI().endsWith(".css")
                && !request.getRequestURI().endsWith(".png") && !request.getRequestURI().endsWith(".ico")
                && !request.getRequestURI().endsWith(".js") && !request.getRequestURI().endsWith("/initiate-video-call")
                && !request.getRequestURI().contains("/callback-request")) {
            // get authorization token from cookie
            String idToken = OneRxUtil.getCookieValue(request, "idToken");
            // A missing or whitespace-only cookie is treated like a rejected token.
            if (StringUtils.isBlank(idToken)) {
                return prepareErrorResponse(request, response);
            }
            JwtAuthToken jwtAuthToken;
            // Only ForbiddenAccessException is turned into an unauthorized mark; any other
            // exception from validation propagates out of preHandle.
            try {
                jwtAuthToken = authenticationRepository.validateIdToken(idToken);
            } catch (ForbiddenAccessException fe) {
                return prepareErrorResponse(request, response);
            }

            AuthenticatedUser authenticatedUser = jwtAuthToken.getTokenData();

            // A valid token is not enough on its own: the role must also match the requested URI,
            // or the request is marked unauthorized.
            if (validateAccess(request, response, authenticatedUser)) {
                request.setAttribute("authorized", true);
                // Removing first drops any user left on a pooled thread before the current user is
                // stored.
                userContext.remove();
                userContext.set(authenticatedUser);
                return true;
            }
            return prepareErrorResponse(request, response);
        }
        // Excluded routes leave the attribute unset and the thread-local untouched.
        return true;
    }

    @Override
    public void postHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler,
                           final ModelAndView modelAndView) throws Exception {
        // The model is null when the handler wrote the response body itself, so no user is added
        // in that case.
        if (modelAndView != null) {
            String idToken = OneRxUtil.getCookieValue(request, "idToken");
            if (StringUtils.isNotBlank(idToken)) {
                // The user is built straight from the cookie here, not reused from preHandle, so
                // excluded routes that carry the cookie also get "loggedInUser".
                AuthenticatedUser jwtBasedUser = new JwtAuthToken(idToken).getTokenData();
                modelAndView.addObject("loggedInUser", jwtBasedUser);
            }
        }
    }

    @Override
    public void afterCompletion(final HttpServletRequest request, final HttpServletResponse response,
                                final Object handler, final Exception ex) {
        // Spring calls this only for interceptors whose preHandle returned true, which is every
        // request here, so the slot is emptied even when the handler throws.
        userContext.remove();
    }

    /**
     * Role ids compare as strings. Roles 1, 2, 5 to 9 pass everything. Roles 3, 4, 10 and 11 pass
     * only listed URI fragments, and any other role fails. For example, role "10" requesting
     * "/app/chemists/list" passes through contains("/chemists"), while role "11" on that same path
     * fails.
     */
    private boolean validateAccess(final HttpServletRequest request, final HttpServletResponse response,
                                   final AuthenticatedUser authenticatedUser) {
        // roles with unrestricted access
        if (authenticatedUser.getRoleId().equals("1") || authenticatedUser.getRoleId().equals("2")
                || authenticatedUser.getRoleId().equals("5") || authenticatedUser.getRoleId().equals("6")
                || authenticatedUser.getRoleId().equals("7") || authenticatedUser.getRoleId().equals("9")
                || authenticatedUser.getRoleId().equals("8")) {
            return true;
        }
        if (authenticatedUser.getRoleId().equals("11")) {
            if (request.getRequestURI().contains("/cart-requests") || request.getRequestURI().endsWith("/admin/webhooks") || request.getRequestURI().endsWith("/dashboard") || request.getRequestURI().contains("/profile")) {
                return true;
            }
            return false;
        }

        if (authenticatedUser.getRoleId().equals("10")) {
            if (request.getRequestURI().contains("/chemists") || request.getRequestURI().endsWith("/dashboard")) {
                return true;
            }
            return false;
        }

        if (authenticatedUser.getRoleId().equals("3") || authenticatedUser.getRoleId().equals("4")) {
            if (request.getRequestURI().endsWith("/doctors/my-approval-count") || request.getRequestURI().contains("/patients") || request.getRequestURI().contains("/fitness") || request.getRequestURI().contains("/appointments")
                    || request.getRequestURI().endsWith("/prescription-configuration") || request.getRequestURI().endsWith("/prescription")
                    || request.getRequestURI().contains("/prescriptions") || request.getRequestURI().contains("/dashboard") || request.getRequestURI().contains("/profile")
                    || request.getRequestURI().contains("/notifications") || request.getRequestURI().contains("/ws/") || request.getRequestURI().contains("/wss/") || request.getRequestURI().contains("/rx-websocket/")) {
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * Returns true so the request still continues; the failure is visible only as "authorized" set
     * to false.
     */
    private boolean prepareErrorResponse(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
        log.debug("Invalid authorization token.");
        request.setAttribute("authorized", false);
        return true;
    }

    /**
     * Static accessors let other code read the current request's user; the value is null outside
     * an authorized protected request.
     */
    public static AuthenticatedUser getUserContext() {
        return userContext.get();
    }

    /**
     * A value set here stays on the thread until clearUserContext or afterCompletion removes it.
     */
    public static void setUserContext(final AuthenticatedUser user) { userContext.set(user); }

    public static void clearUserContext() {
        userContext.remove();
    }

}
