/*
 * Dump service that runs the pre-backup step of the current scripts model and stores that model as
 * backup metadata. dump takes the model from ScriptFeatureService and wraps it in a
 * ScriptLogicModel. It then adds the model's serialized bytes as a ScriptsModel.json metadata item
 * and runs the pre step. Last, it returns a ScriptDump holding the logic model and the same
 * cancellation token. Support and enablement are delegated to ScriptFeatureService.
 */
package com.jalvelio.service.script;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.shell.ShellFactory;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.scripts.ScriptsModel;
import com.jalvelio.dump.Dump;
import com.jalvelio.dump.DumpService;
import com.jalvelio.settings.SettingStore;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;

@Order(1)
class ScriptService implements DumpService {

   private static final Logger LOGGER = LoggerFactory.getLogger(ScriptService.class);

   private final ScriptFeatureService scriptFeatureService;
   private final StringResource       stringResource;
   private final TreePathFactory      treePathFactory;

   ScriptService(final ScriptFeatureService scriptFeatureService, final StringResource stringResource, final TreePathFactory treePathFactory) {
      this.scriptFeatureService = scriptFeatureService;
      this.stringResource = stringResource;
      this.treePathFactory = treePathFactory;
   }

   @Override
   public boolean isSupported() {
      return this.scriptFeatureService.isSupported();
   }

   @Override
   public boolean isEnabled(final SettingStore store) {
      return this.scriptFeatureService.isEnabled(store);
   }

   @Override
   public boolean isReady(final StringResource strRes, final SettingStore store, final IssueHandler issueHandler) {
      // No preconditions are checked, so this service never reports itself as not ready.
      return true;
   }

   @Override
   public Dump dump(final StringResource strRes, final SettingStore store, final StorageSystem storageSystem, final CancellationToken cancellationToken, final IssueHandler issueHandler, final Set<MetaDataItem> metaDataItemSet, final BackupDate currentBackupDate, final Optional<BackupDate> lastBackupDate) {
      final ScriptsModel transferModel = this.scriptFeatureService.getTransferModel();
      final ScriptLogicModel scriptLogicModel = this.snapModel(issueHandler, transferModel);
      // Metadata is added before runPre. If serialization fails, the error is only logged and the
      // scripts still run, just without the ScriptsModel.json item.
      this.metaData(transferModel).ifPresent(metaDataItemSet::add);
      // The pre step runs here, during dump, before the ScriptDump is created.
      scriptLogicModel.runPre(cancellationToken);
      return new ScriptDump(scriptLogicModel, cancellationToken);
   }

   @Override
   public String status(final StringResource strRes) {
      return strRes.getString("script.running");
   }

   private Optional<MetaDataItem> metaData(final ScriptsModel model) {
      final String modelName = "ScriptsModel.json";
      try {
         // The metadata path is a single segment named ScriptsModel.json, and its content is the
         // bytes that toBytes returns.
         return Optional.of(new MetaDataItem(this.treePathFactory.create(new String[]{"ScriptsModel.json"}), this.scriptFeatureService.toBytes(model)));
      } catch (final IOException ex) {
         LOGGER.error(this.stringResource.getString("json.failed.read.0"), "ScriptsModel.json", ex);
         return Optional.empty();
      }
   }

   private ScriptLogicModel snapModel(final IssueHandler issueHandler, final ScriptsModel model) {
      // Each call builds a new ScriptLogicModel with its own ShellFactory, tied to this dump's
      // IssueHandler.
      return new ScriptLogicModel(model, this.stringResource, new ShellFactory(this.stringResource), issueHandler);
   }
}
