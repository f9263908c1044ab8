package com.jalvelio.dto.features;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * The model of one feature as the features endpoint reports it: its status, the model when there is one, and the errors met loading it.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ModelContainer<T> {

    public enum Status {
        AVAILABLE, OFFLINE, ERROR
    }

    private final Optional<Status> status;
    private final Optional<T> model;
    private final List<String> errors;

    /** An empty container: the feature is absent. */
    public ModelContainer() {
        this(Optional.empty(), Optional.empty(), Collections.emptyList());
    }

    @JsonCreator
    public ModelContainer(@JsonProperty("status") Optional<Status> status,
                          @JsonProperty("model") Optional<T> model,
                          @JsonProperty("errors") List<String> errors) {
        this.status = status != null ? status : Optional.empty();
        this.model = model != null ? model : Optional.empty();
        this.errors = errors != null ? errors : Collections.emptyList();
    }

    public static <T> Builder<T> container(Status status) {
        return new Builder<>(status);
    }

    public Optional<Status> getStatus() {
        return status;
    }

    public Optional<T> getModel() {
        return model;
    }

    public List<String> getErrors() {
        return errors;
    }

    /** Passes the model, when there is one, to the consumer. */
    public void ifPresent(Consumer<? super T> consumer) {
        model.ifPresent(consumer);
    }

    public static class Builder<T> {
        private final Status status;
        private T model;
        private final List<String> errors = new ArrayList<>();

        private Builder(Status status) {
            this.status = Preconditions.checkNotNull(status, "status");
        }

        /** Sets the model; a builder got without a type argument takes the model's type. */
        @SuppressWarnings("unchecked")
        public <U extends T> Builder<U> withModel(U model) {
            Builder<U> builder = (Builder<U>) this;
            builder.model = model;
            return builder;
        }

        public Builder<T> withError(String error) {
            this.errors.add(error);
            return this;
        }

        public ModelContainer<T> build() {
            return new ModelContainer<>(Optional.of(status), Optional.ofNullable(model), ImmutableList.copyOf(errors));
        }
    }
}
