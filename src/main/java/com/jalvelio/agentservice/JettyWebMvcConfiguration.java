/*
 * Extends Jetty's annotation configuration so the web app also runs a Spring MVC child context.
 * preConfigure builds an annotation-based web context whose parent is the root application context
 * and which reads the package of MvcConfig, then serves from the root path: a DispatcherServlet
 * handles *.html requests, and a ContextLoaderListener starts the child context with the web app.
 * The base resource is the absolute current working directory, and directory listings are turned
 * off.
 */
package com.jalvelio.agentservice;

import com.jalvelio.agentservice.mvc.MvcConfig;
import com.google.common.base.Preconditions;

import java.nio.file.Paths;

import org.eclipse.jetty.ee11.annotations.AnnotationConfiguration;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.ee11.webapp.WebAppContext;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class JettyWebMvcConfiguration extends AnnotationConfiguration {

    private final ApplicationContext rootApplicationContext;

    /**
     * @param rootApplicationContext not null
     */
    public JettyWebMvcConfiguration(ApplicationContext rootApplicationContext) {
        Preconditions.checkNotNull(rootApplicationContext, "rootApplicationContext");
        this.rootApplicationContext = rootApplicationContext;
    }

    private AnnotationConfigWebApplicationContext createWebMvcContext(ApplicationContext rootApplicationContext) {
        AnnotationConfigWebApplicationContext appContext = new AnnotationConfigWebApplicationContext();
        // With the root context as parent, MVC beans can use the root context's beans.
        appContext.setParent(rootApplicationContext);
        // A package name given as the config location makes the context scan that package for
        // configuration classes.
        appContext.setConfigLocation(MvcConfig.class.getPackage().getName());
        return appContext;
    }

    private ServletHolder registerMvcHolder(int initOrder, WebApplicationContext webApiContext)
    {
        DispatcherServlet servlet = new DispatcherServlet(webApiContext);
        ServletHolder holder = new ServletHolder("mvc", servlet);

        // A non-negative init order starts the servlet with the web app rather than on its first
        // request.
        holder.setInitOrder(initOrder);
        return holder;
    }

    @Override
    public void preConfigure(WebAppContext context) {
        super.preConfigure(context);

        WebApplicationContext webMvcContext = createWebMvcContext(rootApplicationContext);

        context.setContextPath("/");
        context.setBaseResourceAsString(Paths.get(".").toAbsolutePath().normalize().toString());
        context.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");

        context.addServlet(registerMvcHolder(3, webMvcContext), "*.html");
        context.addEventListener(new ContextLoaderListener(webMvcContext));
    }
}
