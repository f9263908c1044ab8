/*
 * Resolves a template name to a UTF-8 reader over the classpath resource
 * com/talrotro/shared/templates/<name>.mustache. It tries the thread context class loader first,
 * then this class's own loader, and returns null if neither finds it.
 */
package com.zenremex.shared.templates;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class ResourceTemplateResolver implements TemplateResolver {


    @Override
    public Reader getTemplate(final String template) {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        final String resource = "/com/talrotro/shared/templates/" + template + ".mustache";
        // ClassLoader lookups take names without a leading slash, so it is stripped here; Class
        // lookups keep it so the path stays absolute.
        InputStream resourceStream = loader.getResourceAsStream(resource.substring(1));
        if (resourceStream == null) {
            resourceStream = getClass().getResourceAsStream(resource);
            if (resourceStream == null) {
                return null;
            }
        }
        return new InputStreamReader(resourceStream, StandardCharsets.UTF_8);
    }
}
