/*
 * Writes stored meta bytes back as files under the configuration directory. restoreMeta looks up a
 * model path in the map and hands any bytes found to restoreMetaFile. That method resolves the
 * path against the configuration root, deletes the existing file and writes the new content. IO
 * errors are logged, not thrown, so the caller carries on.
 */
package com.talrotro.meta;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.TreePath;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Restores meta files into the configuration directory */
public class MetaDataUtils {
  private final Logger LOGGER = LoggerFactory.getLogger(MetaDataUtils.class);
  private final FileService fileService;
  private final StringResource strRes;
  private final ConfigPath configPath;

  public MetaDataUtils(FileService fileService,
                       StringResource strRes,
                       ConfigPath configPath) {
    this.fileService = fileService;
    this.strRes = strRes;
    this.configPath = configPath;
  }

  public void restoreMeta(Map<TreePath, byte[]> metaData, TreePath modelPath) {
    // A missing key or a null value writes nothing and logs nothing.
    Optional.ofNullable(metaData.get(modelPath))
        .ifPresent(bytes -> restoreMetaFile(modelPath, bytes));
  }

  public void restoreMetaFile(TreePath modelPath, byte[] bytes) {
    // The model path is relative to the configuration root.
    Path path = configPath.get().resolve(modelPath.toJavaPath());
    String pathName = path.toString();
    LOGGER.info(strRes.format("restore.workspace.restore.settings.0", pathName));
    try {
      // If the write fails after the delete, the old file stays removed and the error is only
      // logged.
      fileService.deleteIfExists(path);
      fileService.write(path, bytes);
    } catch (IOException ex) {
      LOGGER.error(strRes.format("restore.workspace.error.restore.settings.0", pathName), ex);
    }
  }
}
