/*
 * Serves templates by opening base/<name>.mustache as UTF-8 text.
 */
package com.jalvelio.backup5.updater.util;

import com.zenremex.shared.templates.TemplateResolver;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileTemplateResolver implements TemplateResolver
{
    private final Path base;
    private final Logger log;

    public FileTemplateResolver(final Path base, final Logger log)
    {
        this.base = base;
        this.log = log;
    }

    @Override
    public Reader getTemplate(final String template)
    {
        try
        {
            // For example, "main" opens base/main.mustache. The returned reader is not closed
            // here.
            return Files.newBufferedReader(
                        base.resolve(template + ".mustache"),
                        StandardCharsets.UTF_8);
        }
        catch (IOException ex)
        {
            log.error("Error reading template " + template, ex);
            // A read error is logged and returned as null, so callers must expect a null reader.
            return null;
        }
    }
}
