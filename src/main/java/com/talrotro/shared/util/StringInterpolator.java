package com.talrotro.shared.util;

import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces variables written as <code>${NAME}</code>, where NAME is a constant of the enum, with
 * the values set for them.
 *
 * @param <E> the enum that names the variables
 */
public class StringInterpolator<E extends Enum<E>> {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([A-Za-z0-9_]+)}");

    private final Class<E> variables;
    private final Map<E, String> values;

    public StringInterpolator(Class<E> variables) {
        this.variables = variables;
        this.values = new EnumMap<>(variables);
    }

    public void set(E variable, String value) {
        values.put(variable, value);
    }

    /**
     * @throws IllegalArgumentException if the text names a variable that does not exist or has no
     *                                  value
     */
    public String interpolate(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = VARIABLE.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            E variable;
            try {
                variable = Enum.valueOf(variables, matcher.group(1));
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("Unknown variable '" + matcher.group(1) + "' in '" + text + "'", ex);
            }
            String value = values.get(variable);
            if (value == null) {
                throw new IllegalArgumentException("Variable '" + variable + "' has no value in '" + text + "'");
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
