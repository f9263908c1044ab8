/*
 * Holds text that is resolved only when toText is given a StringResource, so a value can be built
 * before the strings are consulted and resolved again later. The factories cover a fixed literal,
 * a resource key, a key formatted with one argument, a function applied to another text, and an
 * in-order concatenation.
 */
package com.jalvelio.ui;

import com.jalvelio.common.StringResource;

import java.text.MessageFormat;
import java.util.function.Function;

public interface UiText {
    String toText(StringResource strRes);

    static UiText literal(String text) {
        return strRes -> text;
    }

    static UiText resource(String key) {
        return strRes -> strRes.getString(key);
    }

    static UiText resource(String key, String argument) {
        return strRes -> MessageFormat.format(strRes.getString(key), argument);
    }

    static UiText resource(String key, int argument) {
        return strRes -> MessageFormat.format(strRes.getString(key), argument);
    }

    static UiText custom(UiText resource, Function<String, String> function) {
        return strRes -> function.apply(resource.toText(strRes));
    }

    /**
     * With no texts the result is an empty string.
     */
    static UiText concat(UiText... texts) {
        return strRes -> {
            StringBuilder builder = new StringBuilder();
            for (UiText text : texts) {
                builder.append(text.toText(strRes));
            }
            return builder.toString();
        };

    }
}
