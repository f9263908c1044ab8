/*
 * Classifies the machine the JVM runs on into one of four platform constants and answers platform
 * questions from that. getLocalOperatingSystemName builds a display name from os.name and
 * os.version. It refines an unknown Windows from the registry, appends the lsb_release description
 * on Linux and renames SunOS to Solaris. getLocalOperatingSystem maps that name to a constant, and
 * local() caches the first result for the rest of the process. isLinux, isMac, isNetware,
 * isVolumeBased and isCaseSensitive use that cache, while isWindows, the Windows version checks
 * and the instance property getters read system properties on each call.
 */
package com.jalvelio.util.os;

import com.jalvelio.agentframework.os.win32.BackupApi;
import com.jalvelio.agentframework.os.win32.RegValue;
import com.jalvelio.agentframework.os.win32.RegistryQuery;
import com.jalvelio.agentframework.util.Shortcuts;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Each constant overrides only the traits where it differs from the defaults below. WINDOWS and
 * NETWARE are volume based, LINUX and MAC are case sensitive, and every constant supplies its own
 * name.
 */
public enum OperatingSystem {
    WINDOWS {
        @Override
        protected boolean volumeBased() {
            return true;
        }

        @Override
        public String getName() {
            return "WINDOWS";
        }
    },
    LINUX {
        @Override
        protected boolean caseSensitive() {
            return true;
        }

        @Override
        public String getName() {
            return "LINUX";
        }
    },
    MAC {
        @Override
        protected boolean caseSensitive() {
            return true;
        }

        @Override
        public String getName() {
            return "MAC";
        }
    },
    NETWARE {
        @Override
        protected boolean volumeBased() {
            return true;
        }

        @Override
        public String getName() {
            return "NETWARE";
        }
    };

    /**
     * Illegal characters for file names -- does not allow wildcards.
     */
    public static final char[] ILLEGAL_WINDOWS_FILENAME_CHARS = {'/', '\\', ':', '*', '?',
            '"', '<', '>', '|'};

    /**
     * Illegal characters for file names -- allows wildcards: *, ?
     */
    public static final char[] ILLEGAL_WINDOWS_FILENAME_WILDCARD_CHARS = {'/', '\\', ':', '"', '<',
            '>', '|'};

    /**
     * Illegal characters for directory names -- does not allow wildcards.
     */
    public static final char[] ILLEGAL_WINDOWS_DIRNAME_CHARS = {'/', '\\', ':', '*', '?', '"', '<',
            '>', '|'};

    /**
     * Illegal characters for directory names -- allows wildcards: *, ?
     */
    public static final char[] ILLEGAL_WINDOWS_DIRNAME_WILDCARD_CHARS = {'/', '\\', ':', '"', '<',
            '>', '|'};

    /**
     * Same characters as the file and directory name arrays above but without ':'. The wildcard
     * variant below likewise drops '*' and '?'.
     */
    public static final char[] ILLEGAL_WINDOWS_PATH_ELEMENT_CHARS = {'/', '\\', '*', '?', '"', '<',
            '>', '|'};

    public static final char[] ILLEGAL_WINDOWS_PATH_ELEMENT_WILDCARD_CHARS = {'/', '\\', '"', '<',
            '>', '|'};

    /**
     * Both defaults are protected, so code outside the enum reads them through the static
     * isCaseSensitive and isVolumeBased on the cached local constant.
     */
    protected boolean caseSensitive() {
        return false;
    }

    protected boolean volumeBased() {
        return false;
    }

    public String getName() {
        return "Undefined";
    }

    /**
     * Uses the Linux application 'lsb_release -sd' to obtain the distro name which includes the version number
     */
    private static String getLinuxDistroName() {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // Output is read only after the process exits with status 0. An exception ends the
            // attempt and returns whatever was appended before it, so the result is never null and
            // is empty when the command fails or is missing.
            Process process = Runtime.getRuntime().exec("lsb_release -sd");
            process.waitFor();
            if (process.exitValue() == 0) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator and every double quote is removed, so a
                    // quoted output line "Distro 1.0" becomes Distro 1.0.
                    stringBuilder.append(line.replace("\"", ""));
                }
                reader.close();
            }
        } catch (Exception e) {}

        return stringBuilder.toString();
    }

    public static String getLocalOperatingSystemName() {
        String osName = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        // The lower-cased copy only drives the checks. The returned name keeps the JVM's casing
        // unless a branch replaces it.
        String osNameLowercase = osName.toLowerCase();

        // Windows version not recognised by the JVM: derive the name from the version and the registry
        if (osNameLowercase.startsWith("windows") && osNameLowercase.contains("unknown")) {
            try {
            	BackupApi.setPrivilege("SeBackupPrivilege", true);
				BackupApi.setPrivilege("SeRestorePrivilege", true);
				BackupApi.setPrivilege("SeSecurityPrivilege", true);
            	
                RegValue productType = RegistryQuery.at("HKLM\\SYSTEM\\CurrentControlSet\\Control\\ProductOptions").get("ProductType");

                // WinNT means a client edition, anything else a server edition
                boolean isNT = productType.getStringValue().toLowerCase().equals("winnt");

                // Version prefixes are tested newest first, and each picks a client or server name
                // by isNT. For example, os.version 6.1 with ProductType WinNT gives Windows 7, and
                // any other ProductType gives Windows Server 2008 R2.
                if (osVersion.startsWith("10.0")) {
                    if (isNT) {
                        osName = "Windows 10";
                    } else {
                        osName = "Windows Server 2016";
                    }
                } else if (osVersion.startsWith("6.3")) {
                    if (isNT) {
                        osName = "Windows 8.1";
                    } else {
                        osName = "Windows Server 2012 R2";
                    }
                } else if (osVersion.startsWith("6.2")) {
                    if (isNT) {
                        osName = "Windows 8";
                    } else {
                        osName = "Windows Server 2012";
                    }
                } else if (osVersion.startsWith("6.1")) {
                    if (isNT) {
                        osName = "Windows 7";
                    } else {
                        osName = "Windows Server 2008 R2";
                    }
                } else if (osVersion.startsWith("6.0")) {
                    if (isNT) {
                        osName = "Windows Vista";
                    } else {
                        osName = "Windows Server 2008";
                    }
                } else {
                    // An unmatched version keeps the JVM's own name, which still starts with
                    // windows.
                    Logger.getLogger(OperatingSystem.class).error("Could not detect unknown Windows version from the registry.");
                }
            } catch (Exception e) {
                // A failure while setting privileges or reading the registry also leaves osName as
                // the JVM reported it.
                Logger.getLogger(OperatingSystem.class).error("Could not detect unknown Windows version from the registry.", e);
            }
        } else if (osNameLowercase.contains("linux")) {
            osName += " " + getLinuxDistroName(); // distro name, may be empty
            // "Linux" + " " + "" trims back to "Linux", while a distro of Distro 1.0 gives "Linux
            // Distro 1.0".
            osName = osName.trim();
        } else if (osNameLowercase.startsWith("sunos")) {
            // The solaris prefix tested in getLocalOperatingSystem comes from this renaming, so a
            // SunOS host is classified as LINUX.
            osName = "Solaris";
        }

        return osName;
    }

    public static OperatingSystem getLocalOperatingSystem() {
        // Matching uses prefixes of the refined name, so a resolved Windows 10 still starts with
        // win and Mac OS X starts with mac.
        String osName = getLocalOperatingSystemName().toLowerCase();

        // Unix variants are treated as LINUX
        if (osName.startsWith("win")) {
            return WINDOWS;
        } else if (osName.startsWith("linux") || osName.startsWith("osf")
                || osName.startsWith("solaris") || osName.startsWith("aix") || osName.startsWith("hp-ux")) {
            return LINUX;
        } else if (osName.startsWith("mac")) {
            return MAC;
        } else if (osName.startsWith("netware")) {
            return NETWARE;
        } else {
            Logger.getLogger(OperatingSystem.class).error(
                            "Operating system could not be identified (" + getLocalOperatingSystemName() + ")");
            // Any other name, for example FreeBSD, is logged and treated as WINDOWS.
            return WINDOWS;
        }
    }

    public String getComputerTitle() {
        return Shortcuts.$S("B_5_My_computer");
    }

    public String getDocumentsTitle() {
        // The Vista-or-later test runs first, so a Mac is never checked for it. Older Windows and
        // platforms other than Mac get the last key.
        if (isWinVistaPlus()) {
            return Shortcuts.$S("B_5_Documents");
        } else if (isMac()) {
            return Shortcuts.$S("B_5_Home");
        } else {
            return Shortcuts.$S("B_5_My_documents");
        }
    }

    public String getDesktopTitle() {
        return Shortcuts.$S("B_5_Desktop");
    }

    /* ------------------------------------------------------------------
     * Cached local operating system
     * ------------------------------------------------------------------
     */
    private static OperatingSystem os = null;

    public static OperatingSystem local() {
        // Detection runs only on the first call. Later changes to the system properties do not
        // change the cached constant.
        if (os == null) {
            os = getLocalOperatingSystem();
        }
        return os;
    }

    public static boolean isVolumeBased() {
        return local().volumeBased();
    }

    public static boolean isCaseSensitive() {
        return local().caseSensitive();
    }


    //
    // Windows specific version methods
    //
    public static boolean isWindows() {
        String os = System.getProperty("os.name").toLowerCase();
        return (os.contains("win")); // unknown windows included
    }

    public static boolean isWinVistaPlus() {
        String osName = System.getProperty("os.name").toLowerCase();
        String osVersion = System.getProperty("os.version");

        // Any Windows whose os.version does not start with 5. counts, so 6.0 and 10.0 give true
        // and 5.1 gives false.
        return (osName.contains("win") && !osVersion.startsWith("5."));
    }

    public static boolean isWin8Plus() {
        String osName = System.getProperty("os.name").toLowerCase();
        String osVersion = System.getProperty("os.version");

        // Excludes 5.x, 6.0 and 6.1, so 6.2, 6.3 and 10.0 give true.
        return (osName.contains("win") && !osVersion.startsWith("5.") && !osVersion.startsWith("6.0") && !osVersion.startsWith("6.1"));
    }

    /**
     * Whether the os.version major number is 5 or lower.
     */
    public static boolean supportsNtBackup() {
        String osVersion = System.getProperty("os.version");

        try {
            // The major number is the text before the first dot: 5.1 gives 5 and true, and 6.1
            // gives 6 and false. A version with no dot makes substring throw, and a null property
            // throws too; both are caught and return false.
            Integer majorVersion = Integer.valueOf(osVersion.substring(0, osVersion.indexOf(".")));
            return majorVersion <= 5; // Windows XP and earlier (Vista updated it to 6.0, XP is 5.1)
        } catch (Exception nfe) {
            return false;
        }
    }

    //
    // Linux/Mac/Netware version methods
    //
    public static boolean isLinux() {
        return local() == LINUX;
    }

    public static boolean isMac() {
        return local() == MAC;
    }

    public static boolean isNetware() {
        return local() == NETWARE;
    }

    public static boolean isUnknown() {
        // Only a name the registry branch left unreplaced can still contain the JVM's (unknown)
        // marker.
        return getLocalOperatingSystemName().contains("(unknown)");
    }

    public static boolean isGenericUnix() {
        // Mixes a direct os.name test for Windows with cached-constant tests for the others. A
        // FreeBSD host, which local() falls back to WINDOWS, fails all four, because its os.name
        // has no win, so this returns true.
        return !(isWindows() || isMac() || isLinux() || isNetware());
    }

    //
    // OS properties
    //
    public String getOsArchitecture() {
        if (getOsName().contains("Windows")) {
            String arch = System.getenv("PROCESSOR_ARCHITECTURE");
            String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432"); // null when not running under WOW64

            // PROCESSOR_ARCHITEW6432 is set for a 32-bit process on 64-bit Windows. x86 in
            // PROCESSOR_ARCHITECTURE with AMD64 there still yields 64.
            boolean x64ness = arch.endsWith("64") || (wow64Arch != null && wow64Arch.endsWith("64"));
            return x64ness ? "64" : "32";
        }

        // Platforms other than Windows return the JVM's os.arch string as is, not the 64 or 32
        // form used above.
        return System.getProperty("os.arch");
    }

    public String getOsName() {
        return System.getProperty("os.name");
    }

    public String getOsVersion() {
        return System.getProperty("os.version");
    }
}
