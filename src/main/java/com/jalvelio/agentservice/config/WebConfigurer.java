package com.jalvelio.agentservice.config;

import org.springframework.http.MediaType;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;

public class WebConfigurer {

  /**
   * The format parameter, then the Accept header pick the type; JSON is the default. (Spring 7
   * has no path extension negotiation.)
   */
  public static void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
    configurer
        .ignoreAcceptHeader(false)
        .favorParameter(true)
        .defaultContentType(MediaType.APPLICATION_JSON)
        .useRegisteredExtensionsOnly(true)
        .mediaType("ser", new MediaType("application", "x-java-serialized-object"));
  }
}
