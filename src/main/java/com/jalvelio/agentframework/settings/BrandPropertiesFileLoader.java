package com.jalvelio.agentframework.settings;

import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.locale.MessageBundleImpl;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.PropertyResourceBundle;

/**
 * Reads the brand's properties file (brand/brand.properties) as a message bundle.
 */
public class BrandPropertiesFileLoader {
    private final java.io.File file;

    public BrandPropertiesFileLoader(java.io.File file) {
        this.file = Preconditions.checkNotNull(file, "file");
    }

    /**
     * Reads the file as UTF-8 on every call.
     *
     * @throws UncheckedIOException when the file can't be read
     */
    public MessageBundle getBrandResourceBundle() {
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            return new MessageBundleImpl(new PropertyResourceBundle(reader));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read brand properties " + file, e);
        }
    }
}
