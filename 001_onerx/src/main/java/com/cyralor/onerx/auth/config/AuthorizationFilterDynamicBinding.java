/*
 * Decides once per resource method whether its calls need a resolved caller. configure builds the
 * method's path template from its class and method @Path, and isOpen compares that template with
 * the open prefixes. Every other method gets the shared RequireCallerFilter at AUTHORIZATION
 * priority. That filter runs after ResolverFilter at AUTHENTICATION priority, so it reads the
 * caller that ResolverFilter set for the same call. The test uses the template text, not the
 * request URL, so "/v1/auth/{id}" is judged by its literal prefix.
 */
package com.cyralor.onerx.auth.config;

import com.cyralor.onerx.common.model.ApiResponseStatus;
import com.cyralor.onerx.service.interceptors.AuthInterceptor;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.Path;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Binds a filter to every resource method outside the open paths that refuses, with 401, a call for which
 * ResolverFilter found no valid caller. JerseyConfig registers it only while authorization.enabled is true. Resources
 * carry no role annotations: what a role may do is checked in the resources and components.
 */
@Provider
public class AuthorizationFilterDynamicBinding implements DynamicFeature {

    /**
     * Paths (below /api/1rx) open to calls without a token: sign-in, the Swagger definition, and the callers that
     * authenticate otherwise (the integration API's key, the scheduler's, report builder's and call providers'
     * callbacks).
     */
    static final List<String> OPEN_PATH_PREFIXES = Arrays.asList("/v1/auth/", "/swagger.", "/v1/integration/",
            "/v1/scheduler-engine/", "/v1/report-integration/", "/v1/webhooks/");

    /**
     * Holds no state, so one instance serves every protected method and every concurrent call.
     */
    private static final ContainerRequestFilter REQUIRE_CALLER = new RequireCallerFilter();

    @Override
    public void configure(final ResourceInfo resourceInfo, final FeatureContext context) {
        if (!isOpen(pathOf(resourceInfo))) {
            // AUTHORIZATION sorts after AUTHENTICATION, which is the order that lets the caller be
            // set before it is checked.
            context.register(REQUIRE_CALLER, Priorities.AUTHORIZATION);
        }
    }

    /**
     * A trailing slash is added before comparing, so "/v1/auth" itself is open while "/v1/authx"
     * is not. "/swagger." has no slash, so "/swagger.json" matches it directly. An empty path
     * becomes "/" and stays protected.
     */
    static boolean isOpen(final String path) {
        final String withSlash = path.endsWith("/") ? path : path + "/";
        return OPEN_PATH_PREFIXES.stream().anyMatch(withSlash::startsWith);
    }

    /** The path template of a resource method, e.g. "/v1/auth/login", from its class and method @Path. */
    private static String pathOf(final ResourceInfo resourceInfo) {
        final Class<?> type = resourceInfo.getResourceClass();
        final Method method = resourceInfo.getResourceMethod();
        final Path classPath = type == null ? null : type.getAnnotation(Path.class);
        final Path methodPath = method == null ? null : method.getAnnotation(Path.class);
        return join(join("", classPath), methodPath);
    }

    private static String join(final String base, final Path path) {
        if (path == null) {
            return base;
        }
        final String value = path.value().startsWith("/") ? path.value() : "/" + path.value();
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + value;
    }

    /** Refuses a call that has no caller. */
    private static final class RequireCallerFilter implements ContainerRequestFilter {

        @Override
        public void filter(final ContainerRequestContext request) {
            // abortWith ends the call here, so the resource method never runs. The 401 carries a
            // Bearer challenge and the same ApiResponseStatus body as other errors.
            if (AuthInterceptor.getUserContext() == null) {
                request.abortWith(Response.status(Response.Status.UNAUTHORIZED)
                        .header(HttpHeaders.WWW_AUTHENTICATE, "Bearer")
                        .entity(new ApiResponseStatus(Response.Status.UNAUTHORIZED.getStatusCode(),
                                "Sign in first: no valid token.", Response.Status.UNAUTHORIZED.getReasonPhrase()))
                        .type(MediaType.APPLICATION_JSON).build());
            }
        }
    }
}
