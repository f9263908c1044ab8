/*
 * Reads the short and long brand names from a brand.properties file and caches them after the
 * first successful read. The newBrandProperties path is used when it exists; otherwise the
 * installed brand/brand.properties under the install directory is used. Both keys must be present
 * and non-blank. A read or key failure is thrown as a RuntimeException and leaves the cache empty,
 * so a later call tries again.
 */
package com.jalvelio.backup5.updater.util;

import com.jalvelio.backup5.updater.AppLocations;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class BrandNameFinder
{
    private final AppLocations locations;
    private final Path newBrandProperties;
    private final Logger logger;

    private BrandName brandName;

    public BrandNameFinder(
              final AppLocations locations,
              final Path newBrandProperties,
              final Logger logger)
    {
        this.locations = locations;
        this.newBrandProperties = newBrandProperties;
        this.logger = logger;
    }

    public BrandName getBrandName()
    {
        // Once the names are set, later calls return them without rereading, even if either file
        // changes.
        if (brandName == null)
        {
            final Path brandPropsFile;
            if (Files.exists(newBrandProperties))
            {
                brandPropsFile = newBrandProperties;
                logger.info("Looking for brand name in updated brand.properties ({0})",
                            newBrandProperties);
            }
            else
            {
                brandPropsFile = locations.getInstallDir().toPath()
                          .resolve("brand")
                          .resolve("brand.properties");
                logger.info("Looking for brand name in installed brand.properties ({0})",
                            brandPropsFile);
            }
            try
            {
                final Properties props = PropertiesReader.readProperties(brandPropsFile);
                // getRequiredProperty trims each value and throws for a missing or blank key, so
                // both names end up trimmed and non-empty.
                brandName = new BrandName(
                          PropertiesReader.getRequiredProperty(
                                    props, "brandName", brandPropsFile),
                          PropertiesReader.getRequiredProperty(
                                    props, "brandLongName", brandPropsFile)
                );
            }
            catch (IOException ex)
            {
                throw new RuntimeException("Could not read brand name from " + brandPropsFile, ex);
            }
        }

        return brandName;
    }

    public static class BrandName
    {
        public final String shortName;
        public final String longName;

        BrandName(final String shortName, final String longName)
        {
            this.shortName = shortName;
            this.longName = longName;
        }
    }
}
