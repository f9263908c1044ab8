/*
 * Renders a named mustache template, found through a TemplateResolver, into a UTF-8 file. It uses
 * one fixed set of TemplateArgs for every call. The constructor rejects null arguments. Each
 * processTemplate call creates the file's parent directories, compiles the template and writes the
 * output. I/O and mustache errors are reported as TemplateFailedException.
 */
package com.zenremex.shared.templates;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheException;
import com.github.mustachejava.MustacheFactory;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Tiny stub to process a mustache template with template arguments.
 *
 */
public class TemplateProcessor {
    private final MustacheFactory mustacheFactory;
    private final TemplateArgs templateArgs;


    public TemplateProcessor(final TemplateArgs templateArgs, final TemplateResolver templateResolver) {
        if (null == templateArgs) throw new NullPointerException("templateArgs");
        if (null == templateResolver) throw new NullPointerException("templateResolver");
        this.templateArgs = templateArgs;

        // The resolver's getTemplate is passed as the factory's lookup function, so template names
        // resolve through it.
        this.mustacheFactory = new DefaultMustacheFactory(templateResolver::getTemplate);
    }

    public void processTemplate(final String template, final Path outputFile) throws TemplateFailedException {

        // Create the output dir.
        final Path outputDir = outputFile.getParent();
        // getParent is null for a bare file name, which is written into the current directory.
        if (outputDir != null) {
            try {
                Files.createDirectories(outputDir);
            } catch (IOException ex) {
                throw new TemplateFailedException(
                        "Unable to create template output directory " + outputDir + ": " + ex.getMessage(), ex);
            }
        }

        // The file is opened, creating or truncating it, before the template compiles, so a
        // compile error still leaves the file created.
        try (final BufferedWriter bw = Files.newBufferedWriter(outputFile, StandardCharsets.UTF_8)) {
            final Mustache mustache = mustacheFactory.compile(template);
            // The args are passed as a map, so template variables are looked up by their argument
            // names.
            mustache.execute(bw, templateArgs.toMap());
        } catch (IOException | MustacheException ex) {
            throw new TemplateFailedException("Error processing template " + template + ": " + ex.getMessage(), ex);
        }
    }
}
