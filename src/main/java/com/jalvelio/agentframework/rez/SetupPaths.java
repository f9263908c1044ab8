package com.jalvelio.agentframework.rez;

/**
 * Accessor for the setup properties that provide paths for retrieving settings and work files.
 */
interface SetupPaths {

  /** Key in the 'setup.properties' file that points to shared program data path. */
  String SHARED_PROGRAM_DATA_DIR_KEY = "shared.program.data.dir";

  /** Key in the 'setup.properties' file that points to the per-user program data path. */
  String PER_USER_PROGRAM_DATA_DIR_KEY = "per.user.program.data.dir";

  /**
   * Gets the path to files that are shared across users of the application on a single device.
   * 
   * @return the path to files that are shared across users of the application on a single device
   */
  String getSharedProgramDataDir();

  /**
   * Gets the path to files that each user of the application has their own copy of.
   * 
   * @return the path to files that each user of the application has their own copy of
   */
  String getPerUserProgramDataDir();

}
