/*
 * Saves and loads a WebServerAddress as JSON through Jackson and the file service, at the path the
 * location gives. The path is fetched anew on each call.
 */
package com.jalvelio.shared.web;

import com.jalvelio.common.file.FileService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

public class WebServerAddressPersistence {
    private final ObjectMapper objectMapper;
    private final FileService fileService;
    private final WebServerAddressLocation location;

    public WebServerAddressPersistence(final ObjectMapper objectMapper, final FileService fileService,
            final WebServerAddressLocation location) {
        this.objectMapper = objectMapper;
        this.fileService = fileService;
        this.location = location;
    }

    public void write(final WebServerAddress address) throws IOException {
        final Path path = this.location.getPath();
        try {
            final byte[] jsonBytes = this.objectMapper.writeValueAsBytes(address);
            // CREATE with TRUNCATE_EXISTING asks for a new file or a full overwrite, so a shorter
            // JSON leaves no stale trailing bytes.
            this.fileService.write(path, jsonBytes,
                    new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING});
        } catch (final Exception ex) {
            // Serialization and file errors alike are rethrown as one IOException that names the
            // path.
            throw new IOException("Error writing " + path, ex);
        }
    }

    public Optional<WebServerAddress> read() throws IOException {
        final Path path = this.location.getPath();
        try {
            final byte[] jsonBytes = this.fileService.readAllBytes(path);
            return Optional.of(this.objectMapper.readerFor(WebServerAddress.class).readValue(jsonBytes));
        } catch (FileNotFoundException | NoSuchFileException ex) {
            return Optional.empty();
        }
    }

}
