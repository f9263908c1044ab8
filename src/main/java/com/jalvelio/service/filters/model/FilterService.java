package com.jalvelio.service.filters.model;

import com.jalvelio.common.StringResource;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.WildcardPattern;
import com.jalvelio.service.filters.FilterIdGenerator;

import java.io.IOException;
import java.util.Optional;
import java.util.OptionalLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service for loading, saving and editing the {@link FilterModel}
 */
@Component
public class FilterService implements FilterModelProvider {
    /**
     * Caches the model in memory after first access; every later read and edit works on that
     * instance.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FilterService.class);

    private final FilterIO filterIO;
    private final FilterIdGenerator filterIdGenerator;
    private final StringResource stringResource;

    private FilterModel filterModel = null;

    @Autowired
    public FilterService(FilterIO filterIO, FilterIdGenerator filterIdGenerator, StringResource stringResource) {
        this.filterIO = filterIO;
        this.filterIdGenerator = filterIdGenerator;
        this.stringResource = stringResource;
    }

    /**
     * Get the current filter model
     * @return the filter model
     */
    @Override
    public FilterModel getFilterModel() {
        if (filterModel == null) {
            try {
                // A missing file leads to defaults being generated and saved.
                this.filterModel = filterIO.load().orElseGet(this::generateDefaults);
            } catch (IOException e) {
                LOGGER.error(stringResource.getString("could.not.load.filter.model"), e);
                // generateDefaults assigns the field itself, so its return value can be dropped
                // here.
                generateDefaults();
            }
        }
        return filterModel;
    }

    /**
     * Create the default filters from the string resources and save them.
     * @return filter model with default filters
     */
    private FilterModel generateDefaults() {
        LOGGER.info(stringResource.getString("generating.default.filters"));
        // Must be assigned before saveFilterModel runs. That calls getFilterModel, which would
        // otherwise see null and load again.
        this.filterModel = new FilterModel();
        final int length = 5;
        // The id is incremented before use, so filters 1 to 5 read keys "default.filter.name.1" to
        // "default.filter.name.5".
        for (int id = 0; id < length; ) {
            String index = String.valueOf(++id);
            filterModel.addFilter(createDefaultFilter(id, stringResource.getString("default.filter.name." + index),
                    stringResource.getString("default.filter.value." + index)));
        }
        try {
            saveFilterModel();
        } catch (IOException e) {
            // A failed save is only logged; the defaults stay in memory.
            LOGGER.error(stringResource.getString("could.not.generate.default.filters"), e);
        }
        return filterModel;
    }

    private RegisteredFilter createDefaultFilter(long id, String name, String value) {
        // The value is a semicolon-separated list of wildcards, e.g. "*.tmp;*.bak" gives two
        // parts. The filter is recursive.
        String[] patternParts = value.split(";");
        WildcardPattern pattern = new WildcardPattern(patternParts);

        return new RegisteredFilter(id, name, new ItemNameFilter(OptionalLong.of(id), pattern, true));
    }

    /**
     * Save the model.
     * @throws IOException If an error occurred
     */
    private void saveFilterModel() throws IOException {
        filterIO.save(getFilterModel());
    }

    /**
     * Add new filter. Saves the new model.
     * @param filter UnregisteredFilter to add
     * @return ruleId of filter
     * @throws IOException If an error occurred
     */
    public long addFilter(UnregisteredFilter filter) throws IOException {
        long id = filterIdGenerator.createId();
        // The new id is used both as the registered id and in the item filter's ruleId call.
        getFilterModel().addFilter(new RegisteredFilter(id, filter.getName(), filter.getItemFilter().ruleId(id)));
        saveFilterModel();
        return id;
    }

    /**
     * Remove filter with ruleId from the model. Saves the new model.
     * @param id ruleId
     * @return true if the filter was present
     * @throws IOException If an error occurred
     */
    public boolean removeFilter(long id) throws IOException {
        Optional<RegisteredFilter> filter = getFilter(id);
        boolean filterPresent = filter.isPresent();
        // The model is saved only when a filter was actually removed.
        if (filterPresent) {
            getFilterModel().removeFilter(id);
            saveFilterModel();
        }
        return filterPresent;
    }

    /**
     * @param id ruleId
     * @return the RegisteredFilter with ruleId
     */
    public Optional<RegisteredFilter> getFilter(long id) {
        return getFilterModel().getFilter(id);
    }

    /**
     * Replace filter with given id. Saves the new model.
     * @param id id of the filter to replace
     * @param unregisteredFilter new filter
     * @return true if the filter was present
     * @throws IOException If an error occurred
     */
    public boolean updateFilter(long id, UnregisteredFilter unregisteredFilter) throws IOException {
        FilterModel filterModel = getFilterModel();
        Optional<RegisteredFilter> oldFilter = filterModel.getFilter(id);
        boolean oldFilterPresent = oldFilter.isPresent();
        if (oldFilterPresent) {
            // Removing comes first because addFilter does not overwrite an existing id.
            filterModel.removeFilter(id);
            filterModel.addFilter(new RegisteredFilter(id, unregisteredFilter.getName(),
                    unregisteredFilter.getItemFilter().ruleId(id)));
            saveFilterModel();
        }
        return oldFilterPresent;
    }
}
