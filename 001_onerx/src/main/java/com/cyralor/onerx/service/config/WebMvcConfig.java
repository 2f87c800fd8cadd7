/*
 * Registers the bean named authInterceptor on the MVC interceptor chain for paths under /app only;
 * requests to other paths never reach it.
 */
package com.cyralor.onerx.service.config;

import com.cyralor.onerx.service.interceptors.AuthInterceptor;

import javax.annotation.Resource;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Puts AuthInterceptor in front of the page routes (/app/**): it validates the idToken cookie, sets the
 * "authorized" request attribute the controllers read and the caller's context for the request. The open pages it
 * skips itself (sign-in, assets, patient video links...).
 */
@Configuration
public class WebMvcConfig implements WebMvcConfigurer {

    /**
     * Injected by bean name, so the interceptor must be registered under exactly this name.
     */
    @Resource(name = "authInterceptor")
    private AuthInterceptor authInterceptor;

    @Override
    public void addInterceptors(final InterceptorRegistry registry) {
        registry.addInterceptor(authInterceptor).addPathPatterns("/app/**");
    }
}
