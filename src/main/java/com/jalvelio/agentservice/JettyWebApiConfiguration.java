/*
 * Configures the API web application under /api/v1. Its Spring configuration comes from the
 * package of WebConfig, through a servlet named api with init order 2.
 */
package com.jalvelio.agentservice;

import com.jalvelio.agentservice.web.WebConfig;

import jakarta.servlet.DispatcherType;

import java.util.EnumSet;

import org.eclipse.jetty.ee11.webapp.WebAppContext;
import org.springframework.context.ApplicationContext;
import org.springframework.web.filter.HiddenHttpMethodFilter;

public class JettyWebApiConfiguration extends AbstractWebApiConfiguration {
    JettyWebApiConfiguration(ApplicationContext rootApplicationContext) {
        super(rootApplicationContext);
    }

    @Override
    public void preConfigure(WebAppContext context) {
        super.preConfigure(context, "/api/v1", WebConfig.class.getPackage().getName(), "api", 2);
        // Spring's HiddenHttpMethodFilter lets a POST carry its intended HTTP method in a _method
        // parameter; the filter applies to direct requests and to forwards.
        context.addFilter(HiddenHttpMethodFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD));
    }
}
