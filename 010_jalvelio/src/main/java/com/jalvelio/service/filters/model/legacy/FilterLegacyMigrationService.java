/*
 * Converts a legacy properties file of filters into the current filter model when Spring finishes
 * constructing the bean. Each property becomes one registered filter named by its key, with a
 * fresh id and a wildcard pattern split on semicolons from its value. The result is saved to the
 * config path and then the legacy file is deleted.
 */
package com.jalvelio.service.filters.model.legacy;

import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.WildcardPattern;
import com.jalvelio.service.filters.FilterIdGenerator;
import com.jalvelio.service.filters.model.FilterIO;
import com.jalvelio.service.filters.model.FilterModel;
import com.jalvelio.service.filters.model.RegisteredFilter;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilterLegacyMigrationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(FilterLegacyMigrationService.class);
    private final FilterIO filterIO;
    private final FileService fileService;
    private final FilterIdGenerator filterIdGenerator;
    private final FilterLegacyPath filterLegacyPath;
    private final ConfigPath configPath;

    @Autowired
    public FilterLegacyMigrationService(FilterIO filterIO, FileService fileService, FilterIdGenerator filterIdGenerator, FilterLegacyPath filterLegacyPath, ConfigPath configPath) {
        this.filterIO = filterIO;
        this.fileService = fileService;
        this.filterIdGenerator = filterIdGenerator;
        this.filterLegacyPath = filterLegacyPath;
        this.configPath = configPath;
    }

    @PostConstruct
    public void migrateFilters() {
        try {
            Path legacyPath = filterLegacyPath.get();
            // Without the legacy file there is nothing to migrate, so starts after a successful
            // migration return here.
            if (!fileService.exists(legacyPath)) {
                // there is no legacy config
                return;
            }

            LOGGER.debug("Migrating legacy filters");
            byte[] bytes = fileService.readAllBytes(legacyPath);

            Properties properties = new Properties();
            // The bytes are decoded as UTF-8 before parsing, so non-ASCII names and patterns load
            // as written rather than through the ISO-8859-1 decoding of
            // Properties.load(InputStream).
            try (Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)) {
                properties.load(reader);
            }

            final FilterModel filterModel = new FilterModel();

            // Properties iterates in no defined order, so the ids handed out here follow no
            // particular order of keys.
            properties.forEach((key, value) -> {
                // Values loaded by Properties.load are strings, so this cast and the key cast
                // below hold.
                String pattern = (String) value;

                ItemNameFilter filter = new ItemNameFilter(new WildcardPattern(pattern.split(";"), false), true);
                filterModel.addFilter(new RegisteredFilter(filterIdGenerator.createId(), (String) key, filter));
            });

            filterIO.save(filterModel, configPath.get());
            // The legacy file is deleted only after the save succeeds; if saving throws, the file
            // stays and migration is tried again on the next start.
            fileService.delete(legacyPath);

        } catch (Exception e) {
            // Any failure is logged and swallowed, so bean creation, and with it startup,
            // continues.
            LOGGER.error("Could not migrate legacy filters", e);
        }
    }
}
