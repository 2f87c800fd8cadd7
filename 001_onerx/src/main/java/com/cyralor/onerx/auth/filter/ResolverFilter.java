/*
 * Fills AuthInterceptor's per-thread caller context at AUTHENTICATION priority, before the
 * authorization filter that reads it. The request filter clears the context, picks the token,
 * validates it and sets the user only when isAuthorized agrees. The response filter and the writer
 * interceptor share the clearing: the filter clears when there is no body, and otherwise the
 * interceptor clears once the body is written.
 */
package com.cyralor.onerx.auth.filter;

import com.cyralor.onerx.auth.model.AuthenticatedUser;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.service.interceptors.AuthInterceptor;
import com.cyralor.onerx.service.repository.AuthenticationRepository;
import com.cyralor.onerx.service.repository.AuthorizationRepository;

import javax.annotation.Priority;
import java.io.IOException;
import javax.annotation.Resource;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.WriterInterceptor;
import javax.ws.rs.ext.WriterInterceptorContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Resolves the caller of every REST call: the id token of the "Authorization: Bearer ..." header, else of the
 * idToken cookie, is validated and, when its user or vendor may still act, set as the caller's context
 * (AuthInterceptor) for the call and cleared after the response. A call without a valid token goes on with no
 * caller; AuthorizationFilterDynamicBinding refuses it where a caller is required. A response body is written after
 * the response filters, and a streamed one (StreamingOutput) reads the caller then, so the context is cleared only
 * once the body is written.
 */
@Component
@Provider
@Priority(Priorities.AUTHENTICATION)
public class ResolverFilter implements ContainerRequestFilter, ContainerResponseFilter, WriterInterceptor {

    private static final Logger log = LogManager.getLogger(ResolverFilter.class);

    public static final String ID_TOKEN_COOKIE = "idToken";
    /**
     * The trailing space is part of the prefix, so a bare "Bearer" header does not match and the
     * cookie is tried instead.
     */
    private static final String BEARER = "Bearer ";

    @Resource(name = AuthenticationRepository.BEAN_NAME)
    private AuthenticationRepository authenticationRepository;

    @Resource(name = AuthorizationRepository.BEAN_NAME)
    private AuthorizationRepository authorizationRepository;

    @Override
    public void filter(final ContainerRequestContext request) {
        // A thread serves many calls: nothing of an earlier one may stay.
        AuthInterceptor.clearUserContext();
        final String token = token(request);
        // A blank token leaves the context cleared, so the call goes on without a caller.
        if (StringUtils.isBlank(token)) {
            return;
        }
        try {
            final AuthenticatedUser user = authenticationRepository.validateIdToken(token).getTokenData();
            // A token that validates but fails isAuthorized also leaves the call without a caller.
            if (authorizationRepository.isAuthorized(user)) {
                AuthInterceptor.setUserContext(user);
            }
        } catch (final ForbiddenAccessException e) {
            // An invalid token is not an error here. Only the path and the exception message are
            // logged, and the call continues without a caller.
            log.debug("Call with an invalid token to {}: {}", request.getUriInfo().getPath(), e.getMessage());
        }
    }

    @Override
    public void filter(final ContainerRequestContext request, final ContainerResponseContext response) {
        if (!response.hasEntity()) {
            AuthInterceptor.clearUserContext();
        }
    }

    @Override
    public void aroundWriteTo(final WriterInterceptorContext context) throws IOException {
        try {
            // finally clears the context even when writing the body throws, so a failed stream
            // leaves no caller on the thread.
            context.proceed();
        } finally {
            AuthInterceptor.clearUserContext();
        }
    }

    private static String token(final ContainerRequestContext request) {
        final String header = request.getHeaderString(HttpHeaders.AUTHORIZATION);
        if (header != null && header.regionMatches(true, 0, BEARER, 0, BEARER.length())) {
            // The header wins over the cookie. "bearer  abc " yields "abc", while "Bearer " yields
            // an empty token, and the cookie is then not consulted.
            return header.substring(BEARER.length()).trim();
        }
        final Cookie cookie = request.getCookies().get(ID_TOKEN_COOKIE);
        return cookie == null ? null : cookie.getValue();
    }
}
