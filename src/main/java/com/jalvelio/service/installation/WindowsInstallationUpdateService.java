/*
 * On startup, finds this product's Windows Installer registration and rewrites its display details
 * to the running application's branded title, versions, home page and icon. updateRegistryDetails
 * looks up a product code under each of two upgrade codes in turn. updateSeries then checks the
 * uninstall entry, which is keyed by the code's braced form from transform. Only when that entry's
 * InstallLocation matches the working directory are the per-user InstallProperties keys and the
 * HKCR installer product key updated as well. Each value is written only when it differs from the
 * one read before, and a failed write is logged rather than thrown.
 */
package com.jalvelio.service.installation;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.brand.BrandedApplicationInfo;
import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.jalvelio.service.config.conditions.WindowsCondition;
import com.jalvelio.shared.app.ApplicationInfo;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Service to update Windows installation details, such as the display name in the control panel.
 */
@Component
@Conditional(WindowsCondition.class)
public class WindowsInstallationUpdateService {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsInstallationUpdateService.class);

    /**
     * Relative to HKCR; the other key paths here are read under HKLM.
     */
    private static final String WINDOWS_INSTALLER_PRODUCTS = "Installer\\Products\\";
    private static final String WINDOWS_INSTALLER_USERDATA_INFO =
            "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Installer\\UserData\\";
    private static final String WINDOWS_UNINSTALL_PRODUCTS_CODE =
            "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\";

    /**
     * Appended to WINDOWS_INSTALLER_UPGRADE_CODE to form the key that is read; ESE_UPGRADE_CODE is
     * tried before SE_UPGRADE_CODE.
     */
    static final String SE_UPGRADE_CODE = "C0F7A77F130BA924B879358C4629E9FC";
    static final String ESE_UPGRADE_CODE = "305E42C9455E5AD43811ECD6ED71D361";

    static final String WINDOWS_INSTALLER_UPGRADE_CODE =
            "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Installer\\UpgradeCodes\\";

    private final WindowsRegistryService registry;
    private final TreePathFactory treePathFactory;
    private final ApplicationInfo applicationInfo;
    private final BrandedApplicationInfo brandedApplicationInfo;
    private final StringResource strRes;

    /**
     * Constructs the service
     * @param registry Windows registy service.
     * @param treePathFactory file path factory.
     * @param applicationInfo application version information.
     * @param brandedApplicationInfo branded application information.
     * @param strRes default resource bundle for getting localized text.
     */
    @Autowired
    public WindowsInstallationUpdateService(
            WindowsRegistryService registry,
            TreePathFactory treePathFactory,
            ApplicationInfo applicationInfo,
            BrandedApplicationInfo brandedApplicationInfo,
            StringResource strRes) {
        this.registry = registry;
        this.treePathFactory = treePathFactory;
        this.applicationInfo = applicationInfo;
        this.brandedApplicationInfo = brandedApplicationInfo;
        this.strRes = strRes;
    }

    /**
     * Runs once after injection. Catching Throwable keeps a registry failure, an
     * IllegalStateException from a missing user.dir or an unparsable version from failing bean
     * creation; the error is logged instead.
     */
    @PostConstruct
    public void updateRegistryDetails() {
        try {
            // The && short-circuits: if the ESE code's product matched and was updated, the SE
            // code is never looked up. The warning is logged only when neither code leads to an
            // uninstall entry whose InstallLocation matches, including when a code has no product
            // at all.
            if (!getProductCode(ESE_UPGRADE_CODE).map(this::updateSeries).orElse(false)
                    && !getProductCode(SE_UPGRADE_CODE).map(this::updateSeries).orElse(false)) {
                LOGGER.warn(MessageFormat.format(strRes.getString("could.not.update.registry.0"), strRes.getString("could.not.find.registry")));
            }
        } catch (Throwable e) {
            LOGGER.error(MessageFormat.format(strRes.getString("could.not.update.registry.0"), e.getMessage()), e);
        }
    }

    private boolean updateSeries(String code) {
        // The uninstall entry decides the whole series: an absent or different InstallLocation
        // leaves the other two keys untouched and returns false, which lets updateRegistryDetails
        // move on.
        boolean installLocationsMatched = updateUninstallProductInfo(code);
        if (installLocationsMatched) {
            updateInstalledProductInfo(code);
            updateInstallerProductInfo(code);
        }
        return installLocationsMatched;
    }

    private Optional<String> getProductCode(String upgradeCode) {
        // Starts empty, so a missing upgrade-code key yields Optional.empty() rather than an
        // error.
        final Map<String, Object> values = Maps.newHashMap();
        String upgradeCodePath = WINDOWS_INSTALLER_UPGRADE_CODE + upgradeCode;
        if (registry.keyExists(WindowsRegistryRoot.HKLM, upgradeCodePath)) {
            values.putAll(registry.getValues(WindowsRegistryRoot.HKLM, upgradeCodePath));
        }
        // The product code is the first value name of exactly 32 characters; the map is a HashMap,
        // so when there are several such names, which one wins is not defined.
        return values.keySet().stream().filter(key -> key.length() == 32).findFirst();
    }

    private boolean updateUninstallProductInfo(String productCode) {
        // The Uninstall key is named by the transformed, braced form of the code, while the
        // UserData and HKCR keys below use the 32-character form unchanged.
        final String uninstallKeyPath = WINDOWS_UNINSTALL_PRODUCTS_CODE + transform(productCode);
        return checkAndUpdateInfo(uninstallKeyPath);
    }

    private void updateInstalledProductInfo(String productCode) {
        // Each subkey under UserData is checked, and only those that hold this product's
        // InstallProperties are updated, each under the same install-location test as the
        // uninstall entry.
        String[] userRegistryKeys = registry.getKeys(WindowsRegistryRoot.HKLM, WINDOWS_INSTALLER_USERDATA_INFO);
        for (String userKey : userRegistryKeys) {
            String installPropertiesKeyPath = WINDOWS_INSTALLER_USERDATA_INFO + userKey
                    + "\\Products\\" + productCode + "\\InstallProperties";
            if (registry.keyExists(WindowsRegistryRoot.HKLM, installPropertiesKeyPath)) {
                checkAndUpdateInfo(installPropertiesKeyPath);
            }
        }
    }

    private void updateInstallerProductInfo(String productCode) {
        String keyPath = WINDOWS_INSTALLER_PRODUCTS + productCode;
        // Values are read once and used only to skip writes that would change nothing.
        Map<String, Object> values = registry.getValues(WindowsRegistryRoot.HKCR, keyPath);

        updateRegistry(WindowsRegistryRoot.HKCR, keyPath, values, "ProductName", brandedApplicationInfo.getTypeTitle());

        // With no user.dir the icon step is skipped, but the product name is still updated.
        final Optional<String> currentLocationOptional = Optional.ofNullable(System.getProperty("user.dir"));
        currentLocationOptional.ifPresent(currentLocation -> {
            // The icon path is resolved against the working directory and is written as an
            // absolute path only when that file exists.
            Path iconPath = Paths.get(currentLocation).resolve(brandedApplicationInfo.getIcon());
            if (iconPath.toFile().exists()) {
                updateRegistry(WindowsRegistryRoot.HKCR, keyPath, values, "ProductIcon", iconPath.toAbsolutePath().toString());
            }
        });
    }

    private boolean checkAndUpdateInfo(String keyPath) {
        final Map<String, Object> values = registry.getValues(WindowsRegistryRoot.HKLM, keyPath);
        Optional<String> currentLocationOptional = Optional.ofNullable(System.getProperty("user.dir"));
        Optional<String> installLocationOptional =
                Optional.ofNullable((String) values.get("InstallLocation"));
        // Throws IllegalStateException when user.dir is unset; updateRegistryDetails catches it.
        Preconditions.checkState(currentLocationOptional.isPresent(), "user.dir property not set");
        String currentLocation = currentLocationOptional.get();
        // Paths are compared as parsed by TreePathFactory, not as raw strings; an entry without
        // InstallLocation counts as no match, so nothing is written to it.
        final boolean installLocationsMatched = installLocationOptional
                .map(installLocation -> treePathFactory.parse(currentLocation).equals(treePathFactory.parse(installLocation)))
                .orElse(false);
        if (installLocationsMatched) {
            updateInfo(keyPath, values);
        }
        return installLocationsMatched;
    }

    /**
     * Package-private; writes three string fields and then two integer fields to an HKLM key,
     * comparing each against the values map read from that same key.
     */
    void updateInfo(String keyPath, Map<String, Object> values) {
        updateRegistry(WindowsRegistryRoot.HKLM, keyPath, values, "DisplayName", brandedApplicationInfo.getTypeTitle());
        updateRegistry(WindowsRegistryRoot.HKLM, keyPath, values, "DisplayVersion", applicationInfo.getLongClientVersion());
        updateRegistry(WindowsRegistryRoot.HKLM, keyPath, values, "HelpLink", brandedApplicationInfo.getHomePage());

        final String clientVersion = applicationInfo.getShortClientVersion();

        // Requires at least one dot: with none, indexOf returns -1 and substring(0, -1) throws,
        // and parseInt throws on non-digits; both exceptions propagate to updateRegistryDetails.
        // For "7.2.1" the major version is 7.
        Integer majorVersionNumber = Integer.parseInt(clientVersion.substring(0, clientVersion.indexOf(".")));
        updateRegistry(WindowsRegistryRoot.HKLM, keyPath, values, "VersionMajor", majorVersionNumber);
        final int firstIndex = clientVersion.indexOf(".") + 1;
        int secondIndex = clientVersion.indexOf(".", firstIndex);
        // secondIndex is -1 when there is no second dot, so the rest of the string is used: "7.2"
        // gives minor 2, and "7.2.1" gives substring(2, 3), also 2.
        Integer minorVersionNumber = secondIndex > 0 ?
                Integer.parseInt(clientVersion.substring(firstIndex, secondIndex)) :
                Integer.parseInt(clientVersion.substring(firstIndex));
        updateRegistry(WindowsRegistryRoot.HKLM, keyPath, values, "VersionMinor", minorVersionNumber);
    }

    /**
     * Compares case-insensitively, so a stored value that differs only in letter case is left as
     * it is.
     */
    private void updateRegistry(WindowsRegistryRoot root, String registryPath, Map<String, Object> values,
                                String key, String value) {

        // A non-String current value makes the cast throw, and a null new value makes
        // equalsIgnoreCase throw; both are caught and logged as a warning, and the remaining
        // fields are still written.
        try {
            final String currentValue = (String) values.get(key);
            if (!value.equalsIgnoreCase(currentValue)) {
                registry.setStringValue(root, registryPath, key, value);
            }
        } catch (Exception ex) {
            LOGGER.warn(MessageFormat.format(strRes.getString("could.not.update.registry.field.0.for.1"), key, registryPath), ex);
        }
    }

    private void updateRegistry(WindowsRegistryRoot root, String registryPath, Map<String, Object> values,
                                String key, Integer value) {

        try {
            // Objects.equals treats a missing current value as different, so an absent field is
            // written; a stored value of another type fails the cast and is logged as in the
            // string overload.
            final Integer currentValue = (Integer) values.get(key);
            if (!Objects.equals(value, currentValue)) {
                registry.setIntValue(root, registryPath, key, value);
            }
        } catch (Exception ex) {
            LOGGER.warn(MessageFormat.format(strRes.getString("could.not.update.registry.field.0.for.1"), key, registryPath), ex);
        }
    }

    /**
     * Rewrites a 32-character code into braced 8-4-4-4-12 form: the first three groups are each
     * reversed whole, and the last 16 characters are reversed in pairs. For example,
     * "0123456789ABCDEF0123456789ABCDEF" becomes "{76543210-BA98-FEDC-1032-547698BADCFE}".
     */
    static String transform(String input) {
        // Any other length throws IllegalStateException before anything is built.
        Preconditions.checkState(input.length() == 32, "input should be 32 characters");
        StringBuilder outputBuilder = new StringBuilder();
        outputBuilder.append('{');

        reverse(outputBuilder, input.substring(0, 8));
        outputBuilder.append('-');
        reverse(outputBuilder, input.substring(8, 12));
        outputBuilder.append('-');
        reverse(outputBuilder, input.substring(12, 16));
        outputBuilder.append('-');
        reverse(outputBuilder, input.substring(16, 18));
        reverse(outputBuilder, input.substring(18, 20));
        outputBuilder.append('-');
        // Six pairs, starting at 20, 22, 24, 26, 28 and 30, cover characters 20 to 31; index + 2
        // reaches 32, the end of the string, on the last pass.
        for (int index = 20; index <= 30; index += 2) {
            reverse(outputBuilder, input.substring(index, index + 2));
        }
        outputBuilder.append('}');
        return outputBuilder.toString();
    }

    /**
     * Appends the characters of part in reverse order, so "89AB" becomes "BA98".
     */
    private static void reverse(StringBuilder outputBuilder, String part) {
        for (int i = part.length() - 1; i >= 0; i--) {
            outputBuilder.append(part.charAt(i));
        }
    }
}
