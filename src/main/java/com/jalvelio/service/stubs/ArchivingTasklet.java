/*
 * Runs through a series of checks, and any of them can end the run early through result(0) after
 * recording an error: feature support, the licence, account resolution, the rehydration service,
 * and finally whether an online backup exists. Once past them it opens the storage view, the
 * backup twice and the archive. It builds one mount for each storage mount and one offline mount
 * for each path found only in the archive, then merges each mount in turn while adding up new
 * stubs and freed bytes for the analysis. Cancellation is checked between the phases. Each normal
 * return goes through result, which logs the summary and sets the warning and error flags.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.common.issue.Level;
import com.jalvelio.dto.stubs.StubTransferModel;
import com.jalvelio.dto.tasks.GenericServiceTaskSuccess;
import com.jalvelio.dto.tasks.TaskStatusGenericProgress;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.tasks.Tasklet;
import com.jalvelio.settings.SettingStore;
import com.talrotro.archiving.ArchivingFeature;
import com.talrotro.archiving.RehydrationServiceAccount;
import com.talrotro.archiving.RehydrationServiceClient;
import com.talrotro.archiving.RehydrationServiceFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One archiving run: checks that archiving is supported and licensed, resolves the backup account
 * and makes sure the rehydration service runs for it, since no stub may be made or brought back
 * without it. Then each volume of the most recent online backup is merged with the most recent
 * archive: files not accessed for the lag duration whose data the backup holds are stubbed, and the
 * archive's stubs are kept, marked changed or given up. A volume the archive holds and the backup
 * does not is offline: its stubs are kept as they are.
 */
class ArchivingTasklet implements Tasklet {
    private static final Logger LOGGER = LoggerFactory.getLogger(ArchivingTasklet.class);

    private final StringResource strRes;
    private final ArchivingTaskInput input;
    private final IssueCollector issueCollector;
    private final CancellationToken cancellationToken;
    private final StatusText statusText;
    private final ArchivingFeature archivingFeature;
    private final FeatureLicenceCheck featureLicenceCheck;
    private final BackupAccountResolver backupAccountResolver;
    private final RehydrationServiceFactory rehydrationServiceFactory;
    private final ArchivingTaskResultLogger resultLogger;
    /**
     * The run's fixed start time. It dates the analysis in epoch seconds and is given to the stub
     * candidate selector.
     */
    private final Instant startTime;
    private final ArchivingEntityStores entityStores;
    private final SecurityServiceProvider securityServiceProvider;
    private final TreePathFactory treePathFactory;
    private final ItemStubControl stubControl;
    /**
     * Stays empty until the account is resolved. After that it holds this run's analysis
     * messenger.
     */
    private final ArchivingTaskMessenger.AnalysisMessenger.Holder analysisMessengerHolder;

    ArchivingTasklet(StringResource strRes, ArchivingTaskInput input, IssueCollector issueCollector,
                     CancellationToken cancellationToken, StatusText statusText, ArchivingFeature archivingFeature,
                     FeatureLicenceCheck featureLicenceCheck, BackupAccountResolver backupAccountResolver,
                     RehydrationServiceFactory rehydrationServiceFactory, ArchivingTaskResultLogger resultLogger,
                     Instant startTime, ArchivingEntityStores entityStores,
                     SecurityServiceProvider securityServiceProvider, TreePathFactory treePathFactory,
                     ItemStubControl stubControl, ArchivingTaskMessenger.AnalysisMessenger.Holder analysisMessengerHolder) {
        this.strRes = strRes;
        this.input = input;
        this.issueCollector = issueCollector;
        this.cancellationToken = cancellationToken;
        this.statusText = statusText;
        this.archivingFeature = archivingFeature;
        this.featureLicenceCheck = featureLicenceCheck;
        this.backupAccountResolver = backupAccountResolver;
        this.rehydrationServiceFactory = rehydrationServiceFactory;
        this.resultLogger = resultLogger;
        this.startTime = startTime;
        this.entityStores = entityStores;
        this.securityServiceProvider = securityServiceProvider;
        this.treePathFactory = treePathFactory;
        this.stubControl = stubControl;
        this.analysisMessengerHolder = analysisMessengerHolder;
    }

    @Override
    public Result execute() throws Exception {
        // An unsupported feature is recorded as an error issue rather than thrown. The run then
        // returns with zero mounts and is never checked for a licence.
        if (!archivingFeature.isSupported()) {
            issueCollector.handle(Issue.error("stublet.archiving.not.supported"));
            return result(0);
        }
        featureLicenceCheck.check();
        LOGGER.info(strRes.format("stublet.options.0", input.getOptions().isDryRun()));

        statusText.set(StatusLevel.INFO, strRes.getString("resolving.account"));
        BackupAccountResolver.Result account = backupAccountResolver.resolve();
        // Until this point the holder has no analysis messenger. From here on it has one bound to
        // this run's start second and the resolved account's credentials.
        ArchivingAnalysisMessenger analysis = new ArchivingAnalysisMessenger(startTime.getEpochSecond(),
                account.getCredentials(), account.getStorageServer().getAnalysisManager());
        analysisMessengerHolder.set(analysis);
        cancellationToken.check();

        statusText.set(StatusLevel.INFO, strRes.getString("stublet.checking.rehydration.service"));
        // The client is used only to verify the service and log its versions, and it is closed
        // before any backup or archive is read.
        try (RehydrationServiceClient client = rehydrationServiceFactory.create()) {
            // An unknown endpoint ends the check at once, so isRunning is asked only when the
            // endpoint is known. Either failure stops the run with zero mounts.
            if (!client.isEndPointKnown() || !client.isRunning()) {
                issueCollector.handle(Issue.error("stublet.rehydration.service.not.running"));
                return result(0);
            }
            // The installation status is requested for the platform's main account server host
            // together with the account credentials. Only its two versions are used, and only for
            // logging.
            RehydrationServiceClient.InstallationStatus status = client.getInstallationStatus(
                    RehydrationServiceAccount.from(account.getStoragePlatform().getMainAccountServerHost(),
                            account.getCredentials()));
            LOGGER.info(strRes.format("stublet.rehydration.service.version.0.driver.1",
                    status.getVersion(), status.getDriverVersion()));
        }
        cancellationToken.check();

        AccountCredentials credentials = account.getCredentials();
        StorageServer server = account.getStorageServer();
        SettingStore settingStore = input.getSettingStore();
        statusText.set(StatusLevel.INFO, strRes.getString("stublet.finding.most.recent.backup"));
        Optional<BackupInfo> backup = entityStores.getMostRecentBackup(settingStore, input.getAccountInfo(),
                credentials, server, cancellationToken);
        // A missing online backup stops the run, but a missing archive does not: it becomes
        // ArchiveInput.EMPTY below.
        if (!backup.isPresent()) {
            issueCollector.handle(Issue.error("stublet.no.online.backup"));
            return result(0);
        }
        Optional<ArchiveInfo> archive = entityStores.getMostRecentArchive(settingStore, credentials, server,
                cancellationToken);
        cancellationToken.check();

        StubTransferModel model = archivingFeature.getTransferModel();
        // Both selectors are built from the same transfer model and tree path factory. The
        // rehydrate selector gets a folder selection made from that model, together with the run's
        // options.
        StubCandidateSelector stubCandidateSelector = new StubCandidateSelector(startTime, model, treePathFactory);
        RehydrateCandidateSelector rehydrateCandidateSelector = new RehydrateCandidateSelector(input.getOptions(),
                new StubCandidateSelector.FolderSelection(model, treePathFactory));
        int mountCount = 0;
        int newStubs = 0;
        long freedBytes = 0;
        // All five resources are closed in reverse order when the block ends, even on an
        // exception. The backup is opened as two separate index inputs, so stubbing and
        // rehydration each read through their own instance.
        try (StorageInput storageInput = new BackupStorageInput(securityServiceProvider, backup.get());
             BackupInput backupForStubbing = new IndexBackupInput(securityServiceProvider, backup.get(), cancellationToken);
             BackupInput backupForRehydration = new IndexBackupInput(securityServiceProvider, backup.get(), cancellationToken);
             ArchiveInput archiveInput = archive.isPresent()
                     ? new IndexArchiveInput(securityServiceProvider, archive.get()) : ArchiveInput.EMPTY;
             ArchiveOutput archiveOutput = ArchiveOutput.EMPTY) {
            List<StubMount> mounts = new ArrayList<>();
            // Index i pairs the i-th storage mount with the i-th mount of both backup inputs. This
            // requires the three lists to have the same mounts in the same order.
            for (int i = 0; i < storageInput.getMounts().size(); i++) {
                TreePath path = storageInput.getMounts().get(i).getPath();
                // When the archive has no mount at this path, archiveMount supplies an empty one,
                // so every online mount has an archive side.
                mounts.add(new StubMount(path, StubMount.State.ONLINE, storageInput.getMounts().get(i),
                        archiveMount(archiveInput, path), backupForStubbing.getMounts().get(i),
                        backupForRehydration.getMounts().get(i), archiveOutput.createMount(path),
                        stubCandidateSelector, rehydrateCandidateSelector));
            }
            // Archive mounts are compared with the mounts built so far by TreePath equality. A
            // path found in both appears once, as ONLINE. A path only in the archive is added as
            // OFFLINE, with an empty storage mount and the same empty backup mount used for both
            // stubbing and rehydration.
            for (ArchiveInput.Mount archived : archiveInput.getMounts()) {
                if (mounts.stream().noneMatch(mount -> mount.getPath().equals(archived.getPath()))) {
                    BackupInput.Mount noBackup = BackupInput.Mount.empty(archived.getPath(),
                            BackupInput.Mount.FinderForStubbing.EMPTY, BackupInput.Mount.FinderForRehydration.EMPTY);
                    mounts.add(new StubMount(archived.getPath(), StubMount.State.OFFLINE,
                            StorageInput.Mount.empty(archived.getPath()), archived, noBackup, noBackup,
                            archiveOutput.createMount(archived.getPath()),
                            stubCandidateSelector, rehydrateCandidateSelector));
                }
            }
            // Mounts are merged one at a time in list order, so the online mounts come first and
            // then the offline ones. Each is closed when its iteration ends, whether the merge
            // returns or throws.
            for (StubMount mount : mounts) {
                try (StubMount stubMount = mount) {
                    String started = stubMount.getState().getMountStartMessage().format(strRes, stubMount.getPath());
                    statusText.set(StatusLevel.INFO, started);
                    LOGGER.info(started);
                    MergeCalculation merge = new MergeCalculation(stubMount, input.getOptions(),
                            credentials.getAccountId(), stubControl, issueCollector, cancellationToken);
                    merge.run();
                    // Totals are added only after merge.run returns, and mountCount counts only
                    // the mounts that finished, offline ones included.
                    newStubs += merge.getNewStubs();
                    freedBytes += merge.getFreedBytes();
                    LOGGER.info(stubMount.getState().getMountEndMessage().format(strRes, stubMount.getPath()));
                    mountCount++;
                }
            }
            // The archive is made only where the output can store one.
            archiveOutput.commit().ifPresent(interimArchive -> interimArchive.upload().close());
        }
        // The totals reach the analysis only after every mount and the commit have finished. If an
        // exception comes earlier, they stay at zero.
        analysis.stubbed(newStubs, freedBytes);
        LOGGER.info(strRes.format("stublet.new.stubs.0.freed.1", newStubs, BytesToSize.format(freedBytes)));
        return result(mountCount);
    }

    /**
     * A linear search by path equality that returns the first match. A path with no match gets an
     * empty mount rather than null.
     */
    private static ArchiveInput.Mount archiveMount(ArchiveInput archiveInput, TreePath path) {
        for (ArchiveInput.Mount mount : archiveInput.getMounts()) {
            if (mount.getPath().equals(path)) {
                return mount;
            }
        }
        return ArchiveInput.Mount.empty(path);
    }

    /**
     * The two flags are independent. For example, one warning and no other issue gives warnings
     * true and errors false. The success object is always the generic one, whatever issues were
     * collected.
     */
    private Result result(int mountCount) {
        List<Issue> issues = issueCollector.getIssues();
        resultLogger.logResults(mountCount, issues);
        boolean warnings = issues.stream().anyMatch(issue -> issue.getLevel() == Level.warning);
        boolean errors = issues.stream().anyMatch(issue -> issue.getLevel() != Level.warning);
        return new Result(warnings, errors, new GenericServiceTaskSuccess(), issues);
    }

    @Override
    public TaskStatusValue getStatus() {
        // Returns a new generic progress object on each call and reads none of the run's state.
        return new TaskStatusGenericProgress();
    }
}
