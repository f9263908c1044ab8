/*
 * Supplies the user settings file as a backup metadata item and restores settings from such an
 * item. metaData reads the whole file at the selection model's path through FileService and names
 * it a5backup.properties in the tree. restoreMetaData parses those bytes as properties and writes
 * them back through UnsafeSettingMapper. During a restore, the local values of the keys in
 * settingsToPreserve are kept.
 */
package com.jalvelio.agentservice.settings;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.service.properties.PropertyStoreMapper;
import com.jalvelio.service.selectionmodel.SelectionModelContentSetFileConfigImpl;
import com.jalvelio.settings.SettingStore;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserSettingMetaDataService implements MetaDataService {
  private static final Logger LOGGER = LoggerFactory.getLogger(UserSettingMetaDataService.class);

  private final FileService fileService;
  private final SelectionModelContentSetFileConfigImpl selectionModel;
  private final StringResource strRes;
  private final TreePathFactory treePathFactory;
  private final UnsafeSettingMapper unsafeSettingMapper;
  /**
   * Keys whose current local values survive a restore, whatever the backup holds.
   */
  private final List<String> settingsToPreserve =
      ImmutableList.of("service.rpc-server.localhost.port", "last.backup.session.id");

  @Autowired
  public UserSettingMetaDataService(
      FileService fileService,
      SelectionModelContentSetFileConfigImpl selectionModel,
      StringResource strRes,
      TreePathFactory treePathFactory,
      UnsafeSettingMapper unsafeSettingMapper) {
    this.fileService = fileService;
    this.selectionModel = selectionModel;
    this.strRes = strRes;
    this.treePathFactory = treePathFactory;
    this.unsafeSettingMapper = unsafeSettingMapper;
  }

  public boolean isSupported() {
    return true;
  }

  public boolean isEnabled(SettingStore store) {
    return true;
  }

  @Override
  public Optional<MetaDataItem> metaData() {
    // Takes the first item of the uncancellable listing; the result is empty when the file is
    // absent or unreadable.
    return metaData(CancellationToken.DISABLED).stream().findFirst();
  }

  @Override
  public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
    Path path = selectionModel.getUserSettingsFile().toPath();
    String name = "a5backup.properties";
    // A missing file gives an empty list rather than an error.
    if (!fileService.exists(path)) {
      return Collections.emptyList();
    }
    try {
      byte[] bytes = fileService.readAllBytes(path);
      return Collections.singletonList(
          new MetaDataItem(treePathFactory.create(name), bytes));
    } catch (IOException e) {
      // Read failures are logged and give an empty list instead of propagating.
      LOGGER.error(strRes.format("json.failed.read.0", name), e);
      return Collections.emptyList();
    }
  }

  @Override
  public void restoreMetaData(Map<TreePath, byte[]> metaData) {
    TreePath path = treePathFactory.create("a5backup.properties");
    String pathName = path.getFullPath(File.separator);
    try {
      LOGGER.info(strRes.format("restore.workspace.restore.settings.0", pathName));
      byte[] bytes = metaData.get(path);
      PropertyStoreMapper mapper = new PropertyStoreMapper();
      // Current values are captured before the resetAll below, because reading them afterwards
      // would give defaults. getValue throws UnknownSettingException, which is not caught here, if
      // a preserved key is unregistered.
      Map<String, String> preservedSettings =
          settingsToPreserve.stream()
              .collect(Collectors.toMap(key -> key, unsafeSettingMapper::getValue));
      Properties properties = mapper.loadFromBytes(bytes);
      // Preserved keys are dropped from the backup's properties, and keys and values are turned
      // into strings with String.valueOf.
      Map<String, String> newSettings =
          properties.entrySet().stream()
              .filter(e -> !settingsToPreserve.contains(String.valueOf(e.getKey())))
              .collect(
                  Collectors.toMap(e -> String.valueOf(e.getKey()), e -> String.valueOf(e.getValue())));
      // The order is: reset everything, apply the backup, then reapply the preserved values. For
      // example, with a backup session id of 7 and a local one of 9, the result keeps 9 while
      // every other backed-up key takes the backup value.
      unsafeSettingMapper.resetAll();
      unsafeSettingMapper.setValues(newSettings);
      unsafeSettingMapper.setValues(preservedSettings);
    } catch (IOException ex) {
      // Only IOException is caught; it is logged, and the restore stops at the step that failed.
      LOGGER.error(strRes.format("restore.workspace.error.restore.settings.0", pathName), ex);
    }
  }
}
