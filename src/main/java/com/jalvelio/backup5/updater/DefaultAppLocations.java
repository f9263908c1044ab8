/*
 * Resolves the application's directories once, at construction, from an optional setup.properties
 * file and then from an a5backup.properties file in the resulting config directory, and exposes
 * them through plain getters. The constructor first settles configDir, the shared data dir, the
 * default log dir, brandDir and group, either from setup.properties or from install-dir defaults.
 * Only then does it read a5backup.properties, because that file's location depends on configDir.
 * The data directory falls back silently on any read problem. The log directory falls back only
 * when the file is missing, and otherwise fails startup. All fields are final, so an instance
 * never changes after construction.
 */
package com.jalvelio.backup5.updater;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;

public class DefaultAppLocations implements AppLocations {

    /**
     * Names a system property holding an alternate setup.properties path; an empty value counts as
     * unset.
     */
    private static final String SETUP_LOCATION_KEY = "com.talrotro.setup";
    private static final String CONFIG_DIR_KEY = "config.dir";
    private static final String DEFAULT_LOG_DIR_KEY = "default.log.dir";
    private static final String SHARED_DATA_DIR_KEY = "shared.program.data.dir";
    private static final String DATA_DIR_KEY = "db.dir";
    private static final String BRAND_DIR_KEY = "brand.dir";
    private static final String GROUP_KEY = "group";
    private static final String LOG_DIR_KEY = "log.dir";

    private static final String SETUP_PROPERTIES_FILE = "setup.properties";
    private static final String A5BACKUP_PROPERTIES_FILE = "a5backup.properties";

    /**
     * Relative log folder name, placed under the shared data dir, or under installDir when no
     * setup file exists.
     */
    private static final String FALLBACK_LOG_DIR = "logs";

    private final File installDir;
    private final File sharedProgramDataDir;
    private final File configDir;
    private final File defaultLogDir;
    private final File logDir;
    private final File dataDir;
    private final File libraryDir;
    private final File brandDir;
    private final String group;

    public DefaultAppLocations() {
        this(new File(System.getProperty("user.dir")));
    }

    /**
     * Reads setup.properties from installDir, or the file named by the com.talrotro.setup system
     * property. Without that file, every location sits under installDir and the group is
     * "backuppro". Throws StartupFailedException when config.dir or the log directory is unusable,
     * shared.program.data.dir is missing, or a file can't be read.
     */
    public DefaultAppLocations(File installDir) throws StartupFailedException {
        this.installDir = installDir;
        // libraryDir is always installDir/lib, whatever the properties files say.
        this.libraryDir = new File(installDir, "lib");

        Path setupLocationPath = installDir.toPath().resolve(SETUP_PROPERTIES_FILE);
        String setupLocation = System.getProperty(SETUP_LOCATION_KEY);
        if (setupLocation != null && !setupLocation.isEmpty()) {
            // An explicit path fully replaces installDir/setup.properties. If that path does not
            // exist, the defaults in the else branch apply, even when installDir/setup.properties
            // exists.
            setupLocationPath = Paths.get(setupLocation);
        }

        if (Files.exists(setupLocationPath)) {
            try (Reader reader = Files.newBufferedReader(setupLocationPath)) {
                final Properties props = new Properties();
                props.load(reader);

                if (props.containsKey(CONFIG_DIR_KEY)) {
                    this.configDir = new File(props.getProperty(CONFIG_DIR_KEY));
                } else {
                    // No config dir set, so assume it is in the installation directory
                    this.configDir = installDir;
                }

                // Checked before anything else depends on configDir, since a5backup.properties is
                // looked up there further down.
                if (!this.configDir.isDirectory()) {
                    throw new StartupFailedException("ui.invalid.config.dir",
                                                     "Configuration directory '" + this.configDir + "' does not exist");
                }

                // Unlike the other keys, this one has no default once a setup file exists.
                if (!props.containsKey(SHARED_DATA_DIR_KEY)) {
                    throw new StartupFailedException("ui.invalid.data.dir",
                                                     "Shared data directory not set in setup.properties");
                }
                String dataDir = props.getProperty(SHARED_DATA_DIR_KEY);

                String programData = System.getenv("ProgramData");
                if (null != programData) {
                    // Only the literal token %ProgramData% is expanded, and only when that
                    // environment variable is set. For example, "%ProgramData%\Backup" with
                    // ProgramData=C:\ProgramData becomes "C:\ProgramData\Backup"; otherwise the
                    // text is kept as written.
                    dataDir = dataDir.replace("%ProgramData%", programData);
                }

                this.sharedProgramDataDir = new File(dataDir);

                // This is only the fallback; log.dir in a5backup.properties takes precedence in
                // loadLogDir.
                if (props.containsKey(DEFAULT_LOG_DIR_KEY)) {
                    this.defaultLogDir = new File(props.getProperty(DEFAULT_LOG_DIR_KEY));
                } else {
                    this.defaultLogDir = new File(sharedProgramDataDir, FALLBACK_LOG_DIR);
                }

                if (props.containsKey(BRAND_DIR_KEY)) {
                    this.brandDir = new File(props.getProperty(BRAND_DIR_KEY));
                } else {
                    this.brandDir = new File(this.installDir, "brand");
                }

                // Null when the key is absent, which getGroup reports as an empty Optional.
                this.group = props.getProperty(GROUP_KEY);
            } catch (StartupFailedException ex) {
                // Rethrown unchanged so the validation errors above keep their own keys instead of
                // being wrapped as a load failure.
                throw ex;
            } catch (Exception ex) {
                throw new StartupFailedException("ui.cant.load.setup.properties",
                                                 "Cannot load " + SETUP_PROPERTIES_FILE, ex);
            }
        } else {
            // Without a setup file, config and shared data both live in installDir and the group
            // is fixed.
            this.sharedProgramDataDir = installDir;
            this.configDir = installDir;
            this.defaultLogDir = new File(installDir, FALLBACK_LOG_DIR);
            this.brandDir = new File(this.installDir, "brand");
            this.group = "backuppro";
        }

        // A non-empty db.dir in configDir/a5backup.properties overrides the shared data dir.
        this.dataDir = loadDir(this.configDir, this.sharedProgramDataDir, DATA_DIR_KEY);

        this.logDir = loadLogDir(this.configDir, this.defaultLogDir);
        if (!logDir.exists()) {
            // The result of mkdirs is not checked; the isDirectory test below catches both a
            // failed creation and a path that is a regular file.
            logDir.mkdirs();
        }
        if (!logDir.isDirectory()) {
            throw new StartupFailedException("ui.invalid.log.dir", "Log directory '" + this.logDir + "' does not exist");
        }
    }

    /**
     * Returns the non-empty value of propertyName from configDir/a5backup.properties. It returns
     * defaultDir when the file is missing or unreadable, or when the key is absent or empty.
     */
    private static File loadDir(File configDir, File defaultDir, String propertyName) {
        try (Reader reader = Files.newBufferedReader(configDir.toPath().resolve(A5BACKUP_PROPERTIES_FILE))) {
            final Properties props = new Properties();
            props.load(reader);

            if (props.containsKey(propertyName)) {
                final String value = props.getProperty(propertyName);
                if (value != null && !value.isEmpty()) {
                    return new File(value);
                }
            }
        } catch (Exception ex) {
            // whatever happened, use the default
        }
        return defaultDir;
    }

    /**
     * Unlike loadDir, any present log.dir value is used, even an empty one. Read errors other than
     * a missing file fail startup with their own key.
     */
    private static File loadLogDir(File configDir, File defaultLogDir) {
        try (Reader reader = Files.newBufferedReader(configDir.toPath().resolve(A5BACKUP_PROPERTIES_FILE))) {
            final Properties props = new Properties();
            props.load(reader);

            if (props.containsKey(LOG_DIR_KEY)) {
                return new File(props.getProperty(LOG_DIR_KEY));
            } else {
                return defaultLogDir;
            }
        } catch (NoSuchFileException ex) {
            return defaultLogDir;
        } catch (StartupFailedException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new StartupFailedException("ui.cant.load.a5backup.properties",
                                             "Cannot load " + A5BACKUP_PROPERTIES_FILE, ex);
        }
    }

    @Override
    public File getInstallDir() {
        return installDir;
    }

    @Override
    public File getLibraryDir() {
        return libraryDir;
    }

    @Override
    public File getSharedProgramDataDir() {
        return sharedProgramDataDir;
    }

    @Override
    public File getDataDir() {
        return dataDir;
    }

    @Override
    public File getConfigDir() {
        return configDir;
    }

    @Override
    public File getLogDir() {
        return logDir;
    }

    @Override
    public File getBrandDir() {
        return brandDir;
    }

    /**
     * Empty when setup.properties lacks the group key; "backuppro" when no setup file was found.
     */
    @Override
    public Optional<String> getGroup() {
        return Optional.ofNullable(group);
    }

}
