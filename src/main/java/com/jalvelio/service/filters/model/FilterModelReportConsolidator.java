/*
 * Supplies the filter model stored in one backup file. When that file is absent or unreadable, it
 * falls back to the live model held by FilterService. getFiltersModel converts whichever model is
 * used into the DTO form through FilterIO.
 */
package com.jalvelio.service.filters.model;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.filters.FiltersModel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterModelReportConsolidator implements FiltersModelProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(FilterModelReportConsolidator.class);
    private final FilterIO filterIO;
    private final Path backupPath;
    private final FilterService filterService;
    private final StringResource strRes;

    public FilterModelReportConsolidator(FilterIO filterIO, FilterService filterService, StringResource stringRes, Path backupPath) {
        this.filterIO = filterIO;
        this.filterService = filterService;
        this.strRes = stringRes;
        this.backupPath = backupPath;
    }

    @Override
    public FiltersModel getFiltersModel() {
        return filterIO.convert(getFilterModel());
    }

    /**
     * Returns the live model (the defaults where none is stored) when the backup holds no model or
     * it cannot be read.
     */
    public FilterModel getFilterModel() {
        try {
            // The whole file is read into memory and handed to the byte-array overload of load.
            return filterIO.load(Files.readAllBytes(backupPath));
        } catch (NoSuchFileException e) {
            return filterService.getFilterModel();
        } catch (IOException e) {
            LOGGER.error(strRes.getString("could.not.load.previous.backup.filter.model"), e);
            return filterService.getFilterModel();
        }
    }
}
