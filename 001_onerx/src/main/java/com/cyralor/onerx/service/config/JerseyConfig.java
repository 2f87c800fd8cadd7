/*
 * Configures the Jersey JAX-RS application served under /api/1rx as a Spring bean. All setup
 * happens in the constructor. It first publishes a Swagger scan configuration, then registers each
 * versioned REST resource class, then adds multipart support, the Swagger listing endpoints,
 * exception mappers and request filters. The authorization filter binding is added only when the
 * authorization.enabled property is true, which is also its value when the property is unset.
 * ResolverFilter and the body sanitize filter are registered in both cases.
 */
package com.cyralor.onerx.service.config;

import com.cyralor.onerx.auth.config.AuthorizationFilterDynamicBinding;
import com.cyralor.onerx.auth.filter.ResolverFilter;
import com.cyralor.onerx.common.exception.model.GenericExceptionMapper;
import com.cyralor.onerx.common.exception.model.ValidationExceptionMapper;
import com.cyralor.onerx.common.util.RequestBodySanitizeFilter;
import com.cyralor.onerx.service.chemist.resource.v1.ChemistAdminService;
import com.cyralor.onerx.service.chemist.resource.v1.ChemistConsultationService;
import com.cyralor.onerx.service.chemist.resource.v1.ChemistConsultationTypeService;
import com.cyralor.onerx.service.chemist.resource.v1.ChemistCustomerFlowService;
import com.cyralor.onerx.service.chemist.resource.v1.ChemistGroupService;
import com.cyralor.onerx.service.chemist.resource.v1.ChemistPricingService;
import com.cyralor.onerx.service.chemist.resource.v1.ChemistQrService;
import com.cyralor.onerx.service.chemist.resource.v1.ChemistSpecializationService;
import com.cyralor.onerx.service.chemist.resource.v1.ChemistWalletService;
import com.cyralor.onerx.service.fitness.resource.v1.FitnessAssessmentService;
import com.cyralor.onerx.service.resource.v1.AdviseService;
import com.cyralor.onerx.service.resource.v1.AmazonOrderService;
import com.cyralor.onerx.service.resource.v1.AnalyticsService;
import com.cyralor.onerx.service.resource.v1.AppointmentService;
import com.cyralor.onerx.service.resource.v1.AuthenticationService;
import com.cyralor.onerx.service.resource.v1.CartRequestService;
import com.cyralor.onerx.service.resource.v1.DiagnosisReportService;
import com.cyralor.onerx.service.resource.v1.DiagnosisService;
import com.cyralor.onerx.service.resource.v1.DoctorCallSummaryService;
import com.cyralor.onerx.service.resource.v1.DoctorEarningSelfService;
import com.cyralor.onerx.service.resource.v1.DoctorEarningService;
import com.cyralor.onerx.service.resource.v1.DoctorFraudService;
import com.cyralor.onerx.service.resource.v1.DoctorOnboardingIntegrationService;
import com.cyralor.onerx.service.resource.v1.DoctorPrescriptionConfigService;
import com.cyralor.onerx.service.resource.v1.DoctorService;
import com.cyralor.onerx.service.resource.v1.MedicineService;
import com.cyralor.onerx.service.resource.v1.NotificationService;
import com.cyralor.onerx.service.resource.v1.OneTimeService;
import com.cyralor.onerx.service.resource.v1.OrderService;
import com.cyralor.onerx.service.resource.v1.PatientService;
import com.cyralor.onerx.service.resource.v1.PrescriptionService;
import com.cyralor.onerx.service.resource.v1.ProcedureService;
import com.cyralor.onerx.service.resource.v1.ReportIntegrationService;
import com.cyralor.onerx.service.resource.v1.ReportService;
import com.cyralor.onerx.service.resource.v1.SchedulerDebugProxyService;
import com.cyralor.onerx.service.resource.v1.SchedulerEngineService;
import com.cyralor.onerx.service.resource.v1.SymptomsService;
import com.cyralor.onerx.service.resource.v1.UserService;
import com.cyralor.onerx.service.resource.v1.VendorService;
import com.cyralor.onerx.service.resource.v1.WebhookService;
import com.cyralor.onerx.service.resource.v1.analytics.DoctorAnalyticsService;
import com.cyralor.onerx.service.resource.v1.analytics.OrderAnalyticsService;

import io.swagger.jaxrs.config.BeanConfig;
import io.swagger.jaxrs.config.SwaggerConfigLocator;
import io.swagger.jaxrs.listing.AcceptHeaderApiListingResource;
import io.swagger.jaxrs.listing.ApiListingResource;

import java.util.Collections;

import javax.annotation.PostConstruct;
import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
@ApplicationPath("/api/1rx")
public class JerseyConfig extends ResourceConfig {

    /**
     * Spring supplies the flag from authorization.enabled, falling back to true when the property
     * is missing, so authorization stays on unless it is explicitly disabled.
     */
    @Autowired
    public JerseyConfig(@Value("${authorization.enabled:true}") final boolean isAuthorizationEnabled) {
        BeanConfig swaggerConfig = new BeanConfig();
        // This is kept equal to the @ApplicationPath value so the documented operation URLs carry
        // the same prefix as the served ones; change both together.
        swaggerConfig.setBasePath("/api/1rx");
        swaggerConfig
                .setResourcePackage("com.cyralor.onerx.service.resource,com.cyralor.onerx.service.chemist.resource");
        swaggerConfig.setPrettyPrint(true);
        // In the swagger-jaxrs BeanConfig, enabling scan runs the scan with the current settings,
        // so the base path and packages above must be set before this call.
        swaggerConfig.setScan(true);
        // Stored under Swagger's default config id, which lets the listing resources registered
        // below serve the result of this scan.
        SwaggerConfigLocator.getInstance().putConfig("swagger.config.id.default", swaggerConfig);
        // Each resource is registered by class, and Jersey creates its instances. A class missing
        // from this list is not reachable, even though Swagger may still document it.
        register(VendorService.class);
        register(AppointmentService.class);
        register(AuthenticationService.class);
        register(DiagnosisService.class);
        register(AdviseService.class);
        register(DoctorPrescriptionConfigService.class);
        register(DoctorService.class);
        register(MedicineService.class);
        register(OneTimeService.class);
        register(PatientService.class);
        register(PrescriptionService.class);
        register(ProcedureService.class);
        register(SymptomsService.class);
        register(UserService.class);
        register(OrderService.class);
        register(ReportService.class);
        register(ReportIntegrationService.class);
        register(WebhookService.class);
        register(DoctorOnboardingIntegrationService.class);
        register(SchedulerEngineService.class);
        register(NotificationService.class);
        register(AnalyticsService.class);
        register(DoctorAnalyticsService.class);
        register(DoctorCallSummaryService.class);
        register(OrderAnalyticsService.class);
        register(AmazonOrderService.class);
        register(DoctorFraudService.class);
        register(SchedulerDebugProxyService.class);
        register(DiagnosisReportService.class);
        register(ChemistAdminService.class);
        register(ChemistQrService.class);
        register(ChemistWalletService.class);
        register(ChemistPricingService.class);
        register(ChemistConsultationService.class);
        register(ChemistSpecializationService.class);
        register(ChemistConsultationTypeService.class);
        register(ChemistCustomerFlowService.class);
        register(ChemistGroupService.class);
        register(FitnessAssessmentService.class);
        register(DoctorEarningService.class);
        register(CartRequestService.class);
        register(DoctorEarningSelfService.class);

        // Adds Jersey's multipart/form-data readers and writers, which resources need for
        // @FormDataParam uploads.
        register(MultiPartFeature.class);

        // These two resources serve the generated Swagger description, one by path extension and
        // one by Accept header.
        register(ApiListingResource.class);
        register(AcceptHeaderApiListingResource.class);

        // Jersey picks the mapper whose declared exception type is nearest in the hierarchy to the
        // thrown exception, whatever the order of registration.
        register(GenericExceptionMapper.class);
        register(ValidationExceptionMapper.class);
        register(RequestBodySanitizeFilter.class);
        // With authorization disabled, the dynamic binding is never registered, so no
        // authorization filter is bound to any resource method.
        if (isAuthorizationEnabled) {
            register(AuthorizationFilterDynamicBinding.class);
        }
        // ResolverFilter is registered whether authorization is enabled or not.
        register(ResolverFilter.class);
        // With this property on, Jersey sets error statuses with setStatus instead of sendError,
        // so the servlet container does not replace mapped error bodies with its own error page.
        // setProperties replaces the whole property map, so any property set before this line
        // would be dropped.
        setProperties(Collections.singletonMap("jersey.config.server.response.setStatusOverSendError", true));
    }

    @PostConstruct
    public void setUp() {
    }
}
