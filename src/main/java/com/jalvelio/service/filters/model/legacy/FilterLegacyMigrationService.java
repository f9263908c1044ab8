/*
 * Moves name filters from an old properties file into the current filter store once, when the bean
 * starts. migrateFilters reads the file through FileService as UTF-8 text and turns each property
 * into a RegisteredFilter with a fresh id. It saves the built FilterModel through FilterIO and
 * only then deletes the old file. Any failure is logged and not rethrown, so startup goes on.
 */
package com.jalvelio.service.filters.model.legacy;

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
public class FilterLegacyMigrationService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FilterLegacyMigrationService.class);

    private final FilterIO filterIO;
    private final FileService fileService;
    private final FilterIdGenerator filterIdGenerator;
    private final FilterLegacyPath filterLegacyPath;

    @Autowired
    public FilterLegacyMigrationService(FilterIO filterIO, FileService fileService, FilterIdGenerator filterIdGenerator, FilterLegacyPath filterLegacyPath)
    {
        this.filterIO = filterIO;
        this.fileService = fileService;
        this.filterIdGenerator = filterIdGenerator;
        this.filterLegacyPath = filterLegacyPath;
    }

    /**
     * Runs once after injection, before the bean is used.
     */
    @PostConstruct
    public void migrateFilters()
    {
        try
        {
            Path legacyPath = filterLegacyPath.get();
            // After a successful run the file is gone, so later starts return here and do nothing.
            if (!fileService.exists(legacyPath))
            {
                return;
            }

            LOGGER.debug("Migrating legacy filters");

            byte[] bytes = fileService.readAllBytes(legacyPath);
            Properties properties = new Properties();
            // The file is read through a UTF-8 reader, because Properties.load on a raw stream
            // would decode it as ISO-8859-1.
            try (Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8))
            {
                properties.load(reader);
            }

            FilterModel filterModel = new FilterModel();

            // The key is the filter name and the value holds its patterns. For example,
            // "temp=*.tmp;*.bak" becomes a filter named temp with patterns "*.tmp" and "*.bak".
            // Properties keeps no file order, so ids are handed out in no set order.
            properties.forEach((s, o) -> {
                String pattern = (String) o;
                ItemNameFilter filter = new ItemNameFilter(new WildcardPattern(pattern.split(";"), false), true);
                filterModel.addFilter(new RegisteredFilter(filterIdGenerator.createId(), (String) s, filter));
            });

            // Saving comes before deleting, so a failed save leaves the old file in place and the
            // next start tries again.
            filterIO.save(filterModel);

            fileService.delete(legacyPath);
        }
        catch (Exception ex)
        {
            LOGGER.error("Could not migrate legacy filters", ex);
        }
    }
}
