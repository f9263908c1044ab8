package com.zenremex.shared.templates;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named values a template is rendered with.
 */
public class TemplateArgs {
    private final Map<String, Object> args;

    private TemplateArgs(final Map<String, Object> args) {
        this.args = Collections.unmodifiableMap(new LinkedHashMap<>(args));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The values by name, in the order they were added, as the mustache scope.
     */
    public Map<String, Object> toMap() {
        return args;
    }

    @Override
    public String toString() {
        return "TemplateArgs" + args;
    }

    public static class Builder {
        private final Map<String, Object> args = new LinkedHashMap<>();

        private Builder() {
        }

        /**
         * A later value for the same name replaces the earlier one.
         */
        public Builder add(final String name, final Object value) {
            if (null == name) throw new NullPointerException("name");
            args.put(name, value);
            return this;
        }

        public TemplateArgs build() {
            return new TemplateArgs(args);
        }
    }
}
