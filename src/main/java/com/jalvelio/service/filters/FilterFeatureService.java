/*
 * Exposes the filter model in two forms: as a FiltersModel transfer object, and as a metadata
 * item. The metadata item's path comes from FilterModel.MODEL_NAME, and its content is the model
 * serialized by FilterIO. The model is fetched from FilterService on each call, so both forms
 * reflect the current in-memory model, which FilterService loads or generates with defaults on
 * first access.
 */
package com.jalvelio.service.filters;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.dto.filters.FiltersModel;
import com.jalvelio.service.filters.model.FilterIO;
import com.jalvelio.service.filters.model.FilterModel;
import com.jalvelio.service.filters.model.FilterService;
import com.jalvelio.settings.SettingStore;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilterFeatureService implements MetaDataService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FilterFeatureService.class);

    private final FilterService filterService;
    private final FilterIO filterIO;
    private final TreePathFactory treePathFactory;
    private final StringResource stringResource;

    @Autowired
    public FilterFeatureService(FilterService filterService, FilterIO filterIO, TreePathFactory treePathFactory,
                                StringResource stringResource) {
        this.filterService = filterService;
        this.filterIO = filterIO;
        this.treePathFactory = treePathFactory;
        this.stringResource = stringResource;
    }

    public FiltersModel getTransferModel() {
        return filterIO.convert(filterService.getFilterModel());
    }

    @Override
    public boolean isSupported() {
        // The feature does not depend on the platform or on any setting; both checks return true.
        return true;
    }

    @Override
    public boolean isEnabled(SettingStore store) {
        return true;
    }

    /**
     * Provide FiltersModel json as MetaData
     */
    @Override
    public Optional<MetaDataItem> metaData() {
        try {
            // Uses the same serialization as the saved file, so the metadata bytes match the JSON
            // that FilterIO writes.
            return Optional.of(new MetaDataItem(
                    treePathFactory.create(FilterModel.MODEL_NAME),
                    filterIO.getBytes(filterService.getFilterModel())));
        } catch (IOException e) {
            // Logs the failure with the model name as its argument and returns empty, so callers
            // get no item instead of an exception.
            LOGGER.error(stringResource.getString("reading.meta.for.failed"), FilterModel.MODEL_NAME, e);
            return Optional.empty();
        }
    }
}
