/*
 * Runs user scripts around a backup. Impl acts as a dump step: it records the script configuration
 * as metadata and runs the pre script. ForWindows and ForNix also wrap a volume snapshot set, so
 * that configured scripts run before and after the snapshot starts and again when it completes or
 * aborts. Both paths read the model from ScriptFeatureService and create a new ScriptExecutor
 * bound to the caller's IssueHandler. ExecCreator turns each script entry into a Runnable, and
 * disabled or absent entries become no-ops. A failing script is logged and does not stop the
 * snapshot sequence.
 */
package com.jalvelio.service.script;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.scripts.ScriptTaskModel;
import com.jalvelio.dto.scripts.ScriptsModel;
import com.jalvelio.dto.scripts.SimpleScriptModel;
import com.jalvelio.dump.Dump;
import com.jalvelio.dump.DumpService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.volsnap.VolumeSnapshotDecoratorService;
import com.jalvelio.vss.VssBackupSet;
import com.google.common.util.concurrent.Runnables;
import com.talrotro.telemetry.TelemetrySession;
import com.talrotro.volsnap.snapshot.BackupSnapshotSet;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;

class ScriptService {

    /**
     * Holds the shared dump behaviour. The two nested subclasses add snapshot decoration and
     * differ only in the snapshot set type they wrap and the decorator factory they call.
     */
    private static class Impl implements DumpService {
        private static final Logger LOGGER = LoggerFactory.getLogger(ScriptService.class);

        private final ScriptExecutorService scriptExecutorService;
        private final ScriptFeatureService scriptFeatureService;
        private final StringResource stringResource;
        private final TreePathFactory treePathFactory;
        private final Path scriptModelPath;

        Impl(final ScriptExecutorService scriptExecutorService,
             final ScriptFeatureService scriptFeatureService,
             StringResource stringResource,
             TreePathFactory treePathFactory,
             Path scriptModelPath) {
            this.scriptExecutorService = scriptExecutorService;
            this.scriptFeatureService = scriptFeatureService;
            this.stringResource = stringResource;
            this.treePathFactory = treePathFactory;
            this.scriptModelPath = scriptModelPath;
        }

        @Override
        public boolean isSupported() {
            return scriptFeatureService.isSupported();
        }

        @Override
        public boolean isEnabled(SettingStore settingStore) {
            return scriptFeatureService.isEnabled(settingStore);
        }

        @Override
        public boolean isReady(
                StringResource stringResource,
                SettingStore settingStore,
                IssueHandler issueHandler) {
            // No precondition is checked, so this step always reports ready. Whether it runs
            // depends on isSupported and isEnabled.
            return true;
        }

        @Override
        public Dump dump(
                StringResource stringResource,
                SettingStore settingStore,
                StorageSystem storageSystem,
                CancellationToken cancellationToken,
                TelemetrySession telemetrySession,
                IssueHandler issueHandler,
                Set<MetaDataItem> metaDataItemSet,
                BackupDate backupDate,
                Optional<BackupInfo> backupInfoOptional,
                Map<String, String> map,
                FileRedirectTracker fileRedirectTracker) {
            // The model is read once and shared by the logic model and the metadata. The metadata
            // item is added before the pre script runs, so it is recorded even if runPre throws.
            ScriptsModel scriptsModel = scriptFeatureService.getTransferModel();
            ScriptLogicModel scriptLogicModel = snapModel(issueHandler, scriptsModel);
            metaData(scriptsModel).ifPresent(metaDataItemSet::add);
            scriptLogicModel.runPre(cancellationToken);
            // The returned dump holds the same logic model and cancellation token that were used
            // for the pre script.
            return new ScriptDump(scriptLogicModel, cancellationToken);
        }

        @Override
        public String status(StringResource stringResource) {
            return stringResource.getString("script.running");
        }

        /**
         * Stores the model's JSON under a tree path built from the model file path, so the backup
         * carries the configuration that was in effect.
         */
        private Optional<MetaDataItem> metaData(ScriptsModel scriptsModel) {
            final String modelName = "ScriptsModel.json";
            try {
                return Optional.of(new MetaDataItem(treePathFactory.parse(scriptModelPath.toString()),
                        scriptFeatureService.toBytes(scriptsModel)));
            } catch (IOException ie) {
                // A serialization failure is only logged. The dump continues without the metadata
                // item.
                LOGGER.error(stringResource.format("json.failed.read.0",
                                modelName), ie);
            }
            return Optional.empty();
        }

        private ScriptLogicModel snapModel(
                IssueHandler issueHandler,
                ScriptsModel model
        ) {
            // A new executor is created for each call, so issues from scripts go to the
            // IssueHandler of this dump.
            return new ScriptLogicModel(
                    model,
                    stringResource,
                    scriptExecutorService.createExecutor(issueHandler));
        }
    }

    /**
     * Spring's Order annotation gives this bean precedence 1 among ordered beans of the same type;
     * lower values are ordered first.
     */
    @Order(1)
    static class ForWindows extends Impl implements VolumeSnapshotDecoratorService<VssBackupSet> {
        ForWindows(final ScriptExecutorService scriptExecutorService,
                   final ScriptFeatureService scriptFeatureService,
                   final StringResource stringResource,
                   TreePathFactory treePathFactory,
                   Path scriptModelPath) {
            super(scriptExecutorService, scriptFeatureService, stringResource, treePathFactory, scriptModelPath);
        }

        @Override
        public VssBackupSet forSnapshotSet(
                IssueHandler issueHandler,
                CancellationToken cancellationToken,
                VssBackupSet snapshotSet) {
            // The model and executor are fetched on each call, so a configuration saved between
            // backups applies to the next snapshot set. If the model has no backup entry, the set
            // is returned unwrapped, although an executor has still been created.
            final ScriptsModel scriptsModel = super.scriptFeatureService.getTransferModel();
            final ScriptExecutor scriptExecutor = super.scriptExecutorService.createExecutor(issueHandler);
            return scriptsModel.getBackup().map(
                            m -> applyBackupScriptsTo(
                                    snapshotSet,
                                    new ExecCreator(super.stringResource, scriptExecutor, cancellationToken),
                                    m))
                    .orElse(snapshotSet);
        }

        private static VssBackupSet applyBackupScriptsTo(
                VssBackupSet snapshotSet,
                ExecCreator execCreator,
                ScriptTaskModel model) {
            // One close Runnable is built for each snapshot set and passed to both the done hook
            // and the abort hook.
            return SnapshotSetServiceDecorator.forVssSnapshotSet(snapshotSet,
                    getScripts(execCreator, model, makeAfterSnapshotClose(execCreator, model)));
        }
    }

    @Order(1)
    static class ForNix extends Impl implements VolumeSnapshotDecoratorService<BackupSnapshotSet> {
        ForNix(final ScriptExecutorService scriptExecutorService,
               final ScriptFeatureService scriptFeatureService,
               final StringResource stringResource,
               TreePathFactory treePathFactory,
               Path scriptModelPath) {
            super(scriptExecutorService, scriptFeatureService, stringResource, treePathFactory, scriptModelPath);
        }

        @Override
        public BackupSnapshotSet forSnapshotSet(
                IssueHandler issueHandler,
                CancellationToken cancellationToken,
                BackupSnapshotSet snapshotSet) {
            final ScriptsModel scriptsModel = super.scriptFeatureService.getTransferModel();
            final ScriptExecutor scriptExecutor = super.scriptExecutorService.createExecutor(issueHandler);
            return scriptsModel.getBackup().map(
                            m -> applyBackupScriptsTo(
                                    snapshotSet,
                                    new ExecCreator(super.stringResource, scriptExecutor, cancellationToken),
                                    m))
                    .orElse(snapshotSet);
        }

        private static BackupSnapshotSet applyBackupScriptsTo(
                BackupSnapshotSet snapshotSet,
                ExecCreator execCreator,
                ScriptTaskModel model) {
            return SnapshotSetServiceDecorator.forNonVssSnapshotSet(
                    snapshotSet,
                    getScripts(execCreator, model, makeAfterSnapshotClose(execCreator, model)));
        }
    }

    /**
     * An absent close script becomes a no-op. A disabled one becomes a no-op through
     * createScriptExecutor. Either result is then wrapped by runOnce.
     */
    private static Runnable makeAfterSnapshotClose(ExecCreator execCreator, ScriptTaskModel model) {
        return com.jalvelio.common.Runnables.runOnce(
                model.getAfterSnapshotClose()
                        .map(execCreator::createScriptExecutor)
                        .orElse(Runnables.doNothing()));
    }

    /**
     * Only the snapshot hooks are wired here. The model's pre and post entries are not read; the
     * pre script is run by dump instead.
     */
    private static SnapshotSetServiceDecorator.Scripts getScripts(ExecCreator execCreator, ScriptTaskModel model, Runnable afterSnapshotClose) {
        // A single no-op instance fills any before-start or after-start slot whose script is
        // absent.
        final Runnable donothing = Runnables.doNothing();
        return SnapshotSetServiceDecorator.scripts()
                .beforeSnapshotStart(
                        model.getBeforeSnapshotStart()
                                .map(execCreator::createScriptExecutor)
                                .orElse(donothing))
                .afterSnapshotStart(
                        model.getAfterSnapshotStart()
                                .map(execCreator::createScriptExecutor)
                                .orElse(donothing))
                // afterSnapshotClose is wrapped in runOnce, so done and abort together run it only once
                .afterSnapshotDone(afterSnapshotClose)
                .afterSnapshotAbort(afterSnapshotClose);
    }

    /**
     * Bundles the string resource, executor and cancellation token, so each model entry becomes a
     * Runnable through a single method reference.
     */
    private static class ExecCreator {
        private final StringResource stringResource;
        private final ScriptExecutor scriptExecutor;
        private final CancellationToken cancellationToken;

        ExecCreator(final StringResource stringResource,
                    final ScriptExecutor scriptExecutor,
                    final CancellationToken cancellationToken) {
            this.stringResource = stringResource;
            this.scriptExecutor = scriptExecutor;
            this.cancellationToken = cancellationToken;
        }

        /**
         * The enabled check happens when the Runnable is built, not when it runs, so a later
         * change to the model does not affect this Runnable.
         */
        private Runnable createScriptExecutor(final SimpleScriptModel command) {
            if (!command.isEnabled()) {
                return Runnables.doNothing();
            } else {
                return () -> {
                    Impl.LOGGER.info(stringResource.format("script.backup.start"));
                    // runScript can throw CancelledException after an interrupt. That exception
                    // propagates out of the Runnable to whichever snapshot hook called it.
                    ScriptExecutor.ExecResult result =
                            scriptExecutor.runScript(
                                    command.getCommand(),
                                    cancellationToken);
                    // A failed result is logged at info level and the Runnable returns normally,
                    // so the next snapshot stage still runs. The executor has already passed the
                    // issue to the handler.
                    if (result.isSuccess()) {
                        Impl.LOGGER.info(stringResource.format("script.backup.end"));
                    } else {
                        Impl.LOGGER.info(stringResource.format("script.backup.continuing"));
                    }
                };
            }
        }
    }
}
