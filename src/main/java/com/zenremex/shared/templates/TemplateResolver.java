package com.zenremex.shared.templates;

import java.io.Reader;

/**
 * Provides a means of looking up a Mustache template by name.
 */
public interface TemplateResolver {

    /**
     * Gets a template with the specified name, returning a {@link Reader} that can be used to read the template
     * content.
     *
     * @param template the template name to resolve
     * @return a reader for the template if found, null if the template does not exist.
     */
    Reader getTemplate(final String template);
}
