/*
 * Checks JSON values for parsers built on minimal-json. Getters tell apart a missing field, an
 * explicit JSON null and a value of the wrong type. Optional getters return empty for the first
 * two and throw for the third. Required getters wrap the optional ones and turn empty into a
 * "requires" error. Messages start with the caller's element name, so an error points to where it
 * was found.
 */
package com.talrotro.shared.util;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Checks for parsers built on minimal-json. Every failure is an {@link IllegalArgumentException}
 * whose message names the element and field, which the parsers turn into a
 * {@link JsonParseException}.
 */
public final class JsonParseUtil {

    private JsonParseUtil() {
    }

    /**
     * Fails on any member of {@code object} not among {@code validKeys}, so a misspelt field is not
     * silently ignored.
     */
    public static void checkValidKeys(String element, JsonObject object, String... validKeys) {
        // The check is an exact, case-sensitive match; with no valid keys, any object that has
        // members fails.
        List<String> valid = Arrays.asList(validKeys);
        // Stops at the first unknown name in the object's member order; an empty object always
        // passes.
        for (String name : object.names()) {
            if (!valid.contains(name)) {
                throw new IllegalArgumentException(element + " has unknown field '" + name + "'");
            }
        }
    }

    public static JsonObject assertObject(JsonValue value) {
        // A missing value and a JSON null fail alike; the first prints as "null" in the message
        // through string concatenation.
        if (value == null || !value.isObject()) {
            throw new IllegalArgumentException("Expected a JSON object but got " + value);
        }
        return value.asObject();
    }

    public static String assertString(JsonValue value) {
        if (value == null || !value.isString()) {
            throw new IllegalArgumentException("Expected a JSON string but got " + value);
        }
        return value.asString();
    }

    public static String getRequiredString(String element, JsonObject object, String field) {
        // Because the optional getter treats null like absence, an object such as {"name": null}
        // with element "Entry" fails with "Entry requires 'name'", not with a wrong-type message.
        return getOptionalString(element, object, field).orElseThrow(() -> missing(element, field));
    }

    public static Optional<String> getOptionalString(String element, JsonObject object, String field) {
        JsonValue value = object.get(field);
        // Absent and explicit null are both empty, so callers cannot tell them apart.
        if (value == null || value.isNull()) {
            return Optional.empty();
        }
        // A number such as 5 is not turned into text; it fails with "must be a string".
        if (!value.isString()) {
            throw wrongType(element, field, "a string");
        }
        return Optional.of(value.asString());
    }

    public static JsonArray getRequiredArray(String element, JsonObject object, String field) {
        // The same rules as getRequiredString, applied to arrays; an empty array [] is present and
        // is accepted.
        return getOptionalArray(element, object, field).orElseThrow(() -> missing(element, field));
    }

    public static Optional<JsonArray> getOptionalArray(String element, JsonObject object, String field) {
        JsonValue value = object.get(field);
        if (value == null || value.isNull()) {
            return Optional.empty();
        }
        if (!value.isArray()) {
            throw wrongType(element, field, "an array");
        }
        return Optional.of(value.asArray());
    }

    public static Optional<JsonObject> getOptionalObject(String element, JsonObject object, String field) {
        JsonValue value = object.get(field);
        if (value == null || value.isNull()) {
            return Optional.empty();
        }
        if (!value.isObject()) {
            throw wrongType(element, field, "an object");
        }
        return Optional.of(value.asObject());
    }

    public static List<String> getRequiredStringOrStringArray(String element, JsonObject object, String field) {
        // An empty array passes as an empty list, so "required" here means only that the field is
        // present and not null.
        return getOptionalStringOrStringArray(element, object, field).orElseThrow(() -> missing(element, field));
    }

    /**
     * A single string gives a list of one; an array must hold only strings.
     */
    public static Optional<List<String>> getOptionalStringOrStringArray(String element, JsonObject object, String field) {
        // As with the other getters, absence and JSON null both give empty before any type is
        // checked.
        JsonValue value = object.get(field);
        if (value == null || value.isNull()) {
            return Optional.empty();
        }
        List<String> result = new ArrayList<>();
        // For example, "a" gives ["a"] and ["a","b"] gives ["a","b"].
        if (value.isString()) {
            result.add(value.asString());
        } else if (value.isArray()) {
            for (JsonValue item : value.asArray()) {
                // The first non-string item fails the whole field, so ["a", 1] throws and no
                // partial list is returned.
                if (!item.isString()) {
                    throw wrongType(element, field, "a string or an array of strings");
                }
                result.add(item.asString());
            }
        } else {
            // Objects, numbers and booleans end up here.
            throw wrongType(element, field, "a string or an array of strings");
        }
        return Optional.of(result);
    }

    /**
     * An unmodifiable copy, so a built model cannot change through its builder; null stays null.
     */
    public static <T> List<T> protectList(List<T> list) {
        // Copying first means later changes to the caller's list do not show through the returned
        // view.
        return list == null ? null : Collections.unmodifiableList(new ArrayList<>(list));
    }

    /**
     * Builds the exception without throwing it, so it can serve as an orElseThrow supplier, for
     * example "Entry requires 'name'".
     */
    private static IllegalArgumentException missing(String element, String field) {
        return new IllegalArgumentException(element + " requires '" + field + "'");
    }

    /**
     * Example: element "Entry", field "name" and "a string" give "Entry field 'name' must be a
     * string".
     */
    private static IllegalArgumentException wrongType(String element, String field, String expected) {
        return new IllegalArgumentException(element + " field '" + field + "' must be " + expected);
    }
}
