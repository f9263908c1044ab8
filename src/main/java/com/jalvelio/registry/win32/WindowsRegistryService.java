package com.jalvelio.registry.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.nio.file.Path;
import java.util.Map;

/**
 * Holds no state. Every method passes root.getKey() and its arguments unchanged to Advapi32Util
 * and catches nothing, so any Win32Exception reaches the caller. Each call opens and closes its
 * own key handle, and none is kept between calls.
 */
public class WindowsRegistryService {

    /**
     * Creates a new subkey under the specified key path
     * @param root root key from {@link WindowsRegistryRoot}
     * @param parentPath the parent whose subkey we'll create
     * @param keyName the name of the key to create
     * @return true if the key was created. False if the key already existed or it cannot be created.
     */
    public boolean createKey(final WindowsRegistryRoot root, final String parentPath, final String keyName){
        // Passing the parent path and the key name separately creates one level only.
        return Advapi32Util.registryCreateKey(root.getKey(), parentPath, keyName);
    }

    /**
     * Reads an int value from the registry
     * @param root registry hive, from {@link WindowsRegistryRoot}
     * @param key path to the registry sub-key
     * @param valueName name of the value to read
     * @return parsed value of name {@code valueName} in sub-key {@code key} in the registry hive {@code root}.
     */
    public int getIntValue(final WindowsRegistryRoot root, final String key, final String valueName) {
        // Reads a 32-bit REG_DWORD value.
        return Advapi32Util.registryGetIntValue(root.getKey(), key, valueName);
    }

    /**
     * Write an int value to the registry. Auto-creates the key if it doesn't exist
     * @param root registry hive, from {@link WindowsRegistryRoot}
     * @param keyPath path to the registry sub-key
     * @param valueName name of the value to write
     * @param value int to write to the registry
     * @throws com.sun.jna.platform.win32.Win32Exception on write error
     */
    public void setIntValue(final WindowsRegistryRoot root, final String keyPath, final String valueName, final int value) {
        // Stored as a 32-bit REG_DWORD.
        Advapi32Util.registrySetIntValue(root.getKey(), keyPath, valueName, value);
    }

    /**
     * Reads a string value from the registry
     * @param root registry hive, from {@link WindowsRegistryRoot}
     * @param keyPath path to the registry sub-key
     * @param valueName name of the value to read
     * @return parsed value of name {@code valueName} in sub-key {@code keyPath} in the registry hive {@code root}.
     * @throws com.sun.jna.platform.win32.Win32Exception on read error
     */
    public String getStringValue(final WindowsRegistryRoot root, final String keyPath, final String valueName) {
        // Reads a REG_SZ value.
        return Advapi32Util.registryGetStringValue(root.getKey(), keyPath, valueName);
    }

    /**
     * Writes a String value to the registry. Auto-creates the key if it doesn't exist
     * @param root registry hive, from {@link WindowsRegistryRoot}
     * @param keyPath path to the registry key
     * @param valueName name of the value to write
     * @param value String to write to the registry
     * @throws com.sun.jna.platform.win32.Win32Exception on write error
     */
    public void setStringValue(final WindowsRegistryRoot root, final String keyPath, final String valueName, final String value) {
        // Stored as REG_SZ.
        Advapi32Util.registrySetStringValue(root.getKey(), keyPath, valueName, value);
    }

    /**
     * Reads a string array from the registry
     * @param root registry hive, from {@link WindowsRegistryRoot}
     * @param keyPath path to the registry sub-key
     * @param valueName name of the value to read
     * @return parsed value of name {@code valueName} in sub-key {@code keyPath} in the registry hive {@code root}.
     */
    public String[] getStringArray(final WindowsRegistryRoot root, final String keyPath, final String valueName) {
        // Reads a REG_MULTI_SZ value as one element per string.
        return Advapi32Util.registryGetStringArray(root.getKey(), keyPath, valueName);
    }

    /**
     * Gets all the names of the sub-keys of the provided key path.
     * @param root registry hive, from {@link WindowsRegistryRoot}
     * @param keyPath path to the registry key
     * @return sub-key names.
     */
    public String [] getKeys(final WindowsRegistryRoot root, final String keyPath) {
        return Advapi32Util.registryGetKeys(root.getKey(), keyPath);
    }

    /**
     * Get all the name-value pairs directly under the provided key path.
     * @param root registry hive, from {@link WindowsRegistryRoot}
     * @param keyPath path to the registry key
     * @return map of value names and their values
     */
    public Map<String, Object> getValues(final WindowsRegistryRoot root, final String keyPath) {
        // Map values carry the Java type matching each registry type, for example Integer for
        // REG_DWORD and String for REG_SZ.
        return Advapi32Util.registryGetValues(root.getKey(), keyPath);
    }

    /**
     * Writes a String array into the registry. Auto-creates the key if it doesn't exist.
     * @param root registry hive, from {@link WindowsRegistryRoot}
     * @param keyPath path to the registry key
     * @param valueName name of the value to write
     * @param array array to write into the registry
     * @throws com.sun.jna.platform.win32.Win32Exception on write error
     */
    public void setStringArray(final WindowsRegistryRoot root,
                                final String keyPath,
                                final String valueName,
                                final String [] array) {
        // Stored as REG_MULTI_SZ, with each array element written as one string.
        Advapi32Util.registrySetStringArray(root.getKey(), keyPath, valueName, array);
    }

    /**
     * Deletes a subkey.
     * @param root registry hive, from {@link WindowsRegistryRoot}
     * @param keyPath registry path to the key.
     * @param keyName simple key name (no backslashes)
     * @throws com.sun.jna.platform.win32.Win32Exception on error
     */
    public void deleteKey(final WindowsRegistryRoot root, final String keyPath, final String keyName) {
        // keyName is one level below keyPath. Nothing here removes its subkeys first, and
        // RegDeleteKey refuses a key that still has subkeys.
        Advapi32Util.registryDeleteKey(root.getKey(), keyPath, keyName);
    }

    /**
     * Returns true if the given key exists.
     * @param root registry hive index
     * @param key registry path to the key
     * @return true if the key exists. False otherwise.
     */
    public boolean keyExists(final WindowsRegistryRoot root, final String key) {
        return Advapi32Util.registryKeyExists(root.getKey(), key);
    }

    /**
     * Returns true if the given key exists and has a value
     * @param root registry hive index
     * @param keyPath registry path to the key
     * @param valueName name of value to check
     * @return true if the key has a value. False otherwise.
     */
    public boolean valueExists(final WindowsRegistryRoot root, final String keyPath, final String valueName) {
        // A missing key gives false here, not an exception.
        return Advapi32Util.registryValueExists(root.getKey(), keyPath, valueName);
    }

    /**
     * Deletes a named value in a registry key.
     * @param root registry hive index
     * @param keyPath registry path to the key
     * @param valueName name of value to delete
     * @throws com.sun.jna.platform.win32.Win32Exception on error
     */
    public void deleteValue(final WindowsRegistryRoot root, final String keyPath, final String valueName) {
        Advapi32Util.registryDeleteValue(root.getKey(), keyPath, valueName);
    }
    /**
     * Opens a key with the given options and full access.
     * @throws Win32Exception on error
     */
    public RegistryKey openKey(final WindowsRegistryRoot root, final String keyPath, final RegistryOpenOption... options) {
        int flags = 0;
        for (RegistryOpenOption option : options) {
            flags |= option.getFlag();
        }
        final WinReg.HKEYByReference key = new WinReg.HKEYByReference();
        check(Advapi32.INSTANCE.RegOpenKeyEx(root.getKey(), keyPath, flags, WinNT.KEY_ALL_ACCESS, key));
        return new RegistryKey(key.getValue());
    }

    /**
     * Loads a hive file as a subkey of the root (RegLoadKey); the process needs the restore privilege.
     * @throws Win32Exception on error
     */
    public void loadKey(final WindowsRegistryRoot root, final String keyName, final Path hiveFile) {
        check(RegistryApi.INSTANCE.RegLoadKey(root.getKey(), keyName, hiveFile.toString()));
    }

    /**
     * Unloads a hive loaded with loadKey.
     * @throws Win32Exception on error
     */
    public void unloadKey(final WindowsRegistryRoot root, final String keyName) {
        check(RegistryApi.INSTANCE.RegUnLoadKey(root.getKey(), keyName));
    }

    /**
     * Writes the changes of a key to its hive file.
     * @throws Win32Exception on error
     */
    public void flushKey(final WindowsRegistryRoot root, final String keyPath) {
        try (RegistryKey key = openKey(root, keyPath, RegistryOpenOption.NON_VOLATILE)) {
            check(RegistryApi.INSTANCE.RegFlushKey(key.getHandle()));
        }
    }

    /**
     * Replaces the hive file of a key with newFile at the next restart, saving the current one as
     * oldFile (RegReplaceKey).
     * @throws Win32Exception on error
     */
    public void replaceKey(final WindowsRegistryRoot root, final String keyPath, final Path newFile, final Path oldFile) {
        check(RegistryApi.INSTANCE.RegReplaceKey(root.getKey(), keyPath, newFile.toString(), oldFile.toString()));
    }

    private static void check(final int rc) {
        if (rc != 0) {
            throw new Win32Exception(rc);
        }
    }

    /**
     * The hive functions of Advapi32 that JNA does not map.
     */
    private interface RegistryApi extends StdCallLibrary {
        RegistryApi INSTANCE = Native.load("Advapi32", RegistryApi.class, W32APIOptions.DEFAULT_OPTIONS);

        int RegLoadKey(WinReg.HKEY hKey, String lpSubKey, String lpFile);

        int RegUnLoadKey(WinReg.HKEY hKey, String lpSubKey);

        int RegFlushKey(WinReg.HKEY hKey);

        int RegReplaceKey(WinReg.HKEY hKey, String lpSubKey, String lpNewFile, String lpOldFile);
    }
}
