/*
 * Static helpers that load a properties file and fetch values that must be present and non-blank.
 */
package com.jalvelio.backup5.updater.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class PropertiesReader
{
    public static Properties readProperties(final Path propsFile) throws IOException
    {
        final Properties props = new Properties();

        // Files.newBufferedReader decodes as UTF-8. Try-with-resources closes the file even if
        // load throws.
        try (final BufferedReader br = Files.newBufferedReader(propsFile))
        {
            props.load(br);
        }

        return props;
    }


    /**
     * Same read as readProperties, but an IOException is rethrown unchecked with the path in the
     * message.
     */
    public static Properties readRequiredProperties(final Path propsFile)
    {
        try
        {
            return readProperties(propsFile);
        }
        catch (IOException ex)
        {
            throw new RuntimeException("Error reading " + propsFile, ex);
        }
    }


    public static String getRequiredProperty(
            final Properties props,
            final String key,
            final Path propsFile)
    {
        String value = props.getProperty(key);
        if (null == value)
        {
            throw new RuntimeException(key + " missing from " + propsFile);
        }
        // Values are trimmed before the empty check. For example, " x " returns "x", while "   "
        // throws.
        value = value.trim();
        if (value.isEmpty())
        {
            throw new RuntimeException(key + " in " + propsFile + " is empty");
        }
        return value;
    }
}
