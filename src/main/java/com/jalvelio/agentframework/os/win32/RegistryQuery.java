package com.jalvelio.agentframework.os.win32;

import com.google.common.collect.ImmutableMap;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.util.Map;

/**
 * Reads values of one registry key, e.g.
 * {@code RegistryQuery.at("HKLM\\SOFTWARE\\Vendor").get("Version")}. Windows only.
 */
public final class RegistryQuery {
    private static final Map<String, WinReg.HKEY> ROOTS = ImmutableMap.<String, WinReg.HKEY>builder()
            .put("HKLM", WinReg.HKEY_LOCAL_MACHINE).put("HKEY_LOCAL_MACHINE", WinReg.HKEY_LOCAL_MACHINE)
            .put("HKCU", WinReg.HKEY_CURRENT_USER).put("HKEY_CURRENT_USER", WinReg.HKEY_CURRENT_USER)
            .put("HKCR", WinReg.HKEY_CLASSES_ROOT).put("HKEY_CLASSES_ROOT", WinReg.HKEY_CLASSES_ROOT)
            .put("HKU", WinReg.HKEY_USERS).put("HKEY_USERS", WinReg.HKEY_USERS)
            .build();

    private final WinReg.HKEY root;
    private final String key;

    private RegistryQuery(WinReg.HKEY root, String key) {
        this.root = root;
        this.key = key;
    }

    /**
     * @param path the key's full path, starting with its root (HKLM, HKCU, HKCR, HKU)
     * @throws IllegalArgumentException for an unknown root
     */
    public static RegistryQuery at(String path) {
        int sep = path.indexOf('\\');
        String rootName = (sep < 0 ? path : path.substring(0, sep)).toUpperCase();
        WinReg.HKEY root = ROOTS.get(rootName);
        if (root == null) {
            throw new IllegalArgumentException("Unknown registry root in \"" + path + "\"");
        }
        return new RegistryQuery(root, sep < 0 ? "" : path.substring(sep + 1));
    }

    /**
     * @return the named value; its value is null when the key or value does not exist
     */
    public RegValue get(String valueName) {
        Object value = Advapi32Util.registryValueExists(root, key, valueName)
                ? Advapi32Util.registryGetValue(root, key, valueName) : null;
        return new RegValue(valueName, value);
    }
}
