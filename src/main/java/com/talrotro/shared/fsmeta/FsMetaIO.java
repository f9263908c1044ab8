package com.talrotro.shared.fsmeta;

import com.talrotro.shared.fsmeta.model.FsMeta;
import com.talrotro.shared.util.CommentRemovingReader;
import com.talrotro.shared.util.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

/**
 * Class for reading a FsMeta object in from json.
 */
public class FsMetaIO {
    public static final String FSMETA_RESOURCE = "/com/talrotro/shared/fsmeta/fsmeta.json";

    /**
     * Load the filesystem information stored in /com/talrotro/shared/fsmeta/fsmeta.json.
     *
     * @return parsed filesystem information
     */
    public static FsMeta load() throws IOException, JsonParseException {
        // The leading slash makes the resource path absolute on the classpath rather than relative
        // to this class's package.
        try(Reader r = getReader(FSMETA_RESOURCE)) {
            return FsMetaParser.parse(r);
        }
    }

    /**
     * Load the filesystem information stored in the resource path specified.
     *
     * @param fsmetaResource the resource path
     * @return parsed filesystem information
     * @throws IOException if there is something unreadable at the specified location or an I/O error occurs
     * @throws JsonParseException if the resource file is not valid json or doesn't contain valid fsmeta information.
     */
    public static FsMeta load(String fsmetaResource) throws IOException, JsonParseException {
        try(Reader r = getReader(fsmetaResource)) {
            return FsMetaParser.parse(r);
        }
    }

    /**
     * Resource names without a leading slash resolve against this class's package. A missing
     * resource is reported as NoSuchFileException, so callers see the same exception as for a
     * missing file.
     */
    private static Reader getReader(String fsMetaResource) throws NoSuchFileException {
        InputStream inputStream = FsMetaIO.class.getResourceAsStream(fsMetaResource);
        if (null == inputStream) {
            throw new NoSuchFileException(fsMetaResource);
        }
        // Comments are stripped before the text reaches the JSON parser, so the bundled resource
        // may contain them. Files loaded by path are not filtered this way.
        return new CommentRemovingReader(new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)));
    }

    /**
     * Load filesystem information stored at a path on the filesystem.
     *
     * @param f path to read filesystem information from
     * @return parsed filesystem information
     */
    public static FsMeta load(Path f) throws IOException, JsonParseException {
        // Files on disk are decoded as UTF-8 and passed to the parser unfiltered.
        try(Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
            return FsMetaParser.parse(r);
        }
    }
}
