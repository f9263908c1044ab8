package com.jalvelio.agentframework.rez;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link SetupPaths}.
 */
class SetupPathsImpl implements SetupPaths {

  /** Logger instance. */
  private static final Logger LOGGER = LoggerFactory.getLogger(SetupPaths.class);

  /** Path to files that are shared across users of the application on a single device. */
  private final String sharedProgramDataDir;

  /** Path to files that each user of the application has their own copy of. */
  private final String perUserProgramDataDir;

  /**
   * Constructs an object from data in the setup properties file.
   */
  @SuppressWarnings("resource")
  public SetupPathsImpl() {
    // The setup.properties file should always be in the working directory.
    Path setupFilePath = Paths.get(System.getProperty("user.dir"), "setup.properties");
    // A directory or missing path fails here, before any read is attempted.
    if (!java.nio.file.Files.isRegularFile(setupFilePath)) {
      throw new InvalidApplicationSetupException(
          "Setup file not found: " + setupFilePath.toFile().getAbsolutePath());
    }

    Properties properties = new Properties();
    // Reading through a UTF-8 Reader keeps non-ASCII path characters, which
    // Properties.load(InputStream) would read as ISO-8859-1.
    try (BufferedReader reader =
        java.nio.file.Files.newBufferedReader(setupFilePath, StandardCharsets.UTF_8)) {
      properties.load(reader);
    } catch (IOException ex) {
      throw new InvalidApplicationSetupException(
          "Could not load setup file: " + setupFilePath.toFile().getAbsolutePath(), ex);
    }

    // Only an absent key fails. A key with an empty value is accepted as an empty path.
    String sharedProgramDataPath = properties.getProperty(SHARED_PROGRAM_DATA_DIR_KEY);
    if (sharedProgramDataPath == null) {
      throw new InvalidApplicationSetupException(
          "Setup file does not contain '" + SHARED_PROGRAM_DATA_DIR_KEY + "'");
    }

    String perUserProgramDataPath = properties.getProperty(PER_USER_PROGRAM_DATA_DIR_KEY);
    if (perUserProgramDataPath == null) {
      throw new InvalidApplicationSetupException(
          "Setup file does not contain '" + PER_USER_PROGRAM_DATA_DIR_KEY + "'");
    }

    // The shared path expands a leading %ProgramData% and the per-user path a leading
    // %LOCALAPPDATA%. Other variables stay literal.
    sharedProgramDataDir = replacePrefixEnvironmentVariable(sharedProgramDataPath, "ProgramData");
    LOGGER.debug("Shared program data directory: " + sharedProgramDataDir);

    perUserProgramDataDir = replacePrefixEnvironmentVariable(perUserProgramDataPath, "LOCALAPPDATA");
    LOGGER.debug("Per user program data directory: " + perUserProgramDataDir);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSharedProgramDataDir() {
    return sharedProgramDataDir;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPerUserProgramDataDir() {
    return perUserProgramDataDir;
  }

  /**
   * Replaces the specified environment variable from the prefix of the specified path if it exists.
   * 
   * @param path the path whose prefix should be checked
   * @param variableName the name of the environment variable to check for, not including the
   *        enclosing percent (%) signs
   * 
   * @return the path with the specified variable interpolated if it is at the start of the path
   */
  private String replacePrefixEnvironmentVariable(String path, String variableName) {
    // Only an exact-case token at the very start is replaced. For example "%ProgramData%\App" with
    // ProgramData=C:\ProgramData gives "C:\ProgramData\App".
    String variable = "%" + variableName + "%";
    if (path.startsWith(variable)) {
      String programData = System.getenv(variableName);
      return programData + path.substring(variable.length());
    }

    return path;
  }
}
