/*
 * Reads a JSON delete list into a DeleteList model: parse reads the whole reader as one JSON
 * object, parseDeleteList walks its "location" array, and parseLocation turns each entry into a
 * Location through Location.Builder. parsePatterns collects the optional "pattern" strings for
 * each entry. Any IllegalArgumentException raised along the way, including the builder's own
 * checks on name, platform and base, reaches callers as a JsonParseException.
 */
package com.jalvelio.backup5.updater.deleter;

import com.jalvelio.backup5.updater.deleter.model.DeleteList;
import com.jalvelio.backup5.updater.deleter.model.Location;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.talrotro.shared.util.JsonParseException;
import com.talrotro.shared.util.JsonParseUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Parser for the delete-list file.
 */
public class DeleteListParser
{
    /**
     * Parses a delete list.
     *
     * @param r the reader input
     * @return the parsed list
     * @throws IOException on I/O error
     * @throws JsonParseException if the input is not a valid deletion list file
     */
    public static DeleteList parse(Reader r) throws IOException, JsonParseException
    {
        // The try covers both the JSON read and the model building, so a bad location name thrown
        // deep in Location.Builder is reported the same way as malformed input.
        try
        {
            JsonObject root = Json.parse(r).asObject();
            return parseDeleteList(root);
        }
        catch (IllegalArgumentException ex)
        {
            throw new JsonParseException(ex.getMessage(), ex);
        }
    }

    private static DeleteList parseDeleteList(JsonObject root)
    {
        // Only the "location" key is accepted at the top level, and the array itself is required.
        JsonParseUtil.checkValidKeys("DeleteList", root, "location");

        JsonArray locations = JsonParseUtil.getRequiredArray("DeleteList", root, "location");
        List<Location> parsedLocations = new ArrayList<>();

        for (JsonValue v : locations.values())
        {
            parsedLocations.add(parseLocation(JsonParseUtil.assertObject(v)));
        }

        return DeleteList.Builder.create().locations(parsedLocations).build();
    }

    private static Location parseLocation(JsonObject location)
    {
        JsonParseUtil.checkValidKeys("Location", location, "name", "base", "platform", "pattern");
        return Location.Builder.create()
                               .name(JsonParseUtil.getRequiredString("Location", location, "name"))
                               .base(JsonParseUtil.getOptionalString("Location", location, "base"))
                               .platform(JsonParseUtil.getOptionalString("Location", location, "platform"))
                               .patterns(parsePatterns(JsonParseUtil.getOptionalArray("Location", location, "pattern")))
                               .build();

    }

    private static List<String> parsePatterns(Optional<JsonArray> patterns)
    {
        // An absent "pattern" key yields null rather than an empty list, and
        // Location.Builder.patterns skips glob validation for null.
        if (!patterns.isPresent())
        {
            return null;
        }

        List<String> result = new ArrayList<>();

        for (int i = 0; i < patterns.get().size(); ++i)
        {
            result.add(JsonParseUtil.assertString(patterns.get().get(i)));
        }

        return result;
    }
}
