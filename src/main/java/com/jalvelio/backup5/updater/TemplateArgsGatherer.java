/*
 * Collects install paths, a POSIX group and run directory, service names and a GUI name, then
 * hands them with the tag set to TemplateArgsFactory to build one TemplateArgs. Paths come from
 * AppLocations. The other values are read from properties files on each call: setup.properties in
 * installDir on Mac and Linux, service.properties in configDir, and a desktop entry file on Linux.
 * Missing service or desktop data falls back to the brand names and is only logged. A problem
 * reading setup.properties on Mac or Linux is not caught here. Nothing is cached, so each call
 * re-reads the files.
 */
package com.jalvelio.backup5.updater;

import com.jalvelio.backup5.updater.util.BrandNameFinder.BrandName;
import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.Os;
import com.jalvelio.backup5.updater.util.PropertiesReader;
import com.talrotro.shared.fsmeta.model.Tag;
import com.zenremex.shared.templates.TemplateArgs;
import com.zenremex.shared.templates.TemplateArgsFactory;
import com.zenremex.shared.templates.TemplateArgsFactory.GuiArgs;
import com.zenremex.shared.templates.TemplateArgsFactory.InstallLocationArgs;
import com.zenremex.shared.templates.TemplateArgsFactory.PosixInstallationArgs;
import com.zenremex.shared.templates.TemplateArgsFactory.ServiceArgs;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

class TemplateArgsGatherer {
    private final AppLocations locations;
    private final Set<Tag> tags;
    private final Os osId;
    private final Logger logger;
    private final BrandName brandName;

    TemplateArgsGatherer(AppLocations locations, Set<Tag> tags, Os osId, Logger logger, BrandName brandName) {
        this.locations = locations;
        this.tags = tags;
        this.osId = osId;
        this.logger = logger;
        this.brandName = brandName;
    }

    /**
     * The gathering order matters: a failure in the POSIX step stops the call before the service
     * and GUI files are read.
     */
    TemplateArgs getTemplateArgs() {
        final TemplateArgsFactory<Tag> factory = new TemplateArgsFactory<>(Tag.class);
        InstallLocationArgs installationLocationArgs = getInstallationLocationArgs();
        Optional<PosixInstallationArgs> posixInstallationArgs = getPosixInstallationArgs();
        ServiceArgs serviceArgs = getServiceArgs(brandName);
        GuiArgs guiArgs = getGuiArgs(brandName);

        return factory.createTemplateArgs(
                installationLocationArgs,
                posixInstallationArgs,
                serviceArgs,
                guiArgs,
                tags);
    }

    private InstallLocationArgs getInstallationLocationArgs() {
        return new InstallLocationArgs() {
            @Override
            public String getInstallDir() {
                return locations.getInstallDir().toString();
            }

            @Override
            public String getConfigDir() {
                return locations.getConfigDir().toString();
            }

            @Override
            public String getDataDir() { return locations.getSharedProgramDataDir().toString(); }

            @Override
            public String getLogDir() {
                return locations.getLogDir().toString();
            }
        };
    }

    private Optional<PosixInstallationArgs> getPosixInstallationArgs() {
        final String group;
        final String runDir;

        // Windows yields no POSIX arguments; any Os value other than the three listed throws
        // AssertionError.
        switch (osId) {
            case MAC:
            case LINUX: {
                // Read from installDir directly, not from the com.talrotro.setup location or
                // configDir, so an overridden setup file is not used here.
                final Path propsFile = locations.getInstallDir().toPath().resolve("setup.properties");
                final Properties props = PropertiesReader.readRequiredProperties(propsFile);
                // Both group and run.dir are required here, with no fallback to the "backuppro"
                // default used by DefaultAppLocations.
                group = PropertiesReader.getRequiredProperty(props, "group", propsFile);
                runDir = PropertiesReader.getRequiredProperty(props, "run.dir", propsFile);
                return Optional.of(new PosixInstallationArgs() {
                    @Override
                    public String getGroupName() {
                        return group;
                    }

                    @Override
                    public String getRunDir() {
                        return runDir;
                    }
                });
            }
            case WINDOWS:
                return Optional.empty();
            default:
                throw new AssertionError("Unimplemented OS " + osId);
        }
    }

    private ServiceArgs getServiceArgs(BrandName brandName) {
        String serviceName = brandName.shortName;
        String serviceDisplayName = brandName.longName;
        // Starts from the brand short name and long name. If service.name reads but
        // service.displayname fails, the service name keeps the file value while the display name
        // stays the brand long name.
        try {
            final Path propsFile = locations.getConfigDir().toPath().resolve("service.properties");
            final Properties props = PropertiesReader.readProperties(propsFile);
            serviceName = PropertiesReader.getRequiredProperty(props, "service.name", propsFile);
            serviceDisplayName = PropertiesReader.getRequiredProperty(props, "service.displayname", propsFile);
        } catch (Exception ex) {
            logger.info("Unable to read service.properties, defaulting service name to brand long name", ex);
        }
        // Copied into final locals because the anonymous class cannot capture the reassigned
        // variables.
        final String finalServiceName = serviceName;
        final String finalServiceDisplayName = serviceDisplayName;
        return new ServiceArgs() {
            @Override
            public String getServiceName() {
                return finalServiceName;
            }

            @Override
            public String getServiceDisplayName() {
                return finalServiceDisplayName;
            }
        };
    }

    private GuiArgs getGuiArgs(BrandName brandName) {
        switch (osId) {
            case MAC:
            case WINDOWS:
                // GuiArgs is built as a lambda here, so its single abstract method supplies the
                // GUI name.
                return () -> brandName.longName;
            case LINUX:
                try {
                    // A fixed absolute path, independent of installDir and brand; any failure
                    // while reading it falls back to the brand long name.
                    final Path propsFile = Paths.get("/usr/share/applications/backuppro.desktop");
                    final Properties props = PropertiesReader.readProperties(propsFile);
                    String guiName = PropertiesReader.getRequiredProperty(props, "Name", propsFile);
                    return () -> guiName;
                } catch (Exception ex) {
                    logger.info("Unable to get gui name, defaulting to brand long name", ex);
                    return () -> brandName.longName;
                }
            default:
                throw new AssertionError("Unimplemented OS " + osId);
        }
    }
}
