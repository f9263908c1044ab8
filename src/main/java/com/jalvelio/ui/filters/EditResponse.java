/*
 * Carries the outcome of creating or updating a filter. A non-null filter signals success; failure
 * brings messages keyed to the name field, the spec field or the form as a whole. Each getter
 * yields empty when its field has no message.
 */
package com.jalvelio.ui.filters;

import com.jalvelio.ui.UiText;

import java.util.Map;
import java.util.Optional;

class EditResponse {
    enum Field {
        NAME,
        SPEC,
        GENERIC
    }

    private final FilterUiModel filter;

    private final Map<Field,UiText> errors;

    EditResponse(final FilterUiModel filter, final Map<Field,UiText> errors) {
        this.filter = filter;
        this.errors = errors;
    }

    public boolean isSuccess() {
        return filter != null;
    }

    public FilterUiModel getFilter() {
        return filter;
    }

    Optional<UiText> getNameError() {
        return Optional.ofNullable(errors.get(Field.NAME));
    }

    Optional<UiText> getSpecError() {
        return Optional.ofNullable(errors.get(Field.SPEC));
    }

    Optional<UiText> getGenericError() {
        return Optional.ofNullable(errors.get(Field.GENERIC));
    }

}
