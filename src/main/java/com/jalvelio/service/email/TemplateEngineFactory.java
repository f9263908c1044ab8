/*
 * Each call builds a new Thymeleaf engine whose resolver finds templates on the class path through
 * this class's loader, read as HTML in UTF-8.
 */
package com.jalvelio.service.email;

import org.thymeleaf.TemplateEngine;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

/**
 * Builds HTML template engines that read "name.html" templates from a class path location.
 */
public class TemplateEngineFactory {

    public TemplateEngine templateEngine(String location) {
        ClassLoaderTemplateResolver resolver = new ClassLoaderTemplateResolver(TemplateEngineFactory.class.getClassLoader());
        // The template name sits between prefix and suffix, so location "mail" with template
        // "report" resolves to "mail/report.html".
        resolver.setPrefix(location + "/");
        resolver.setSuffix(".html");
        resolver.setTemplateMode(TemplateMode.HTML);
        resolver.setCharacterEncoding("UTF-8");
        TemplateEngine engine = new TemplateEngine();
        engine.setTemplateResolver(resolver);
        return engine;
    }
}
