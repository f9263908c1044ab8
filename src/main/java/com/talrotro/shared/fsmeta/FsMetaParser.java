/*
 * Turns JSON text from a Reader into an FsMeta model by recursive descent. parse checks that the
 * root is an object, and parseFsMeta walks the required "location" array. Each element goes to a
 * per-type method (Location, Copy, Hardlink, Symlink, Pattern, PosixMeta), which first runs the
 * key check for that object and then reads its fields into that type's builder. The methods share
 * no state; each reads only the JsonObject or Optional it is given. The type name passed to every
 * JsonParseUtil call labels which kind of object a check or failure concerns.
 */
package com.talrotro.shared.fsmeta;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;
import com.talrotro.shared.fsmeta.model.Copy;
import com.talrotro.shared.fsmeta.model.FsMeta;
import com.talrotro.shared.fsmeta.model.Hardlink;
import com.talrotro.shared.fsmeta.model.Location;
import com.talrotro.shared.fsmeta.model.Pattern;
import com.talrotro.shared.fsmeta.model.PosixMeta;
import com.talrotro.shared.fsmeta.model.Symlink;
import com.talrotro.shared.util.JsonParseException;
import com.talrotro.shared.util.JsonParseUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Class for reading a FsMeta object in from json.
 */
class FsMetaParser {

    public static FsMeta parse(Reader r) throws IOException, JsonParseException {
        // A ParseException from malformed JSON, or an IllegalArgumentException raised while
        // checking the root or building the model, is rethrown as JsonParseException. Callers then
        // handle one checked type, with the original kept as the cause.
        try {
            // A root that parses but is not an object, such as a top-level array, goes through
            // assertObject before any model building starts.
            JsonObject root = JsonParseUtil.assertObject(Json.parse(r));
            return parseFsMeta(root);
        } catch (IllegalArgumentException | ParseException ex) {
            throw new JsonParseException(ex.getMessage(), ex);
        }
    }

    private static FsMeta parseFsMeta(JsonObject root) {
        // The key check comes before any field is read, in every parse method here. A field added
        // to a model type therefore needs its key added to that method's list as well as a read
        // below.
        JsonParseUtil.checkValidKeys("FsMeta", root, "location");

        JsonArray locations = JsonParseUtil.getRequiredArray("FsMeta", root, "location");

        List<Location> parsedLocations = new ArrayList<>();
        // Each element goes through assertObject, and parsedLocations keeps the order the
        // locations have in the file.
        for (JsonValue value : locations.values()) {
            parsedLocations.add(parseLocation(JsonParseUtil.assertObject(value)));
        }
        return FsMeta.Builder.create().locations(parsedLocations).build();
    }

    private static Location parseLocation(JsonObject location) {
        JsonParseUtil.checkValidKeys("Location", location, "name", "condition", "base", "copy", "symlink", "pattern");

        String name = JsonParseUtil.getRequiredString("Location", location, "name");

        // These two keys may be absent, and they reach the builder as Optional values. In
        // contrast, the absent arrays below reach it as null.
        Optional<String> condition = JsonParseUtil.getOptionalString("Location", location, "condition");
        Optional<String> base = JsonParseUtil.getOptionalString("Location", location, "base");

        return Location.Builder.create()
                .name(name)
                .base(base)
                .condition(condition)
                .copies(parseCopies(JsonParseUtil.getOptionalArray("Location", location, "copy")))
                .symlinks(parseSymlinks(JsonParseUtil.getOptionalArray("Location", location, "symlink")))
                .patterns(parsePatterns(JsonParseUtil.getOptionalArray("Location", location, "pattern")))
                .build();
    }

    /**
     * A missing "copy" key yields null, while "copy": [] yields an empty list, so the builder
     * receives two distinct cases. parseSymlinks and parsePatterns follow the same rule.
     */
    private static List<Copy> parseCopies(Optional<JsonArray> copies) {
        if (!copies.isPresent()) {
            return null;
        }
        List<Copy> result = new ArrayList<>();
        // The array is walked by index, and each element goes through assertObject before
        // parseCopy.
        for (int i = 0; i < copies.get().size(); i++) {
            result.add(parseCopy(JsonParseUtil.assertObject(copies.get().get(i))));
        }
        return result;
    }

    private static Copy parseCopy(JsonObject copy) {
        JsonParseUtil.checkValidKeys("Copy", copy, "origin", "from", "to", "replacementPolicy", "hardlink");

        return Copy.Builder.create()
                .origin(JsonParseUtil.getRequiredString("Copy", copy, "origin"))
                .from(JsonParseUtil.getRequiredString("Copy", copy, "from"))
                .to(JsonParseUtil.getOptionalString("Copy", copy, "to"))
                .replacementPolicy(JsonParseUtil.getOptionalString("Copy", copy, "replacementPolicy"))
                .hardlinks(parseHardlinks(copy))
                .build();
    }

    /**
     * Unlike parseCopies, this method fetches its own optional "hardlink" array from the copy
     * object instead of being handed an Optional.
     */
    private static List<Hardlink> parseHardlinks(JsonObject copy) {
        Optional<JsonArray> hardlinks = JsonParseUtil.getOptionalArray("Copy", copy, "hardlink");
        if (!hardlinks.isPresent()) {
            return null;
        }

        List<Hardlink> result = new ArrayList<>();
        for (int i = 0; i < hardlinks.get().size(); i++) {
            result.add(parseHardlink(JsonParseUtil.assertObject(hardlinks.get().get(i))));
        }
        return result;
    }

    private static Hardlink parseHardlink(JsonObject hardlink) {
        // A hardlink object accepts only the "to" key, and that key is required.
        JsonParseUtil.checkValidKeys("Hardlink", hardlink, "to");

        return Hardlink.Builder.create()
                .to(JsonParseUtil.getRequiredString("Hardlink", hardlink, "to"))
                .build();
    }

    private static List<Symlink> parseSymlinks(Optional<JsonArray> symlinks) {
        if (!symlinks.isPresent()) {
            return null;
        }
        List<Symlink> result = new ArrayList<>();
        for (int i = 0; i < symlinks.get().size(); i++) {
            result.add(parseSymlink(JsonParseUtil.assertObject(symlinks.get().get(i))));
        }
        return result;

    }

    private static Symlink parseSymlink(JsonObject symlink) {
        // Both ends of a symlink are required strings, unlike a copy, whose "to" is optional.
        JsonParseUtil.checkValidKeys("Symlink", symlink, "from", "to");

        return Symlink.Builder.create()
                .from(JsonParseUtil.getRequiredString("Symlink", symlink, "from"))
                .to(JsonParseUtil.getRequiredString("Symlink", symlink, "to"))
                .build();
    }

    private static List<Pattern> parsePatterns(Optional<JsonArray> patterns) {
        if (!patterns.isPresent()) {
            return null;
        }
        List<Pattern> result = new ArrayList<>();
        for (int i = 0; i < patterns.get().size(); i++) {
            result.add(parsePattern(JsonParseUtil.assertObject(patterns.get().get(i))));
        }
        return result;
    }

    /**
     * "glob" may be one string or an array of strings. An absent "excludeGlob" becomes an empty
     * list through orElse, never null, unlike the null returned for missing copy, symlink and
     * pattern arrays. For example, "glob": "*.sh" is read as a one-element list.
     */
    private static Pattern parsePattern(JsonObject pattern) {
        JsonParseUtil.checkValidKeys("Pattern", pattern, "type", "glob", "excludeGlob", "posix");

        return Pattern.Builder.create()
                .type(JsonParseUtil.getRequiredString("Pattern", pattern, "type"))
                .globs(JsonParseUtil.getRequiredStringOrStringArray("Pattern", pattern, "glob"))
                .excludeGlobs(JsonParseUtil.getOptionalStringOrStringArray("Pattern", pattern, "excludeGlob")
                        .orElse(Collections.emptyList()))
                .posixMeta(parsePosixMeta(JsonParseUtil.getOptionalObject("Pattern", pattern, "posix")))
                .build();
    }

    /**
     * An absent "posix" object gives Optional.empty() rather than null, so the Pattern builder
     * gets an Optional here, not a nullable value.
     */
    private static Optional<PosixMeta> parsePosixMeta(Optional<JsonObject> posix) {
        if (!posix.isPresent()) {
            return Optional.empty();
        }

        JsonParseUtil.checkValidKeys("PosixMeta", posix.get(), "owner", "group", "mode");

        // Owner, group and mode are all required once "posix" is present. Mode is kept as a string
        // exactly as written in the JSON and is not converted to a number here.
        return Optional.of(
                PosixMeta.Builder.create()
                        .owner(JsonParseUtil.getRequiredString("PosixMeta", posix.get(), "owner"))
                        .group(JsonParseUtil.getRequiredString("PosixMeta", posix.get(), "group"))
                        .mode(JsonParseUtil.getRequiredString("PosixMeta", posix.get(), "mode"))
                        .build()
        );
    }

}
