package com.talrotro.shared.fsmeta;

/**
 * <p>Variables is a mapping of String constants to fsmeta Variables.</p>
 *
 * <p>Various properties in the fsmeta definitions can contain variables, for example the to field in
 * a fsmeta copy can contain the ${INSTALL_DIR} variable which refers to the installation directory
 * on the machine.</p>
 */
public enum Variables {
    /**
     * <p>The name of the group talrotro processes are configured to run as.</p>
     *
     * <p>This can refer to an actual group or it can be a reference inside the fsmeta.json that refers to
     * a pattern that has group specific posix permissions.</p>
     */
    GROUP,

    /**
     * <p>The directory where talrotro program files are installed.</p>
     *
     * <p>Program binaries, startup scripts etc. are installed inside this directory and other directories
     * may symlink into files inside this directory.</p>
     */
    INSTALL_DIR,
    /**
     * <p>The directory where talrotro configuration files are located.</p>
     */
    CONFIG_DIR,
}
