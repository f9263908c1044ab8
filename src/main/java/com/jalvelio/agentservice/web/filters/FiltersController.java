/*
 * Provides CRUD REST endpoints for filters under /filters. FilterService handles storage and
 * lookup, and FilterIO converts between templates, filter objects and response models. Add and
 * update first check the rule id, then run validate, which collects field errors into a map and
 * throws BadFilterDataException; the local handler turns that into a 422 response carrying the
 * errors. Changes and removals are reported to FilterChangeListener only after the service
 * confirms them, and IOExceptions from the service become 500 responses.
 */
package com.jalvelio.agentservice.web.filters;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.filters.FiltersModel;
import com.jalvelio.dto.web.FilterErrorInfo;
import com.jalvelio.dto.web.FilterField;
import com.jalvelio.selection.schema.FilterTemplate;
import com.jalvelio.selection.schema.FilterTemplateVisitor;
import com.jalvelio.selection.schema.InvertedPattern;
import com.jalvelio.selection.schema.NameFilterTemplate;
import com.jalvelio.selection.schema.PatternVisitor;
import com.jalvelio.selection.schema.RegexPattern;
import com.jalvelio.selection.schema.TimeFilterTemplate;
import com.jalvelio.selection.schema.WildcardPattern;
import com.jalvelio.service.filters.FilterChangeListener;
import com.jalvelio.service.filters.model.FilterIO;
import com.jalvelio.service.filters.model.FilterService;
import com.jalvelio.service.filters.model.RegisteredFilter;
import com.jalvelio.service.filters.model.UnregisteredFilter;
import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@RequestMapping(value = "/filters")
public class FiltersController {
	private static final Logger LOGGER = LoggerFactory.getLogger(FiltersController.class);
	private final StringResource strRes;
	private final FilterChangeListener filterChangeListener;
	private final FilterService filterService;
	private final FilterIO filterIO;

	@Autowired
	public FiltersController(
		FilterChangeListener filterChangeListener,
		FilterService filterService,
		FilterIO filterIO,
		StringResource strRes) {

		this.filterChangeListener = filterChangeListener;
		this.filterService = filterService;
		this.filterIO = filterIO;
		this.strRes = strRes;
	}

	@ResponseStatus(HttpStatus.UNPROCESSABLE_ENTITY)
	@ExceptionHandler(BadFilterDataException.class)
	FilterErrorInfo handleBadFilterData(BadFilterDataException exception) {
		// Logs the joined messages, then returns the field-keyed map as the 422 body.
		LOGGER.error(exception.getMessage(), exception);
		return new FilterErrorInfo(exception.getErrors());
	}

	@RequestMapping(method = RequestMethod.GET)
	public ResponseEntity<FiltersModel> listAllFilters() {
		return ResponseEntity.ok(filterIO.convert(filterService.getFilterModel()));
	}

	@RequestMapping(method = RequestMethod.POST)
	public ResponseEntity<?> addFilter(
		@RequestBody FilterTemplate template,
		UriComponentsBuilder uriComponentsBuilder) {

		if (template.getRuleId().isPresent()) {
			// Filter rule ID must be empty for a new filter
			return ResponseEntity.badRequest().build();
		}

		// Names must be unique. A duplicate name gets 409 before validation runs, so a duplicate
		// name with bad data gets 409, not 422.
		Optional<RegisteredFilter> filterExists = filterService.getFilterModel().getFilter(template.getName());
		if (filterExists.isPresent()) {
			// Filter already existing
			return ResponseEntity.status(HttpStatus.CONFLICT).build();
		}

		// Throws BadFilterDataException on bad input, which the local handler maps to 422 in place
		// of this method's return value.
		validate(template);
		UnregisteredFilter filter = filterIO.create(template);
		long id;
		try {
			id = filterService.addFilter(filter);
		} catch (IOException ex) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
		}

		// Writes the new id back into the request template so the 201 body and the Location header
		// name the same filter; for id 7 the header path ends in /filters/7.
		template.setRuleId(OptionalLong.of(id));
		return ResponseEntity
				.created(uriComponentsBuilder.path("/filters/{id}")
						 .buildAndExpand(id).toUri())
				.body(template);
	}

	@RequestMapping(value = "/{id}", method = RequestMethod.GET)
	public ResponseEntity<?> getFilter(@PathVariable long id) {
		Optional<RegisteredFilter> filter =
				filterService.getFilterModel().getFilter(id);

		if (filter.isPresent()) {
			return ResponseEntity.ok(filterIO.convert(filter.get()));
		} else {
			return ResponseEntity.notFound().build();
		}
	}

	@RequestMapping(value = "/{id}", method = RequestMethod.PUT)
	public ResponseEntity<?> putFilter(
		@PathVariable long id,
		@RequestBody FilterTemplate template) {

		// An empty rule id never equals OptionalLong.of(id), so a body without a rule id is also
		// rejected with 400.
		if (!template.getRuleId().equals(OptionalLong.of(id))) {
			// Resource URI must match resource content
			return ResponseEntity.badRequest().build();
		}

		validate(template);
		UnregisteredFilter filter = filterIO.create(template);
		try {
			// A false result is answered with 404, and the listener is notified only after a true
			// result.
			if (filterService.updateFilter(id, filter)) {
				filterChangeListener.notifyFilterChanged(id);
				return ResponseEntity.ok().build();
			} else {
				return ResponseEntity.notFound().build();
			}
		} catch (IOException ex) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
		}
	}

	@RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
	public ResponseEntity<?> removeFilter(@PathVariable long id) {
		try {
			// Success gives 204 with no body, and the listener hears of the removal only after the
			// service reports it.
			if (filterService.removeFilter(id)) {
				filterChangeListener.notifyFilterRemoved(id);
				return ResponseEntity.noContent().build();
			} else {
				return ResponseEntity.notFound().build();
			}
		} catch (IOException ex) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
		}
	}

	/**
	 * Collects every field error before throwing, so one response can report name and pattern
	 * problems together. Only name templates with wildcard patterns are handled. Inverted or regex
	 * patterns and time templates throw UnsupportedOperationException, which the handler in this
	 * class does not catch.
	 */
	private void validate(final FilterTemplate template) {
		Map<FilterField, String> errors = Maps.newHashMap();
		// General validation
		validateNameField(template.getName()).ifPresent((error) -> errors.put(FilterField.NAME, error));
		// Type-specific validation
		template.accept(new FilterTemplateVisitor() {

			@Override
			public void visit(final NameFilterTemplate subject) {
				subject.getPattern().accept(new PatternVisitor() {

					@Override
					public void visit(InvertedPattern subject) {
						throw new UnsupportedOperationException();
					}

					@Override
					public void visit(WildcardPattern subject) {
						validatePatternField(subject).ifPresent((error) -> errors.put(FilterField.SPEC, error));
					}

					@Override
					public void visit(RegexPattern subject) {
						throw new UnsupportedOperationException();
					}
				});
			}

			@Override
			public void visit(TimeFilterTemplate subject) {
				throw new UnsupportedOperationException();
			}
		});

		// BadFilterDataException rejects an empty map, so it is thrown only when at least one
		// error exists.
		if (!errors.isEmpty()) {
			throw new BadFilterDataException(errors);
		}
	}

	private Optional<String> validateNameField(String name) {
		if (Strings.isNullOrEmpty(name)) {
			return Optional.of(strRes.getString("filter.template.name.empty"));
		} else if (!name.equals(CharMatcher.whitespace().trimFrom(name))) {
			return Optional.of(strRes.getString("filter.template.name.padded.with.whitespace"));
		} else {
			return Optional.empty();
		}
	}

	private Optional<String> validatePatternField(WildcardPattern pattern) {
		// Every pattern entry must be non-empty
		for (String filter : pattern.getPattern()) {
			// Stops at the first empty entry, so only one SPEC message is reported however many
			// entries are empty.
			if (Strings.isNullOrEmpty(filter)) {
				return Optional.of(strRes.getString("filter.template.spec.empty"));
			}
		}
		return Optional.empty();
	}
}
