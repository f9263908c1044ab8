/*
 * Configures Spring MVC for this service. It enables Web MVC, scheduling and method-level
 * security, and scans this package for components such as the controllers. It makes JSON the
 * default content type, adds a message-converter setup based on the shared `ObjectMapper`, adds
 * the backup-type converter for request binding, and registers the tunnel authentication and
 * telemetry interceptors. It also declares two beans: a Bean Validation `Validator`, and a
 * `ConnectAccountProxyModelSetter` that forwards to `ProxyModelFeatureService`.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentservice.account.ConnectAccountProxyModelSetter;
import com.jalvelio.dto.tasks.BackupTypeEnumConverter;
import com.jalvelio.service.proxy.ProxyModelFeatureService;
import com.jalvelio.service.telemetry.ApplicationTelemetryRequestInterceptor;
import com.jalvelio.shared.utils.RestUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.format.FormatterRegistry;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableWebMvc
@EnableScheduling
@EnableMethodSecurity
@ComponentScan(basePackageClasses = WebConfig.class)
public class WebConfig implements WebMvcConfigurer
{
	private final ObjectMapper objectMapper;
	private final ProxyModelFeatureService proxyModelFeatureService;
	private final TunnelAuthenticationInterceptor tunnelAuthenticationInterceptor;
	private final ApplicationTelemetryRequestInterceptor applicationTelemetryRequestInterceptor;

	@Autowired
	public WebConfig(
		ObjectMapper objectMapper,
		ProxyModelFeatureService proxyModelFeatureService,
		TunnelAuthenticationInterceptor tunnelAuthenticationInterceptor,
		ApplicationTelemetryRequestInterceptor applicationTelemetryRequestInterceptor)
	{
		this.objectMapper = objectMapper;
		this.proxyModelFeatureService = proxyModelFeatureService;
		this.tunnelAuthenticationInterceptor = tunnelAuthenticationInterceptor;
		this.applicationTelemetryRequestInterceptor = applicationTelemetryRequestInterceptor;
	}

	@Override
	public void configureContentNegotiation(ContentNegotiationConfigurer configurer)
	{
		// A request that does not state a media type is answered as JSON.
		configurer.defaultContentType(MediaType.APPLICATION_JSON);
	}

	@Bean
	public LocalValidatorFactoryBean validator()
	{
		// `LocalValidatorFactoryBean` adapts Jakarta Bean Validation to Spring's `Validator`
		// interface, so one bean serves both `@Valid` and manual validation calls.
		return new LocalValidatorFactoryBean();
	}

	@Bean
	ConnectAccountProxyModelSetter connectAccountProxyModelSetter()
	{
		// The method reference implements the setter's single abstract method, so every call is
		// passed straight to `ProxyModelFeatureService.setProxyModel`.
		return proxyModelFeatureService::setProxyModel;
	}

	@Override
	public void extendMessageConverters(List<HttpMessageConverter<?>> converters)
	{
		// Extending rather than configuring keeps Spring's default converters; `RestUtils` then
		// adjusts that list using the application's `ObjectMapper`.
		RestUtils.configureMessageConverters(objectMapper, converters);
	}

	@Override
	public void addFormatters(FormatterRegistry registry)
	{
		// Used when binding request strings, such as query or path values, to the backup type
		// enum.
		registry.addConverter(new BackupTypeEnumConverter());
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry)
	{
		// Registration order matters: the tunnel authentication `preHandle` runs before the
		// telemetry interceptor's, and completion callbacks run in reverse order.
		registry.addInterceptor(tunnelAuthenticationInterceptor);
		registry.addInterceptor(applicationTelemetryRequestInterceptor);
	}
}
