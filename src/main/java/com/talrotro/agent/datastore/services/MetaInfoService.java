/*
 * Reads and writes two JSON files with Gson in UTF-8 inside an index directory: "meta.json", which
 * holds the index metadata, and "IndexFormat.json", which maps field names to their type and
 * analyzer. Reads return empty when the file is missing. Read or write I/O errors become
 * ServerExceptions. Format updates read the existing file, merge in the new fields and rewrite the
 * whole file.
 */
package com.talrotro.agent.datastore.services;

import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.talrotro.agent.datastore.index.models.IndexField;
import com.talrotro.agent.datastore.index.models.IndexFieldInfo;
import com.talrotro.agent.datastore.index.models.IndexFields;
import com.talrotro.agent.datastore.index.models.IndexFormat;
import com.talrotro.agent.datastore.index.models.IndexMetaInfo;
import com.talrotro.agent.datastore.web.ServerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class MetaInfoService {
    private static final String META_FILE = "meta.json";
    private static final String FORMAT_FILE = "IndexFormat.json";

    private final Gson objectMapper;

    public MetaInfoService(Gson objectMapper) {
        this.objectMapper = objectMapper;
    }

    public Optional<IndexMetaInfo> getMetaInfo(Path path) {
        return getInfo(IndexMetaInfo.class, path.resolve(META_FILE));
    }

    public void writeMetaInfo(Path path,
                              IndexMetaInfo metaInfo) {
        writeInfo(path.resolve(META_FILE), metaInfo);
    }

    public void updateIndexFormat(IndexFields fields,
                                  Path indexPath) {
        Path formatPath = indexPath.resolve(FORMAT_FILE);
        // A missing format file starts from an empty field map, so the first update creates the
        // file.
        IndexFormat indexFormat = getInfo(IndexFormat.class, formatPath).orElseGet(() -> new IndexFormat(new HashMap<>()));
        Map<String, IndexFieldInfo> indexFields = indexFormat.getFields();

        // Incoming fields replace stored ones with the same name, and other stored fields are
        // kept. A name repeated within one update makes Collectors.toMap throw
        // IllegalStateException before anything is written.
        Map<String, IndexFieldInfo> newFields = fields.getEntries().stream().collect(Collectors.toMap(IndexField::getName, e -> new IndexFieldInfo(e.getType(), e.getAnalyzer().orElse(null))));
        indexFields.putAll(newFields);

        writeInfo(formatPath, new IndexFormat(indexFields));
    }

    public Optional<IndexFormat> getIndexFormat(Path indexPath) {
        return getInfo(IndexFormat.class, indexPath.resolve(FORMAT_FILE));
    }

    /**
     * Returns empty only when the file does not exist. An unreadable file throws a ServerException
     * instead.
     */
    private <T> Optional<T> getInfo(Class<T> type,
                                    Path path) {
        File metaFile = path.toFile();
        if (!metaFile.exists()) {
            return Optional.empty();
        }

        try (Reader reader = new InputStreamReader(new FileInputStream(metaFile), Charsets.UTF_8)) {
            return Optional.of(objectMapper.fromJson(reader, type));
        } catch (IOException ex) {
            throw new ServerException("Could not read meta info", ex);
        }
    }

    private <T> void writeInfo(Path path,
                               T info) {
        // FileOutputStream truncates an existing file, so each write fully replaces the previous
        // content.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path.toFile()), Charsets.UTF_8)) {
            objectMapper.toJson(info, writer);
        } catch (IOException ex) {
            throw new ServerException("Could not create meta info", ex);
        }
    }
}
