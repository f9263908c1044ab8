/*
 * Builds a BackupImportRedirector for a Windows import. Each directory directly under the import
 * root whose name is a drive letter, optionally followed by one underscore, is mapped from that
 * drive's root path (such as C:) to the directory. The data directory is taken from the setting
 * store. The map is built before the data directory setting is read, so a listing failure or a
 * drive conflict stops getRedirector before any setting lookup.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DataDirectorySetting;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(WindowsCondition.class)
class WindowsBackupImportRedirectorFactory implements BackupImportRedirectorFactory {
  private static final Logger log = LoggerFactory.getLogger(WindowsBackupImportRedirectorFactory.class);

  private final DataDirectorySetting dataDirectorySetting;
  private final TreePathFactory treePathFactory;
  private final StringResource strRes;
  private final FileService fileService;

  @Autowired
    WindowsBackupImportRedirectorFactory(
      final DataDirectorySetting dataDirectorySetting,
      final TreePathFactory treePathFactory,
      final StringResource strRes,
      final FileService fileService) {
    this.dataDirectorySetting = dataDirectorySetting;
    this.treePathFactory = treePathFactory;
    this.strRes = strRes;
    this.fileService = fileService;
  }

  @Override
  public BackupImportRedirector getRedirector(String importRoot, SettingStore settingStore) {
    Map<TreePath, TreePath> redirectionMap = buildRedirectionMap(Paths.get(importRoot));
    TreePath dataDir = treePathFactory.parse(dataDirectorySetting.getValue(settingStore));
    return new BackupImportRedirector(dataDir, redirectionMap);
  }

  private Map<TreePath, TreePath> buildRedirectionMap(Path importRoot) {
    Map<TreePath, TreePath> redirMap = new HashMap<>();
    try {
      fileService
          .walk(importRoot, 1)
          .forEach(
              driveRoot -> {
                // The root itself is skipped if the walk returns it, and so is any entry that is
                // not a directory.
                if (driveRoot.equals(importRoot)
                    || !fileService.isDirectory(driveRoot)) {
                  return;
                }

                String driveLetter = driveRoot.getFileName().toString().toUpperCase();

                // a single trailing underscore after the drive letter is stripped
                if (driveLetter.endsWith("_")) {
                  driveLetter = driveLetter.substring(0, driveLetter.length() - 1);
                }

                // Example: under D:\imp, children c and E_ give C and E and are kept, while data
                // or CC_ fail this length check and are ignored.
                if (driveLetter.length() != 1) {
                  return;
                }

                TreePath tp = treePathFactory.create(driveLetter + ":");

                // Two children naming the same drive, such as c and C_, both map to C:. Rather
                // than let one silently win, the conflict is logged and an
                // IllegalArgumentException escapes the walk, which the IOException handler does
                // not catch.
                if (redirMap.containsKey(tp)) {
                  log.error(
                      strRes.format(
                          "conflicting.import.volume.roots.for.0.1.2",
                          tp.getDisplayPath(File.separator),
                          redirMap.get(tp).getDisplayPath(File.separator),
                          driveRoot));
                  throw new IllegalArgumentException(
                      "Conflicting import volume roots for "
                          + tp.getDisplayPath(File.separator)
                          + " ("
                          + redirMap.get(tp).getDisplayPath(File.separator)
                          + " and "
                          + driveRoot
                          + ")");
                }

                // Keyed by drive root and valued by the parsed child directory, e.g. C: to
                // D:\imp\c.
                redirMap.put(tp, treePathFactory.parse(driveRoot.toString()));
              });
    } catch (IOException ex) {
      // A listing failure is logged and rethrown, so no redirector is built from a partial map.
      log.error(strRes.getString("failed.to.list.volumes"), ex);
      throw new UncheckedIOException(ex);
    }

    // Wrapped read-only, so holders of the returned map cannot change it.
    return Collections.unmodifiableMap(redirMap);
  }
}
