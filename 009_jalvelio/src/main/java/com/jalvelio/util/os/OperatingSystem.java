/*
 * Works out which operating system the JVM runs on, starting from the "os.name" and "os.version"
 * properties. When the JVM reports an unknown Windows version the name is read from the registry,
 * and on Linux the lsb_release description is added to it. getLocalOperatingSystem maps that name
 * to one of four constants, and local() caches the result, so isLinux, isMac, isNetware,
 * isVolumeBased and isCaseSensitive all share it. isWindows, isWinVistaPlus and isWin8Plus read
 * the properties again on every call instead of using the cache.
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
 * Description:
 * An enumeration and set of functions dealing with the Operating System
 * the application is running on. The following OS's are distinguished:
 * Windows, Linux, Mac and Netware
 *
 */

public enum OperatingSystem {
    /**
     * Each constant overrides at most one of the two protected flags, both false by default:
     * WINDOWS and NETWARE are volume-based, while LINUX and MAC are case-sensitive.
     */
    WINDOWS {
        @Override
        protected boolean volumeBased() {
            return true;
        }
    },
    LINUX {
        @Override
        protected boolean caseSensitive() {
            return true;
        }
    },
    MAC {
        @Override
        protected boolean caseSensitive() {
            return true;
        }
    },
    NETWARE {
        @Override
        protected boolean volumeBased() {
            return true;
        }
    },;

    /**
     * The wildcard variants leave out '*' and '?', and the path-element variants leave out ':'.
     * The rest of each pair's set is the same.
     */
    public static final char[] ILLEGAL_WINDOWS_FILENAME_CHARS = {
            '/', '\\', ':', '*', '?', '"', '<', '>', '|'
    };
    public static final char[] ILLEGAL_WINDOWS_FILENAME_WILDCARD_CHARS = {
            '/', '\\', ':', '"', '<', '>', '|'
    };
    public static final char[] ILLEGAL_WINDOWS_DIRNAME_CHARS = {
            '/', '\\', ':', '*', '?', '"', '<', '>', '|'
    };
    public static final char[] ILLEGAL_WINDOWS_DIRNAME_WILDCARD_CHARS = {
            '/', '\\', ':', '"', '<', '>', '|'
    };
    public static final char[] ILLEGAL_WINDOWS_PATH_ELEMENT_CHARS = {
            '/', '\\', '*', '?', '"', '<', '>', '|'
    };
    public static final char[] ILLEGAL_WINDOWS_PATH_ELEMENT_WILDCARD_CHARS = {
            '/', '\\', '"', '<', '>', '|'
    };


    protected boolean caseSensitive() {
        return false;
    }

    protected boolean volumeBased() {
        return false;
    }

    /**
     * Stays null until the first call to local() fills it; it is never reset after that.
     */
    static private OperatingSystem os = null;

    /**
     * The first call runs full detection, which may start lsb_release or read the registry. Later
     * calls return the cached constant.
     */
    public static OperatingSystem local() {
        if (os == null)
            os = getLocalOperatingSystem();
        return os;
    }

    private static String getLinuxDistroName() {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // Any exception, such as the command not being found, is swallowed and leaves the
            // builder empty, so the method returns "".
            Process process = Runtime.getRuntime().exec("lsb_release -sd");
            // The method waits for the process before calling exitValue, which throws if the
            // process is still running. Output is read only when the exit code is 0, with quotes
            // stripped and lines joined without a separator.
            process.waitFor();
            if (process.exitValue() == 0) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String strline;
                while ( (strline = reader.readLine()) != null) {
                    stringBuilder.append(strline.replace("\"",""));
                }
                reader.close();
            }
        } catch (Exception e) {
            // Distro name not found? Oh well.
        }
        return stringBuilder.toString();
    }


    /**
     * Returns a descriptive name that describes the operating system.
     * @return the operating system name
     */
    public static String getLocalOperatingSystemName() {
        // Only three cases rewrite the raw property: unknown Windows, Linux and SunOS. Any other
        // name is returned as it is.
        String osName = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        String osNameLowercase = osName.toLowerCase();
        if (osNameLowercase.startsWith("windows") && osNameLowercase.contains("unknown")) {
            try {
                // An exception from these calls or from the registry read is logged, and osName
                // stays as the JVM reported it.
                BackupApi.setPrivilege("SeBackupPrivilege", true);
                BackupApi.setPrivilege("SeRestorePrivilege", true);
                BackupApi.setPrivilege("SeSecurityPrivilege", true);

                RegValue productType = RegistryQuery.at("HKLM\\SYSTEM\\CurrentControlSet\\Control\\ProductOptions").get("ProductType");
                // A ProductType of "winnt", in any case, picks the desktop names and any other
                // value picks the server names. For example, version "6.1" with "WinNT" gives
                // "Windows 7", and with "ServerNT" gives "Windows Server 2008 R2".
                boolean isNT = productType.getStringValue().toLowerCase().equals("winnt");

                // The version is matched by prefix. A version that matches none of the prefixes is
                // logged and the name is left unchanged.
                if (osVersion.startsWith("10.0"))
                    if (isNT)
                        osName = "Windows 10";
                    else
                        osName = "Windows Server 2016";

                else if (osVersion.startsWith("6.3"))
                    if (isNT)
                        osName = "Windows 8.1";
                    else
                        osName = "Windows Server 2012 R2";

                else if (osVersion.startsWith("6.2"))
                    if (isNT)
                        osName = "Windows 8";
                    else
                        osName = "Windows Server 2012";

                else if (osVersion.startsWith("6.1"))
                    if (isNT)
                        osName = "Windows 7";
                    else
                        osName = "Windows Server 2008 R2";

                else if (osVersion.startsWith("6.0"))
                    if (isNT)
                        osName = "Windows Vista";
                    else
                        osName = "Windows Server 2008";
                else
                    org.apache.log4j.Logger.getLogger(OperatingSystem.class).error("Could not detect unknown Windows version from the registry.");
            } catch (Exception e) {
                org.apache.log4j.Logger.getLogger(OperatingSystem.class).error("Could not detect unknown Windows version from the registry.", e);
            }
        } else if (osNameLowercase.contains("linux")) {
            // If no distro is found, "Linux" + " " + "" is trimmed back to "Linux".
            osName += " " + getLinuxDistroName();
            osName = osName.trim();
        } else if (osNameLowercase.startsWith("sunos")) {
            // The rename lets getLocalOperatingSystem match the "solaris" prefix and return LINUX.
            osName = "Solaris";
        }

        return osName;
    }

    /*
     *  This function returns local OS enum value
     */
    private static OperatingSystem getLocalOperatingSystem() {
        // Matching uses lowercase prefixes. OSF, Solaris, AIX and HP-UX all map to LINUX, so
        // isLinux returns true on them.
        String osName = getLocalOperatingSystemName().toLowerCase();
        if (osName.startsWith("win"))
            return WINDOWS;
        else if (osName.startsWith("linux") || osName.startsWith("osf") || osName.startsWith("solaris") || osName.startsWith("aix") || osName.startsWith("hp-ux"))
            return LINUX;
        else if (osName.startsWith("mac"))
            return MAC;
        else if (osName.startsWith("netware"))
            return NETWARE;
        else {
            // Detection runs again just to build this message, and then WINDOWS is returned as the
            // fallback.
            Logger.getLogger(OperatingSystem.class).error("Operating system could not be identified ("+ getLocalOperatingSystemName() +")");
            return WINDOWS; //default to windows
        }
    }

    
    /**
     * Returns title to be used in interface labels and titles.
     *
     * @return translated text for "My computer"
     */
    @SuppressWarnings("deprecation")
    public String getComputerTitle() {
        return Shortcuts.$S("B_5_My_computer");
    }

    /**
     * Returns title to be used in interface labels: "Documents" on Windows Vista and later,
     * "Home" on Mac and "My documents" otherwise.
     *
     * @return translated text for "Documents", "Home" or "My documents"
     */
    @SuppressWarnings("deprecation")
    public String getDocumentsTitle() {
        // The Vista check reads the properties directly, while the Mac check uses the cached
        // constant.
        if (isWinVistaPlus()) { return Shortcuts.$S("B_5_Documents"); }
        if (isMac()) { return Shortcuts.$S("B_5_Home"); }
        return Shortcuts.$S("B_5_My_documents");
    }

    @SuppressWarnings("deprecation")
    public String getDesktopTitle() {
        return Shortcuts.$S("B_5_Desktop");
    }

    public static boolean isVolumeBased() {
        return local().volumeBased();
    }

    public static boolean isCaseSensitive() {
        return local().caseSensitive();
    }

    /** Returns true if running on Windows. **/
    public static boolean isWindows() {
        // This reads the property instead of local(). An OS that local() defaults to WINDOWS
        // therefore still returns false here.
        String os = System.getProperty("os.name").toLowerCase();
        return os.contains("win");
    }

    public static boolean isWinVistaPlus() {
        String osName = System.getProperty("os.name").toLowerCase();
        String osVersion = System.getProperty("os.version");
        // Any Windows version not starting with "5." counts. For example, "5.1" gives false, while
        // "6.0" and "10.0" give true.
        return osName.contains("win") && !osVersion.startsWith("5.");
    }

    public static boolean isWin8Plus() {
        String osName = System.getProperty("os.name").toLowerCase();
        String osVersion = System.getProperty("os.version");
        // For example, "6.1" gives false, while "6.2" and "10.0" give true.
        return osName.contains("win") && !osVersion.startsWith("5.") && !osVersion.startsWith("6.0") && !osVersion.startsWith("6.1");
    }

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
        // The name is detected again on each call, which may run lsb_release or the registry
        // lookup again.
        return (getLocalOperatingSystemName().indexOf("(unknown)") >= 0);
    }

    public static boolean isGenericUnix() {
        // An unrecognized name gives true here. local() reports WINDOWS for it, so the three enum
        // checks are false, and isWindows is also false because the property has no "win".
        return !(isWindows() || isMac() || isLinux() || isNetware());
    }
}
