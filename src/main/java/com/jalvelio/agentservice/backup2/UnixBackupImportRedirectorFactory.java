/*
 * Builds, on non-Windows platforms, the redirector used when importing a backup. getRedirector
 * pairs a read-only map, whose only key is the filesystem root and whose value is the import root,
 * with the data directory parsed from the setting store. Each call builds a fresh map and
 * redirector.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DataDirectorySetting;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Registered only when NotWindowsCondition matches, so this bean is absent on Windows.
 */
@Component
@Conditional(NotWindowsCondition.class)
class UnixBackupImportRedirectorFactory implements BackupImportRedirectorFactory {
    private final DataDirectorySetting dataDirectorySetting;
    private final TreePathFactory treePathFactory;

    @Autowired
    UnixBackupImportRedirectorFactory(DataDirectorySetting dataDirectorySetting,
                                      TreePathFactory treePathFactory) {
        this.dataDirectorySetting = dataDirectorySetting;
        this.treePathFactory = treePathFactory;
    }

    @Override
    public BackupImportRedirector getRedirector(String importRoot, SettingStore settingStore) {
        Map<TreePath, TreePath> redirectionMap = buildRedirectionMap(Paths.get(importRoot));

        // The data directory is read from the passed settingStore on every call, so a changed
        // setting takes effect for the next redirector created.
        TreePath dataDir = treePathFactory.parse(dataDirectorySetting.getValue(settingStore));
        return new BackupImportRedirector(dataDir, redirectionMap);
    }

    /**
     * The map is rebuilt per call, so redirectors made for different import roots never share
     * mappings.
     */
    private Map<TreePath, TreePath> buildRedirectionMap(Path importRoot) {
        Map<TreePath, TreePath> redirMap = new HashMap<>();

        // The filesystem root "/" is the only key and maps to importRoot. Paths in the imported
        // backup are therefore redirected beneath the import root.
        TreePath root = treePathFactory.parse("/");
        redirMap.put(root, treePathFactory.parse(importRoot.toString()));

        // Read-only, so a redirector can't add further mappings.
        return Collections.unmodifiableMap(redirMap);
    }
}
