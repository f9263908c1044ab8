package com.jalvelio.agentservice.config;

import org.springframework.http.MediaType;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;

public class WebConfigurer {

  /**
   * Path extension, then the format parameter, then the Accept header pick the type; JSON is the
   * default.
   */
  public static void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
    configurer
        .ignoreAcceptHeader(false)
        .favorPathExtension(true)
        .favorParameter(true)
        .defaultContentType(MediaType.APPLICATION_JSON)
        .useRegisteredExtensionsOnly(true)
        .mediaType("ser", new MediaType("application", "x-java-serialized-object"));
  }
}
