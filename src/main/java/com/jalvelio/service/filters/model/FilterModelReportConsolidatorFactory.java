/*
 * Spring component that holds the dependencies every FilterModelReportConsolidator shares and
 * creates one per backup path, so each consolidator reads only the path it was given.
 */
package com.jalvelio.service.filters.model;

import com.jalvelio.common.StringResource;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilterModelReportConsolidatorFactory {
    private final FilterIO filterIO;
    private final FilterService filterService;
    private final StringResource stringResources;

    @Autowired
    public FilterModelReportConsolidatorFactory(FilterIO filterIO, FilterService filterService, StringResource stringResource) {
        this.filterIO = filterIO;
        this.filterService = filterService;
        this.stringResources = stringResource;
    }

    /**
     * Returns a new, uncached instance on each call, even for the same path.
     */
    public FilterModelReportConsolidator createFilterModelReportConsolidator(Path backupPath) {
        return new FilterModelReportConsolidator(filterIO, filterService, stringResources, backupPath);
    }
}
