/*
 * Saves a WebServerAddress as JSON at the path its location supplies and loads it back, both
 * through the shared Gson from JSonProvider. Each call asks the location for its path anew, so a
 * write and a later read meet only while that path stays the same. A missing file reads as an
 * empty Optional rather than an error.
 */
package com.talrotro.agent.datastore.web;

import com.jalvelio.shared.web.WebServerAddress;
import com.jalvelio.shared.web.WebServerAddressLocation;
import com.talrotro.agent.datastore.config.JSonProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

public class WebServerAddressPersistence {

    private final WebServerAddressLocation location;

    public WebServerAddressPersistence(WebServerAddressLocation location) {
        this.location = location;
    }

    public void write(WebServerAddress webServerAddress) throws IOException {
        Path path = location.getPath();
        try {
            String json = JSonProvider.getInstance().getGson().toJson(webServerAddress);
            // TRUNCATE_EXISTING stops a shorter JSON from leaving stale bytes behind. Any failure,
            // including serialisation, is rethrown as IOException naming the path.
            Files.write(path, json.getBytes(Charset.defaultCharset()), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception ex) {
            throw new IOException("Error writing " + path, ex);
        }
    }

    /**
     * Other I/O errors and Gson parse exceptions propagate unwrapped; an empty Optional also
     * results when Gson yields null, as it does for an empty file.
     */
    public Optional<WebServerAddress> read() throws IOException {
        Path path = location.getPath();
        try {
            byte[] data = Files.readAllBytes(path);
            // Decodes with the platform default charset, matching write on the same machine.
            WebServerAddress webServerAddress = JSonProvider.getInstance().getGson().fromJson(new String(data), WebServerAddress.class);
            return Optional.ofNullable(webServerAddress);
        } catch (FileNotFoundException | NoSuchFileException noSuchFileException) {
            // Files.readAllBytes reports an absent file as NoSuchFileException.
            return Optional.empty();
        }
    }
}
