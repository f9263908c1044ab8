/*
 * Sets up a Jetty web application that serves a Spring MVC API. During pre-configuration it
 * creates an annotation-driven child Spring context whose parent is the root application context,
 * wraps that context in a DispatcherServlet mapped to every path, and registers a
 * ContextLoaderListener on the same context. Subclasses override the one-argument preConfigure and
 * call the five-argument overload with their context path, config location, servlet name and init
 * order.
 */
package com.jalvelio.agentservice;

import com.google.common.base.Preconditions;

import org.eclipse.jetty.ee11.annotations.AnnotationConfiguration;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.ee11.webapp.WebAppContext;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

abstract class AbstractWebApiConfiguration extends AnnotationConfiguration {
    /**
     * This is the parent of every web API context created here, so the controllers can see the
     * beans of the root context.
     */
    private final ApplicationContext rootApplicationContext;

    AbstractWebApiConfiguration(ApplicationContext rootApplicationContext) {
        Preconditions.checkNotNull(rootApplicationContext, "rootApplicationContext");
        this.rootApplicationContext = rootApplicationContext;
    }

    private AnnotationConfigWebApplicationContext createWebApiContext(ApplicationContext parentContext, String configLocation) {
        final AnnotationConfigWebApplicationContext appContext = new AnnotationConfigWebApplicationContext();
        appContext.setParent(parentContext);
        appContext.setConfigLocation(configLocation);
        return appContext;
    }

    private ServletHolder registerWebApiHolder(WebApplicationContext webApiContext, String servletName, Integer initOrder) {
        final DispatcherServlet servlet = new DispatcherServlet(webApiContext);
        final ServletHolder holder = new ServletHolder(servletName, servlet);
        holder.setInitOrder(initOrder);
        return holder;
    }

    void preConfigure(WebAppContext webAppContext, String contextPath, String configLocation, String servletName, Integer initOrder) {
        // Jetty's own annotation pre-configuration runs first, before the API servlet and listener
        // are added.
        super.preConfigure(webAppContext);

        webAppContext.setContextPath(contextPath);
        // Turns off directory listings by Jetty's default servlet for this web application.
        webAppContext.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
        final WebApplicationContext webApiContext = createWebApiContext(rootApplicationContext, configLocation);
        webAppContext.addServlet(registerWebApiHolder(webApiContext, servletName, initOrder),"/*");
        // The listener gets the same context that the servlet uses, so the servlet and the
        // listener share one context instance.
        webAppContext.addEventListener(new ContextLoaderListener(webApiContext));
    }
}
