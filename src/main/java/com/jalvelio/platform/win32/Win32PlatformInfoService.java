/*
 * Reports facts about the Windows version. The version number comes from GetVersionEx as major
 * plus minor/10 and is cached after the first successful lookup. isSupported and getVersion both
 * read that cached number. The full OS name is read from ProductName under HKLM, with the os.name
 * system property as a fallback. The package-private constructor lets a caller supply its own
 * Kernel32 and registry service.
 */
package com.jalvelio.platform.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.errors.win32.Win32Errors;
import com.jalvelio.platform.PlatformInfoService;
import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.google.common.base.Optional;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinNT;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Win32PlatformInfoService implements PlatformInfoService {

    private static final Logger LOGGER = LoggerFactory.getLogger(Win32PlatformInfoService.class);

    /**
     * This is compared with the major + minor/10 number from getOsVersion, so 6.1 and anything
     * higher counts as supported.
     */
    private static final double MINIMUM_SUPPORTED_VERSION = 6.1;
    private static final String MINIMUM_OS_NAME = "Windows 7, Windows Server 2008 R2";

    // registry access data
    private static final String REGISTRY_KEY_WINDOWS_NT = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
    private static final String REGISTRY_VALUE_PRODUCT_NAME = "ProductName";

    private final Kernel32 kernel32;
    private final StringResource strRes;
    private final WindowsRegistryService windowsRegistryService;

    public Win32PlatformInfoService(final StringResource strRes) {
        this(strRes, Kernel32.INSTANCE, new WindowsRegistryService());
    }

    Win32PlatformInfoService(final StringResource strRes, final Kernel32 kernel32, final WindowsRegistryService wrs){
        this.strRes = strRes;
        this.kernel32 = kernel32;

        this.windowsRegistryService = wrs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSupported() {
        // If GetVersionEx fails, getOsVersion returns -1.0, and the host is then reported as
        // unsupported.
        return (getOsVersion() >= MINIMUM_SUPPORTED_VERSION);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVersion() {
        // Gives the double's string form, for example "6.1", or "-1.0" when the lookup failed.
        return getOsVersion() + "";
    }

    @Override
    public Optional<String> getMinimumVersion() {
        return Optional.of("" + MINIMUM_SUPPORTED_VERSION);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getOsShortName() {
        return "Windows";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getOsFullName() {
        // A read that throws Win32Exception is logged and falls through to the os.name property,
        // as does a missing key.
        if(windowsRegistryService.keyExists(WindowsRegistryRoot.HKLM, REGISTRY_KEY_WINDOWS_NT)){
            try {
                return windowsRegistryService.getStringValue(WindowsRegistryRoot.HKLM,
                        REGISTRY_KEY_WINDOWS_NT,
                        REGISTRY_VALUE_PRODUCT_NAME);
            } catch (Win32Exception e) {
                LOGGER.error(e.getMessage());
            }
        }

        return System.getProperty("os.name");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String> getMinimumOsName() {
        return Optional.of(MINIMUM_OS_NAME);
    }

    /**
     * The value -1.0 means "not computed yet"; it is replaced only on success, so a failed lookup
     * is retried on the next call.
     */
    private double _version = -1.0;

    private double getOsVersion() {
        if (_version < 0){
            WinNT.OSVERSIONINFOEX version = new WinNT.OSVERSIONINFOEX();
            if (!kernel32.GetVersionEx(version)) {
                LOGGER.error(Win32Errors.interpretIoError(strRes, kernel32.GetLastError()));
                // Returns without caching anything; the error text is built from GetLastError
                // through Win32Errors.
                return _version;
            }

            // getLow takes the low 16-bit half of each field; for example, major 6 and minor 1
            // give 6.0 + 0.1 = 6.1, and major 10 with minor 0 gives 10.0.
            _version = version.dwMajorVersion.getLow().doubleValue() + version.dwMinorVersion.getLow().doubleValue() / 10;
        }

        return _version;
    }
}
