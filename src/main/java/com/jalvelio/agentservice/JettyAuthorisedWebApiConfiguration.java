/*
 * Sets up the Jetty web app context that serves the /api/v2 API, using the shared parent setup
 * plus Spring Security. The security chain is attached as a filter on every path, both through
 * Jetty's own filter API and through the standard servlet context API.
 */
package com.jalvelio.agentservice;

import com.jalvelio.web.v2.AuthorisedWebConfig;

import java.util.EnumSet;

import jakarta.servlet.DispatcherType;

import org.eclipse.jetty.ee11.servlet.FilterHolder;
import org.eclipse.jetty.ee11.webapp.WebAppContext;
import org.springframework.context.ApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;

public class JettyAuthorisedWebApiConfiguration extends AbstractWebApiConfiguration {

    JettyAuthorisedWebApiConfiguration(ApplicationContext rootApplicationContext) {
        super(rootApplicationContext);
    }

    @Override
    public void preConfigure(WebAppContext context) {
        super.preConfigure(context, "/api/v2", AuthorisedWebConfig.class.getPackage().getName(), "apiv2", 3);
        // Each DelegatingFilterProxy looks up the Spring bean named springSecurityFilterChain;
        // allOf makes this holder run on every dispatch type, including forward, include, error
        // and async.
        context.addFilter(new FilterHolder(new DelegatingFilterProxy("springSecurityFilterChain")), "/*", EnumSet.allOf(DispatcherType.class));
        // With null dispatcher types the servlet spec maps this filter to plain requests only;
        // false places it before any filter mappings already declared in the context.
        context.getServletContext()
        		.addFilter("springSecurityFilterChain", new DelegatingFilterProxy("springSecurityFilterChain"))
        		.addMappingForUrlPatterns(null, false, "/*");
    }
}
