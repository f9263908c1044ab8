/*
 * Brand details (name, home page and contact email) backed by a Properties object loaded from a
 * file. The nested Loader reads the file's bytes through FileService, parses them as UTF-8
 * properties and wraps the result. The bundle is read-only, and each getter returns null when the
 * file lacks that key.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.file.FileService;
import com.jalvelio.ui.model.BrandBundle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class UiLocalBrandBundle implements BrandBundle {

    private final Properties brandProperties;

    private UiLocalBrandBundle(Properties brandProperties) {
        this.brandProperties = brandProperties;
    }

    @Override
    public String getBrandName() {
        // Keys are case-sensitive, so a line "brandName=Acme" makes this return "Acme".
        return brandProperties.getProperty("brandName");
    }

    @Override
    public String getHomePage() {
        return brandProperties.getProperty("homePage");
    }

    @Override
    public String getContactEmail() {
        return brandProperties.getProperty("contactEmail");
    }

    public static class Loader {
        private final FileService fileService;

        Loader(FileService fileService) {
            this.fileService = fileService;
        }

        public UiLocalBrandBundle load(File brandPropertiesFile) throws IOException {
            Properties brandProperties = new Properties();
            // The whole file is read into memory first; an IOException from FileService propagates
            // to the caller.
            byte[] bytes = fileService.readAllBytes(brandPropertiesFile);
            // Properties.load(InputStream) assumes ISO-8859-1, so wrapping the bytes in a UTF-8
            // Reader is what keeps non-Latin brand names intact.
            try (Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)) {
                brandProperties.load(reader);
            }
            return new UiLocalBrandBundle(brandProperties);
        }
    }
}
