/*
 * Wraps a native VSS backup-components object so callers can take snapshots for backup or drive a
 * restore. `initialize` sets up COM once. Then `initializeForBackup` or `initializeForRestore`
 * creates the shared `backup` object and sets `writersEnabled`. The query methods,
 * `startBackupSet*` and `createRestoreSet` all read that shared state, so they need one of the
 * initialize methods to have run first. `loadWriterModel` is the exception: it works from XML
 * documents through `vssApi` and does not touch `backup`. `close` releases the backup object when
 * the persistent service allows it, releases the COM resource, and resets both fields.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.common.time.TimeService;
import com.jalvelio.vss.VssBackupSet;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssProvider;
import com.jalvelio.vss.VssProviderModel;
import com.jalvelio.vss.VssRestoreSet;
import com.jalvelio.vss.VssSubcomponentMessageResolver;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.VssWriterComponents;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeModelFactory;
import com.jalvelio.vss.selection.VssComponentRestoreSet;
import com.jalvelio.vss.VssBackupType;
import com.jalvelio.vss.VssWriterMetadata;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.sun.jna.platform.win32.W32Errors;

import java.text.MessageFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main VSS class. Does a bit of abstraction of the native windows API.
 */
public class Win32VssClient implements VssClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(Win32VssClient.class);
    private final StringResource strRes;
    private final Win32Services win32;
    private final VssApi vssApi;
    /**
     * Converts a native writer-metadata object into a `VssWriterMetadata`; both
     * `getWriterMetadataList` and `loadWriterMetadata` go through it.
     */
    private final Win32VssWriterMetadataImportService exportWriterMetadataService = new Win32VssWriterMetadataImportService();
    private final Win32VssWriterComponentsImportService exportWriterComponentsService = new Win32VssWriterComponentsImportService();
    private final VssTreeModelFactory factory;
    private final IssueHandler issueHandler;
    private final Win32VssRetryService win32VssRetryService;
    private final VssPersistentService persistentService;
    private final Win32VssUtilityFunctions vssUtilityFunctions;
    private final VssVolumeProvider vssVolumeProvider;
    /**
     * Stays null until `initialize` runs; `close` sets it back to null, so a later `initialize`
     * creates COM again.
     */
    private Win32VssUtilityFunctions.ComResource comResource = null;
    /**
     * Set by whichever initialize method ran last; it decides whether components are selected for
     * backup or restore, and it is passed on to `startSnapshotSet`.
     */
    private boolean writersEnabled;
    /**
     * Null until an initialize method runs; each initialize call replaces it with a newly created
     * object, and `close` sets it back to null.
     */
    private Win32VssBackupComponents backup = null;

    /**
     * Only `win32`, `strRes`, `vssApi`, `factory` and `issueHandler` are null-checked; the
     * persistent service, utility functions and volume provider are stored as given, and the retry
     * service is built here with its own `TimeService`.
     */
    Win32VssClient(
            StringResource strRes,
            Win32Services win32,
            VssApi vssApi,
            VssTreeModelFactory factory,
            ThreadControl threadControl,
            IssueHandler issueHandler,
            VssPersistentService persistentService,
            Win32VssUtilityFunctions vssUtilityFunctions,
            VssVolumeProvider vssVolumeProvider
    ) {
        this.win32 = Preconditions.checkNotNull(win32, "win32");
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.vssApi = Preconditions.checkNotNull(vssApi, "vssApi");
        this.factory = Preconditions.checkNotNull(factory, "factory");
        this.issueHandler = Preconditions.checkNotNull(issueHandler, "issueHandler");
        this.persistentService = persistentService;
        this.win32VssRetryService = new Win32VssRetryService(threadControl, new TimeService());
        this.vssUtilityFunctions = vssUtilityFunctions;
        this.vssVolumeProvider = vssVolumeProvider;
    }

    void initialize() {
        // Makes repeated calls do nothing while a COM resource is held; COM security is set up
        // only right after COM itself is created.
        if (comResource == null) {
            comResource = vssUtilityFunctions.createInitializedCom();
            vssUtilityFunctions.initializeComSecurity();
        }
    }

    /**
     * Calls the backup components {@code initializeForBackup} method.
     * If writers are enabled, the specified writers are enabled for events.
     * We then preset the required backupType and setup the snapshot context with
     * a call to {@code gatherWriterMetadata} and
     * {@code setContext}.
     * @param cancellationToken Cancellation.
     * @param spec Backup spec.
     */
    @Override
    public void initializeForBackup(CancellationToken cancellationToken, VssBackupSpec spec) {
        Preconditions.checkNotNull(cancellationToken, "cancellationToken");
        Preconditions.checkNotNull(spec, "spec");
        LOGGER.debug("Creating VSS backup components.");
        backup = vssUtilityFunctions.createVssBackupComponents(issueHandler);
        LOGGER.debug("Initializing VSS snapshot for backup.");
        backup.initializeForBackup();
        // On the writer path the order is: enable writers, set the backup state, gather metadata,
        // then set the context; the metadata gathered here is what the writer model and metadata
        // list later read.
        if (spec.isWritersEnabled()) {
            writersEnabled = true;
            // An empty writer array skips `enableWriters`, but the state is still set and metadata
            // is still gathered.
            if (spec.getWriters().length > 0) {
                LOGGER.debug("Enabling VSS writers for events.");
                backup.enableWriters(spec.getWriters());
            }
            LOGGER.debug("Setting VSS backup state with writers.");
            // With writers, the system-state flag and the backup type come from the spec.
            backup.setBackupState(true, spec.isSystemState(), spec.getType(), false);
            LOGGER.debug("Gathering VSS writer metadata.");
            backup.gatherWriterMetadata(cancellationToken);
            LOGGER.debug("Setting VSS snapshot context.");
            // Both snapshot context values come from the persistent service; the writer-enabled
            // and writer-disabled paths use different ones.
            backup.setContext(persistentService.getWriterEnabledContext());
        } else {
            writersEnabled = false;
            LOGGER.debug("Setting VSS backup state without writers.");
            // Without writers, the spec's type and system-state flag are ignored: the state is
            // fixed to FULL with no system state, and no metadata is gathered.
            backup.setBackupState(false, false, VssBackupType.FULL, false);
            LOGGER.debug("Setting VSS snapshot context.");
            backup.setContext(persistentService.getWriterDisabledContext());
        }
    }

    @Override
    public void initializeForRestore(
            CancellationToken cancellationToken,
            String backupComponentDocument,
            UUID[] writersToEnable) {
        Preconditions.checkNotNull(cancellationToken, "cancellationToken");
        Preconditions.checkNotNull(backupComponentDocument, "backupComponentDocument");
        Preconditions.checkNotNull(writersToEnable, "writersToEnable");
        LOGGER.debug("Creating VSS backup components.");
        // Restore creation gets `IssueHandler.empty()`, so issues raised here are not passed to
        // this client's `issueHandler`.
        backup = vssUtilityFunctions.createVssBackupComponents(IssueHandler.empty());
        LOGGER.debug("Initializing VSS for restore.");
        backup.initializeForRestore(backupComponentDocument);
        // A zero-length array leaves writers disabled and gathers no metadata; `createRestoreSet`
        // then selects no components.
        if (writersToEnable.length <= 0) {
            writersEnabled = false;
        } else {
            writersEnabled = true;
            LOGGER.debug("Enabling VSS writers for events.");
            backup.enableWriters(writersToEnable);
            LOGGER.debug("Gathering VSS writer metadata.");
            backup.gatherWriterMetadata(cancellationToken);
        }
    }

    /**
     * Relies on metadata gathered during initialization. Each native metadata object is closed by
     * try-with-resources right after it is converted, so the returned list holds only converted
     * values.
     */
    List<VssWriterMetadata> getWriterMetadataList() {
        int writerCount = backup.getWriterMetadataCount();
        List<VssWriterMetadata> writerMetadataList = Lists.newArrayListWithCapacity(writerCount);
        for (int index=0; index < writerCount; index++) {
            try (Win32VssWriterMetadata writerMetadata = backup.getWriterMetadata(index)) {
                writerMetadataList.add(exportWriterMetadataService.apply(writerMetadata));
            }
        }
        return writerMetadataList;
    }

    /**
     * Returns snapshot provider data.
     * @return Snapshot provider data.
     */
    @Override
    public VssProviderModel getProviderModel() {
        ImmutableList.Builder<VssProvider> consolidatedProviderList = ImmutableList.builder();
        // Both the enumerator and each provider-properties wrapper are closed after being read;
        // the result is an immutable list.
        try (VssEnumObject providerEnumerator = backup.getProviders()) {
            while (providerEnumerator.hasNext()) {
                try (VssProviderProperties next = new VssProviderProperties(providerEnumerator.next())) {
                    consolidatedProviderList.add(new Win32VssProvider(next.getProviderId(), next.getProviderType(),
                            next.getProviderName(), next.getProviderVersion()));
                }
            }
        }
        return new Win32VssProviderModel(consolidatedProviderList.build());
    }

    /**
     * Returns a collection of available providers.
     * @return A collection of available providers.
     */
    VssEnumObject getProviders() {
        // Unlike `getProviderModel`, this hands back the raw enumerator, so closing it falls to
        // the caller.
        return backup.getProviders();
    }

    /**
     * Returns writers attached to this machine.
     * @return Writers attached to this machine.
     */
    @Override
    public VssTreeModel getWriterModel() {
        return factory.create(getWriterMetadataList());
    }

    /**
     * Parses one writer-metadata XML document: the native call writes a handle into `ref`; a
     * failed HRESULT throws a localized VSS error before any wrapper is created, and otherwise the
     * wrapper is closed once it has been converted.
     */
    private VssWriterMetadata loadWriterMetadata(String xml) {
        AtomicLong ref = new AtomicLong();
        int hr = vssApi.createVssExamineWriterMetadata(xml, ref);
        if (W32Errors.FAILED(hr)) {
            throw VssErrors.resolveVSS(strRes, strRes.getString("vssapi.createvssexaminewritermetadata"), hr);
        }
        VssExamineWriterMetadata vssExamineWriterMetadata = new VssExamineWriterMetadata(win32, ref.get());

        try (Win32VssWriterMetadata writerMetadata = new Win32VssWriterMetadata(strRes, win32, vssExamineWriterMetadata)) {
            return exportWriterMetadataService.apply(writerMetadata);
        }
    }

    @Override
    public VssTreeModel loadWriterModel(Iterable<String> documents) {
        // Keeps the order of the documents; if any document fails to load, the exception
        // propagates and nothing is returned.
        List<VssWriterMetadata> writerMetadataList = Lists.newArrayList();
        for (String document : documents) {
            VssWriterMetadata vssWriterMetadata = loadWriterMetadata(document);
            writerMetadataList.add(vssWriterMetadata);
        }
        return factory.create(writerMetadataList);
    }

    /**
     * Returns list of available writer components.
     * @return A list of writer components.
     */
    @Override
    public List<VssWriterComponents> getWriterComponentsList() {
        // Follows the same pattern as the metadata list: the count comes from `backup`, and each
        // native components object is closed after conversion.
        int writerCount = backup.getWriterComponentsCount();
        List<VssWriterComponents> writerComponentsList = Lists.newArrayListWithCapacity(writerCount);
        for (int index=0; index < writerCount; index++) {
            try (Win32VssWriterComponents writerComponents = backup.getWriterComponents(index)) {
                writerComponentsList.add(exportWriterComponentsService.apply(writerComponents));
            }
        }
        return writerComponentsList;
    }

    /**
     * Starts creating a snapshot of the given components.
     *
     * @param components Components to backup.
     * @return A snapshot set ready to go.
     */
    @Override
    public VssBackupSet startBackupSet(List<VssWriterComponentId> components, VssComponentMessageResolver componentAdded) {
        // Providers are logged and components added before the snapshot set starts;
        // `persistentService::store` is passed so the snapshot set can hand its result to the
        // persistent service.
        logProviders(vssVolumeProvider);
        addBackupComponents(components, componentAdded);
        LOGGER.info(strRes.getString("vss.snapshot.set.creation.started"));
        return backup.startSnapshotSet(writersEnabled, components, vssVolumeProvider, issueHandler, persistentService::store);
    }

    /**
     * Starts creating a snapshot of the given components. If the snapshot cannot be created,
     * we will retry for a while, sending status updates along the way.
     *
     * @param components Components to backup.
     * @return A snapshot set ready to go.
     */
    @Override
    public VssBackupSet startBackupSetWithRetries(
            List<VssWriterComponentId> components,
            VssComponentMessageResolver componentAdded,
            CancellationToken cancellationToken,
            StatusText statusText
    ) {
        logProviders(vssVolumeProvider);
        addBackupComponents(components, componentAdded);
        LOGGER.info(strRes.getString("vss.snapshot.set.creation.started"));
        // The timeout is read with an empty issue handler, so any issues raised while reading it
        // do not reach this client's handler.
        int createVssTimeout = vssUtilityFunctions.getCreateVssTimeout(IssueHandler.empty());
        return win32VssRetryService
                .createRetryScope(createVssTimeout, timeInMillis -> {
                    // update message for user with the remaining seconds until time out
                    int secondsToTimeOut = Math.max(0, (int) ((timeInMillis - System.currentTimeMillis() + 999) / 1000));
                    statusText.set(StatusLevel.ERROR, strRes.format("vss.snapshot.set.creation.retrying.0", secondsToTimeOut));
                }, cancellationToken)
                .run(() -> backup.startSnapshotSet(writersEnabled, components, vssVolumeProvider, issueHandler, persistentService::store));
    }

    /**
     * The parameter shadows the field of the same name; both callers pass that field.
     */
    private void logProviders(VssVolumeProvider vssVolumeProvider) {
        LOGGER.info(strRes.getString("vss.provider.list.title"));
        vssVolumeProvider.getAvailableProviders().forEach(provider -> LOGGER.info(MessageFormat.format("{0} ({1})", provider.getName(), provider.getId())));
    }

    private void addBackupComponents(List<VssWriterComponentId> components, VssComponentMessageResolver componentAdded) {
        // With writers disabled the list is ignored here, but it is still passed to
        // `startSnapshotSet`.
        if (writersEnabled) {
            LOGGER.debug("Selecting writer components for vss backup.");
            for (VssWriterComponentId vssWriterComponentId : components) {
                backup.addComponent(vssWriterComponentId);
                // A resolver that returns an empty Optional leads to nothing being logged for that
                // component.
                componentAdded.resolve(vssWriterComponentId).ifPresent(LOGGER::info);
            }
        }
    }

    @Override
    public VssRestoreSet createRestoreSet(VssComponentRestoreSet componentSet, VssComponentMessageResolver componentAdded, VssSubcomponentMessageResolver subcomponentAdded) {
        // Each component is marked for restore before its subcomponents are added under the
        // writer's class id; with writers disabled nothing is selected, but a restore set is still
        // returned.
        if (writersEnabled) {
            LOGGER.debug("Selecting writer components for vss restore.");
            for (VssComponentRestoreSet.Entry entry : componentSet.getComponents()) {
                VssWriterComponentId componentId = entry.getComponentId();
                componentAdded.resolve(componentId).ifPresent(LOGGER::info);

                backup.setSelectedForRestore(componentId, true);
                for (VssWriterComponentId subcomponentId : entry.getSubComponentIds()) {
                    subcomponentAdded.resolve(subcomponentId, componentId).ifPresent(LOGGER::info);
                    backup.addRestoreSubComponent(componentId.getWriterId().getClassId(), componentId, subcomponentId);
                }
            }
        }
        // The restore set keeps its own reference to `backup`, so a later `close()` on this client
        // may close the object that the restore set still uses.
        return new Win32VssRestoreSet(strRes, issueHandler, backup, componentSet);
    }

    @Override
    public void close() {
        // The inner try-with-resources closes `comResource` even if `backup.close()` throws; a
        // null resource is skipped by the language. The finally block clears both fields in every
        // case.
        try {
            try (Win32VssUtilityFunctions.ComResource ignored = comResource) {
                // `backup` is closed only when the persistent service says so; otherwise it is
                // left open, and its reference is dropped.
                if (backup != null && persistentService.shouldClose()) {
                    backup.close();
                }
            }
        } finally {
            backup = null;
            comResource = null;
        }
    }
}
