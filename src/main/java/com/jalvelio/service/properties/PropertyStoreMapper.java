package com.jalvelio.service.properties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the contents of a properties file, as kept in a backup's metadata.
 */
public class PropertyStoreMapper {

    public Properties loadFromBytes(byte[] bytes) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = new ByteArrayInputStream(bytes)) {
            properties.load(input);
        }
        return properties;
    }
}
