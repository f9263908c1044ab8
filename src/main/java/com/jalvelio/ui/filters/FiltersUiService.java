/*
 * Keeps the local list of name filters in step with the REST service at the endpoint's base URI.
 * Reads fetch the templates and convert the supported ones into FilterUiModel entries that replace
 * the shared FiltersUiModel contents. Create and update build a wildcard template from the user's
 * text, send it, and store the resulting filter; delete removes it remotely, then locally. Client
 * errors about the input come back as an EditResponse holding field messages, while other failures
 * are thrown.
 */
package com.jalvelio.ui.filters;

import com.jalvelio.dto.filters.FiltersModel;
import com.jalvelio.dto.web.FilterErrorInfo;
import com.jalvelio.dto.web.FilterField;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.Pattern;
import com.jalvelio.selection.SchemaPatternConverter;
import com.jalvelio.selection.schema.FilterTemplate;
import com.jalvelio.selection.schema.FilterTemplateVisitor;
import com.jalvelio.selection.schema.InvertedPattern;
import com.jalvelio.selection.schema.NameFilterTemplate;
import com.jalvelio.selection.schema.PatternVisitor;
import com.jalvelio.selection.schema.RegexPattern;
import com.jalvelio.selection.schema.TimeFilterTemplate;
import com.jalvelio.selection.schema.WildcardPattern;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.rest.RestEndPoint;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Component
public class FiltersUiService {
    private static final Logger LOGGER = LoggerFactory.getLogger(FiltersUiService.class);
    private final FiltersUiModel model;
    private final RestEndPoint restEndPoint;
    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;

    @Autowired
    public FiltersUiService(final FiltersUiModel model, final RestEndPoint restEndPoint, final RestTemplate restTemplate,
                            final ObjectMapper objectMapper) {
        this.model = model;
        this.restEndPoint = restEndPoint;
        this.restTemplate = restTemplate;
        this.objectMapper = objectMapper;
    }

    public List<FilterUiModel> getModel() {
        final FiltersModel filtersModel = restTemplate.getForObject(restEndPoint.getBaseUri() + "/filters", FiltersModel.class);
        return loadModel(filtersModel);
    }

    /**
     * Templates that toFilterUiModel cannot represent are dropped, so the list can be shorter than
     * the server's. The returned list is whatever the shared model holds after setFilters.
     */
    public List<FilterUiModel> loadModel(final FiltersModel filtersModel) {
        final List<FilterUiModel> list = Lists.newArrayList();
        for (final FilterTemplate template : filtersModel.getFilters()) {
            toFilterUiModel(template).ifPresent(list::add);
        }
        model.setFilters(list);
        return model.getFilters();
    }

    void delete(final FilterUiModel filter) {
        // If the DELETE throws, the method exits before model.remove, so the local list keeps the
        // filter.
        restTemplate.delete(restEndPoint.getBaseUri() + "/filters/{id}", filter.getId());
        model.remove(filter);
    }

    /**
     * Splits spec on newline, semicolon or comma and drops empty pieces without trimming the rest:
     * "*.tmp;;*.bak,\n x" yields "*.tmp", "*.bak" and " x". The pattern is case-insensitive and
     * the filter recursive, and only the name is trimmed.
     */
    private NameFilterTemplate createTemplate(final OptionalLong ruleId, final String name, final String spec) {
        final WildcardPattern wildcard = new WildcardPattern();
        wildcard.setCaseSensitive(false);
        wildcard.getPattern().addAll(Splitter.on(CharMatcher.anyOf("\n;,")).omitEmptyStrings().splitToList(spec));

        final NameFilterTemplate template = new NameFilterTemplate();
        template.setRuleId(ruleId);
        template.setName(CharMatcher.whitespace().trimFrom(name));
        template.setRecursive(true);
        template.setPattern(wildcard);
        return template;
    }

    /**
     * The converter walks the schema pattern as a visitor and then exposes the runtime Pattern it
     * built.
     */
    private Pattern convertTemplatePattern(final com.jalvelio.selection.schema.Pattern pattern) {
        final SchemaPatternConverter converter = new SchemaPatternConverter();
        pattern.accept(converter);
        return converter.getPattern();
    }

    private ItemNameFilter convertTemplateToFilter(final NameFilterTemplate template) {
        final Pattern pattern = convertTemplatePattern(template.getPattern());
        return new ItemNameFilter(template.getRuleId(), pattern, template.isRecursive());
    }

    public EditResponse create(final String name, final String spec) {
        // An empty rule id is sent; the body the server returns is converted, so its rule id
        // becomes the local filter's id.
        final NameFilterTemplate template = createTemplate(OptionalLong.empty(), name, spec);
        try {
            final ResponseEntity<FilterTemplate> entity = restTemplate.postForEntity(restEndPoint.getBaseUri() + "/filters", template, FilterTemplate.class);
            final Optional<FilterUiModel> result = toFilterUiModel(entity.getBody());
            final FilterUiModel filter = result.get();
            model.put(filter);
            return new EditResponse(filter, Collections.emptyMap());
        } catch (HttpClientErrorException ex) {
            LOGGER.error("Could not create filter", ex);
            // 409 means the name is taken and is shown against the name field; 422 carries
            // per-field messages in its body.
            if (ex.getStatusCode() == HttpStatus.CONFLICT) {
                final Map<EditResponse.Field,UiText> errors = Maps.newHashMap();
                errors.put(EditResponse.Field.NAME, UiText.resource("ui.filters.duplicate.name"));
                return new EditResponse(null, errors);
            } else if (ex.getStatusCode() == HttpStatus.UNPROCESSABLE_ENTITY) {
                return parseErrorInfo(ex);
            } else {
                throw new RuntimeException(ex.getStatusText());
            }
        }
    }

    public EditResponse update(final long ruleId, final String name, final String spec) {
        final NameFilterTemplate template = createTemplate(OptionalLong.of(ruleId), name, spec);
        try {
            // The id fills the {id} placeholder in the URI and is also set inside the template.
            restTemplate.put(restEndPoint.getBaseUri() + "/filters/{id}", template, ruleId);
            // PUT returns no body, so the local model is built from the template that was sent.
            final FilterUiModel filter = toFilterUiModel(template).get();
            model.put(filter);
            return new EditResponse(filter, Collections.emptyMap());
        } catch (HttpClientErrorException ex) {
            LOGGER.error("Could not create filter", ex);
            // 404 means the filter no longer exists on the server, reported as a form-wide
            // message.
            if (ex.getStatusCode() == HttpStatus.NOT_FOUND) {
                final Map<EditResponse.Field,UiText> errors = Maps.newHashMap();
                errors.put(EditResponse.Field.GENERIC, UiText.resource("ui.filters.not.found"));
                return new EditResponse(null, errors);
            } else if (ex.getStatusCode() == HttpStatus.UNPROCESSABLE_ENTITY) {
                return parseErrorInfo(ex);
            } else {
                throw new RuntimeException(ex.getStatusText());
            }
        }
    }

    /**
     * Reads the 422 body as FilterErrorInfo and maps its fields. NAME and SPEC keep their own
     * field, and every other field goes to GENERIC, where a later one overwrites an earlier one.
     */
    private EditResponse parseErrorInfo(final HttpClientErrorException ex) {
        try {
            // parse into dto
            final FilterErrorInfo info = objectMapper.readValue(ex.getResponseBodyAsString(), FilterErrorInfo.class);

            // convert dto to model
            final Map<EditResponse.Field,UiText> errors = Maps.newHashMap();
            for (final Map.Entry<FilterField,String> entry : info.getErrors().entrySet()) {
                switch (entry.getKey()) {
                    case NAME:
                        errors.put(EditResponse.Field.NAME, UiText.literal(entry.getValue()));
                        break;
                    case SPEC:
                        errors.put(EditResponse.Field.SPEC, UiText.literal(entry.getValue()));
                        break;
                    default:
                        errors.put(EditResponse.Field.GENERIC, UiText.literal(entry.getValue()));
                        break;
                }
            }
            return new EditResponse(null, errors);
        } catch (final IOException e) {
            throw new RuntimeException(ex.getStatusText());
        }
    }

    /**
     * Yields a model only for a NameFilterTemplate with a WildcardPattern and a rule id; time
     * templates, inverted or regex patterns and templates without an id all give empty. The
     * AtomicReference is a mutable holder the anonymous visitors can write to.
     */
    private Optional<FilterUiModel> toFilterUiModel(final FilterTemplate template) {
        final AtomicReference<FilterUiModel> result = new AtomicReference<>();
        template.accept(new FilterTemplateVisitor() {
            @Override
            public void visit(final NameFilterTemplate subject) {
                subject.getPattern().accept(new PatternVisitor() {
                    @Override
                    public void visit(final InvertedPattern pattern) {
                    }

                    @Override
                    public void visit(final WildcardPattern pattern) {
                        // template and subject are the same object here; only a template carrying
                        // an id is converted.
                        final OptionalLong ruleId = template.getRuleId();
                        ruleId.ifPresent(id -> {
                            final ItemNameFilter filter = convertTemplateToFilter(subject);
                            // The stored spec joins the patterns with newlines, so text entered as
                            // "a;b" comes back as "a\nb" when edited.
                            result.set(new FilterUiModel(
                                    id,
                                    template.getName(),
                                    Joiner.on('\n').join(pattern.getPattern()),
                                    filter));
                        });
                    }

                    @Override
                    public void visit(final RegexPattern pattern) {
                    }
                });
            }

            @Override
            public void visit(final TimeFilterTemplate subject) {
            }
        });
        return Optional.ofNullable(result.get());
    }

}
