/*
 * Holds the filter model as a lazily loaded, cached Spring singleton and writes every change back
 * to the config path. The first getFilterModel call loads the stored model. If nothing is stored
 * or loading fails, it builds and saves five default filters instead; later calls return the
 * cached instance. addFilter, removeFilter and updateFilter change that cached model and then call
 * save, which writes the whole model through FilterIO.
 */
package com.jalvelio.service.filters.model;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.WildcardPattern;
import com.jalvelio.service.features.ConfigurableFeature;
import com.jalvelio.service.filters.FilterIdGenerator;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.OptionalLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilterService implements ConfigurableFeature, FilterModelProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(FilterService.class);
    private final FilterIO filterIO;
    private final FilterIdGenerator filterIdGenerator;
    private final StringResource stringResource;
    private final Path configPath;
    /**
     * Null until the first getFilterModel call or generateDefault; none of the methods shown here
     * set it back to null.
     */
    private FilterModel filterModel = null;

    @Autowired
    public FilterService(FilterIO filterIO, FilterIdGenerator filterIdGenerator, StringResource stringResource, ConfigPath configPath) {
        this.filterIO = filterIO;
        this.filterIdGenerator = filterIdGenerator;
        this.stringResource = stringResource;
        this.configPath = configPath.get();
    }


    @Override
    public FilterModel getFilterModel() {
        if (filterModel == null) {
            try {
                // An empty Optional means nothing is stored. generateDefault then both assigns the
                // field and returns the same model, so this assignment stores the same instance
                // again.
                filterModel = filterIO.load(configPath).orElseGet(this::generateDefault);
            } catch (IOException e) {
                LOGGER.error(stringResource.getString("could.not.load.filter.model"), e);
                // On a read failure the defaults replace the stored model and are written to the
                // same config path.
                reset();
            }
        }
        return filterModel;
    }

    @Override
    public void reset() {
        // Rebuilds the five defaults, discarding every filter in the cached model, and saves them.
        generateDefault();
    }

    public FilterModel generateDefault() {
        LOGGER.info(stringResource.getString("generating.default.filters"));

        // The field must be set before save runs below: save calls getFilterModel, which would
        // otherwise see null and start loading again instead of saving these defaults.
        filterModel = new FilterModel();

        // Ids and key suffixes run from 1 to 5; e.g. id 0 gives filter id 1 with keys
        // default.filter.name.1 and default.filter.value.1.
        for (int id = 0; id < 5; ++id) {
            String index = String.valueOf(id + 1);
            filterModel.addFilter(createDefaultFilter(id + 1, stringResource.getString("default.filter.name." + index), stringResource.getString("default.filter.value." + index)));
        }

        try {
            save();
        } catch (IOException e) {
            // A failed save is only logged, so the defaults stay in memory and are returned even
            // though they were not written.
            LOGGER.error(stringResource.getString("could.not.generate.default.filters"), e);
        }

        return filterModel;
    }

    private RegisteredFilter createDefaultFilter(long id, String name, String value) {
        // The configured value is a semicolon-separated list; e.g. "a;b" becomes the two parts a
        // and b.
        String[] patternParts = value.split(";");
        WildcardPattern pattern = new WildcardPattern(patternParts);
        // The same id is given to both the RegisteredFilter and its ItemNameFilter.
        return new RegisteredFilter(id, name, new ItemNameFilter(OptionalLong.of(id), pattern, true));
    }

    public void save() throws IOException {
        filterIO.save(getFilterModel(), this.configPath);
    }

    public long addFilter(UnregisteredFilter filter) throws IOException {
        long id = filterIdGenerator.createId();
        // The new id is passed to the item filter's ruleId, and what that returns is registered.
        getFilterModel().addFilter(new RegisteredFilter(id, filter.getName(), filter.getItemFilter().ruleId(id)));
        // An IOException here propagates after the in-memory model has already changed, so memory
        // and file can differ.
        save();
        return id;
    }

    public boolean removeFilter(long id) throws IOException {
        Optional<RegisteredFilter> filter = getFilter(id);
        boolean filterPresent = filter.isPresent();
        // Nothing is changed or saved for an unknown id; the return value tells the caller whether
        // a filter was removed.
        if (filterPresent) {
            getFilterModel().removeFilter(id);
            save();
        }
        return filterPresent;
    }

    public Optional<RegisteredFilter> getFilter(long id) {
        return getFilterModel().getFilter(id);
    }

    public boolean updateFilter(long id, UnregisteredFilter unregisteredFilter) throws IOException {
        FilterModel filterModel = getFilterModel();
        Optional<RegisteredFilter> oldFilter = filterModel.getFilter(id);
        boolean oldFilterPresent = oldFilter.isPresent();
        if (oldFilterPresent) {
            // Remove-then-add keeps the original id; an unknown id leaves the model and file
            // untouched and returns false.
            filterModel.removeFilter(id);
            filterModel.addFilter(new RegisteredFilter(id, unregisteredFilter.getName(), unregisteredFilter.getItemFilter().ruleId(id)));
            save();
        }
        return oldFilterPresent;
    }
}
