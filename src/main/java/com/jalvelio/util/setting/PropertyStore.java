package com.jalvelio.util.setting;

import com.jalvelio.agentframework.core.ClientEditionService;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.util.file.FileTemplate;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A properties file read and written whole. Each read loads the file again, so changes made by
 * other stores or processes are seen; a missing file reads as empty. Writes go through
 * {@link FileTemplate}, so a failed write leaves the old file in place.
 */
public class PropertyStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyStore.class);

    static final String DEFAULTS_FILE = "defaults.properties";
    static final String SERVICE_FILE = "service.properties";
    static final String SERVICE_PACK_FILE = "servicepack.properties";

    /** Serialises reads and writes of all stores, as several stores may name one file. */
    private static final Object LOCK = new Object();

    /** Turns the bytes kept on disk into the bytes of the properties text, and back. */
    public interface Encryption {
        byte[] encrypt(byte[] plain) throws IOException;

        byte[] decrypt(byte[] stored) throws IOException;
    }

    private final File file;
    private final String comment;
    private final Encryption encryption;

    /**
     * @param file the properties file
     * @param comment header line written above the properties, none when empty
     * @param encryption how the file's bytes are kept on disk
     */
    public PropertyStore(File file, String comment, Encryption encryption) {
        this.file = Preconditions.checkNotNull(file, "file");
        this.comment = comment == null || comment.isEmpty() ? null : comment;
        this.encryption = Preconditions.checkNotNull(encryption, "encryption");
    }

    public boolean isPresent() {
        return file.isFile();
    }

    /**
     * A fresh copy of the stored properties; empty when the file is missing or can't be read.
     */
    public Properties getProperties() {
        Properties properties = new Properties();
        synchronized (LOCK) {
            if (!file.isFile()) {
                return properties;
            }
            try {
                byte[] text = encryption.decrypt(java.nio.file.Files.readAllBytes(file.toPath()));
                try (InputStreamReader reader =
                        new InputStreamReader(new ByteArrayInputStream(text), StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
            } catch (IOException | IllegalArgumentException e) {
                LOGGER.error("Could not read properties from {}", file, e);
            }
        }
        return properties;
    }

    public Map<String, Object> getPropertiesAsMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<Object, Object> e : getProperties().entrySet()) {
            map.put(e.getKey().toString(), e.getValue());
        }
        return map;
    }

    /**
     * Replaces the file's contents with the given properties, written in key order.
     *
     * @return the bytes now in the file
     * @throws UncheckedIOException when the file can't be written
     */
    public byte[] setProperties(Properties properties) {
        Properties sorted = newSortedProperties();
        sorted.putAll(properties);
        synchronized (LOCK) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
                    sorted.store(writer, comment);
                }
                byte[] data = encryption.encrypt(out.toByteArray());
                File parent = file.getAbsoluteFile().getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Could not create " + parent);
                }
                new FileTemplate().writeData(file.getAbsoluteFile(), data);
                return data;
            } catch (IOException e) {
                throw new UncheckedIOException("Could not write properties to " + file, e);
            }
        }
    }

    /**
     * Properties that list, and so store, their keys in sorted order.
     */
    public static Properties newSortedProperties() {
        return new Properties() {
            private static final long serialVersionUID = 1L;

            @Override
            public synchronized Enumeration<Object> keys() {
                return Collections.enumeration(sorted().keySet());
            }

            @Override
            public Set<Map.Entry<Object, Object>> entrySet() {
                return Collections.unmodifiableSet(sorted().entrySet());
            }

            private Map<Object, Object> sorted() {
                Map<Object, Object> result = new TreeMap<>(Comparator.comparing(Object::toString));
                for (Map.Entry<Object, Object> e : super.entrySet()) {
                    result.put(e.getKey(), e.getValue());
                }
                return result;
            }
        };
    }

    private static PropertyStore plain(File file) {
        return new PropertyStore(file, "", new PropertyStoreNoEncryption());
    }

    private static PropertyStore inConfigDir(ConfigPath configPath, String name) {
        Preconditions.checkNotNull(configPath, "configPath");
        return plain(configPath.get().resolve(name).toFile());
    }

    // Stores in the service's config directory.

    public static PropertyStore getUserPropertyStore(ConfigPath configPath) {
        return inConfigDir(configPath, AppFile.USER_SETTINGS_FILE.getFilename());
    }

    public static PropertyStore getProfiledUserPropertyStore(ConfigPath configPath) {
        return inConfigDir(configPath, AppFile.USER_PROFILE_SETTINGS_FILE.getFilename());
    }

    public static PropertyStore getDefaultsPropertyStore(ConfigPath configPath) {
        return inConfigDir(configPath, DEFAULTS_FILE);
    }

    public static PropertyStore getConnectionPropertyStore(ConfigPath configPath) {
        return inConfigDir(configPath, AppFile.CONNECTION_FILE.getFilename());
    }

    public static PropertyStore getServicePropertyStore(ConfigPath configPath) {
        return inConfigDir(configPath, SERVICE_FILE);
    }

    // Stores placed by the legacy file layout (Files).

    public static PropertyStore getUserPropertyStore() {
        return plain(Files.getFile(AppFile.USER_SETTINGS_FILE));
    }

    public static PropertyStore getProfiledUserPropertyStore() {
        return plain(Files.getFile(AppFile.USER_PROFILE_SETTINGS_FILE));
    }

    public static PropertyStore getDefaultsPropertyStore() {
        return plain(new File(Files.getInstallDir(), DEFAULTS_FILE));
    }

    public static PropertyStore getConnectionPropertyStore() {
        return plain(Files.getFile(AppFile.CONNECTION_FILE));
    }

    public static PropertyStore getServicePackPropertyStore() {
        return plain(new File(Files.getInstallDir(), SERVICE_PACK_FILE));
    }

    public static PropertyStore getLockDownPropertyStore() {
        return plain(Files.getFile(AppFile.LOCKDOWN_FILE));
    }

    /**
     * The lock-down settings for the given edition; every edition keeps them in the one
     * lock-down file.
     */
    public static PropertyStore getLockDownPropertyStore(ClientEditionService editionService) {
        Preconditions.checkNotNull(editionService, "editionService");
        return getLockDownPropertyStore();
    }
}
