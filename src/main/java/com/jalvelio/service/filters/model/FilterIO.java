/*
 * Moves filter definitions between three forms: the JSON file at FilterModelPath, the FiltersModel
 * of FilterTemplates, and the in-memory FilterModel of RegisteredFilters wrapping ItemFilters.
 * Reading goes from bytes through Jackson to FiltersModel, then through a template visitor to one
 * RegisteredFilter per template. Writing reverses this with a second visitor over the ItemFilter
 * kinds. Each conversion creates a fresh visitor whose result is taken once by getFilter, and I/O
 * or Jackson failures are rethrown as FilterIOException with a localized message.
 */
package com.jalvelio.service.filters.model;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.filters.FiltersModel;
import com.jalvelio.selection.FilterVisitor;
import com.jalvelio.selection.ItemFilter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemTimeFilter;
import com.jalvelio.selection.NodeNameFilter;
import com.jalvelio.selection.PatternConverter;
import com.jalvelio.selection.SchemaPatternConverter;
import com.jalvelio.selection.schema.FilterTemplate;
import com.jalvelio.selection.schema.FilterTemplateVisitor;
import com.jalvelio.selection.schema.NameFilterTemplate;
import com.jalvelio.selection.schema.TimeFilterTemplate;
import com.jalvelio.service.filters.FilterIOException;
import com.jalvelio.service.filters.FilterModelPath;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Utility to load and convert {@link FiltersModel}s from and to {@link FilterModel}s, and to load and save
 * {@link FilterModel}s to disk.
 */
@Component
public class FilterIO {

    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final FilterModelPath filtersPath;
    private final StringResource stringResource;

    @Autowired
    public FilterIO(FileService fileService, ObjectMapper objectMapper, FilterModelPath filtersPath,
                    StringResource stringResource) {
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.filtersPath = filtersPath;
        this.stringResource = stringResource;
    }

    /**
     * A missing file is not an error: it yields empty, and FilterService then generates and saves
     * the defaults. Other read failures are wrapped.
     */
    public Optional<FilterModel> load() throws IOException {
        try {
            byte[] content = fileService.readAllBytes(filtersPath.get());
            return Optional.of(load(content));
        } catch (NoSuchFileException e) {
            return Optional.empty();
        } catch (IOException e) {
            throw new FilterIOException(stringResource.getString("could.not.load.filter.model"), e);
        }
    }

    /**
     * Load a filter model from a byte array.
     * @param content filter model
     * @return a FilterModel
     * @throws IOException if model cannot be loaded
     */
    public FilterModel load(byte[] content) throws IOException {
        try {
            // Jackson parse errors are IOExceptions, so malformed JSON is wrapped here as well.
            return convert(objectMapper.readValue(content, FiltersModel.class));
        } catch (IOException e) {
            throw new FilterIOException(stringResource.getString("could.not.load.filter.model"), e);
        }
    }

    /**
     * Save a filter model to disk.
     * @param filterModel filter model
     * @throws IOException if model cannot be saved
     */
    public void save(FilterModel filterModel) throws IOException {
        try {
            // Serializes before writing, so a conversion failure leaves the existing file
            // untouched.
            fileService.write(filtersPath.get(), getBytes(filterModel));
        } catch (IOException e) {
            throw new FilterIOException(stringResource.getString("could.not.save.filter.model"), e);
        }
    }

    /**
     * Convert a filter model to a byte array.
     * @param filterModel filter model
     * @return byte array
     * @throws IOException if model cannot be converted
     */
    public byte[] getBytes(FilterModel filterModel) throws IOException {
        try {
            // Converts to the transfer form before Jackson writes it, so the bytes have the layout
            // that load(byte[]) reads.
            return objectMapper.writeValueAsBytes(convert(filterModel));
        } catch (IOException e) {
            throw new FilterIOException(stringResource.getString("could.not.convert.filter.model"), e);
        }
    }

    private FilterModel convert(FiltersModel filtersModel) {
        FilterModel resultModel = new FilterModel();
        // addFilter uses putIfAbsent, so when two templates share a rule id the first is kept and
        // the later one is dropped.
        filtersModel.getFilters().stream()
            .map(this::convert)
            .collect(Collectors.toList())
            .forEach(resultModel::addFilter);

         return resultModel;
    }

    /**
     * For templates that already carry an id; the ItemFilter and the RegisteredFilter both take
     * the template's rule id.
     */
    public RegisteredFilter convert(FilterTemplate filter) {
        FilterTemplateConversionVisitor filterConverter = new FilterTemplateConversionVisitor();
        filter.accept(filterConverter);
        ItemFilter result = filterConverter.getFilter();

        OptionalLong ruleId = filter.getRuleId();
        // A template without a rule id fails here with IllegalStateException, which the
        // IOException handlers in load do not catch.
        Preconditions.checkState(ruleId.isPresent(), "ruleId must be present");
        return new RegisteredFilter(ruleId.getAsLong(), filter.getName(), result);
    }

    /**
     * For new templates; the ItemFilter keeps the template's own, possibly empty, rule id, and
     * FilterService.addFilter later replaces it via ruleId(id).
     */
    public UnregisteredFilter create(FilterTemplate filter) {
        FilterTemplateConversionVisitor filterConverter = new FilterTemplateConversionVisitor();
        filter.accept(filterConverter);
        ItemFilter result = filterConverter.getFilter();

        return new UnregisteredFilter(filter.getName(), result);
    }

    private static class FilterTemplateConversionVisitor implements FilterTemplateVisitor {
        private final SchemaPatternConverter patternConverter = new SchemaPatternConverter();
        ItemFilter result = null;

        /**
         * Returns and clears the result; Guava's checkNotNull throws NullPointerException if no
         * visit set one.
         */
        ItemFilter getFilter() {
            Preconditions.checkNotNull(result, "filter result not set");
            ItemFilter filter = result;
            result = null;
            return filter;
        }

        @Override
        public void visit(NameFilterTemplate filter) {
            // accept must run before getPattern, because the converted pattern is read from the
            // converter afterwards.
            filter.getPattern().accept(patternConverter);
            result = new ItemNameFilter(filter.getRuleId(), patternConverter.getPattern(), filter.isRecursive());
        }

        @Override
        public void visit(TimeFilterTemplate filter) {
            result = new ItemTimeFilter(filter.getRuleId(), filter.getTime(), filter.isRecursive());
        }
    }

    public FiltersModel convert(FilterModel filterModel) {
        return new FiltersModel(convert(filterModel.getFilters()));
    }

    private List<FilterTemplate> convert(List<RegisteredFilter> filters) {
        return filters.stream()
            .map(this::convert)
            .collect(Collectors.toList());
    }

    /**
     * Name and id are set after the visitor runs, because the visitor builds bare templates; the
     * id comes from the RegisteredFilter, not from the ItemFilter's own rule id.
     */
    public FilterTemplate convert(RegisteredFilter filter) {
        FilterConversionVisitor filterConverter = new FilterConversionVisitor();
        filter.getItemFilter().accept(filterConverter);
        FilterTemplate result = filterConverter.getFilter();
        result.setName(filter.getName());
        result.setRuleId(OptionalLong.of(filter.getId()));
        return result;
    }

    private static class FilterConversionVisitor implements FilterVisitor {
        private final PatternConverter patternConverter = new PatternConverter();
        FilterTemplate result = null;

        /**
         * Returns and clears the result; throws NullPointerException if no visit set one.
         */
        FilterTemplate getFilter() {
            Preconditions.checkNotNull(result, "filter result not set");
            FilterTemplate filter = result;
            result = null;
            return filter;
        }

        @Override
        public void visit(ItemNameFilter filter) {
            NameFilterTemplate nameFilterTemplate = new NameFilterTemplate();
            filter.getPattern().accept(patternConverter);
            nameFilterTemplate.setPattern(patternConverter.getPattern());

            nameFilterTemplate.setRecursive(filter.isRecursive());
            result = nameFilterTemplate;
        }

        @Override
        public void visit(ItemTimeFilter filter) {
            TimeFilterTemplate timeFilterTemplate = new TimeFilterTemplate();
            timeFilterTemplate.setTime(filter.getLastModified());
            timeFilterTemplate.setRecursive(filter.isRecursive());
            result = timeFilterTemplate;
        }

        /**
         * Written as a NameFilterTemplate, just like ItemNameFilter, so load turns it back into an
         * ItemNameFilter.
         */
        @Override
        public void visit(NodeNameFilter filter) {
            NameFilterTemplate nameFilterTemplate = new NameFilterTemplate();
            filter.getPattern().accept(patternConverter);
            nameFilterTemplate.setPattern(patternConverter.getPattern());
            nameFilterTemplate.setRecursive(filter.isRecursive());
            result = nameFilterTemplate;
        }
    }
}
