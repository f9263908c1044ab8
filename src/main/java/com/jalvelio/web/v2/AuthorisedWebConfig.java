package com.jalvelio.web.v2;

import com.jalvelio.shared.utils.RestUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Spring MVC configuration of the authorised web API under /api/v2. Its package is the config
 * location of that servlet, so the controllers beside it are found by the component scan. JSON is
 * written with the service's shared ObjectMapper.
 */
@Configuration
@EnableWebMvc
@ComponentScan(basePackageClasses = AuthorisedWebConfig.class)
public class AuthorisedWebConfig implements WebMvcConfigurer {

    private final ObjectMapper objectMapper;

    @Autowired
    public AuthorisedWebConfig(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
        configurer.defaultContentType(MediaType.APPLICATION_JSON);
    }

    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        RestUtils.configureMessageConverters(objectMapper, converters);
    }
}
