/*
 * Runs one Volume Shadow Copy session over COM for backup or restore. `initialize` sets up COM
 * once. `initializeForBackup` or `initializeForRestore` then creates the backup components held in
 * `backup` and records `writersEnabled`. The metadata, provider, component, backup-set and
 * restore-set methods all work on that shared `backup` object, so one of those initializers must
 * run first. `close` releases the backup components and the COM resource and resets both fields to
 * null.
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

public class Win32VssClient implements VssClient {
	private final static Logger LOGGER = LoggerFactory.getLogger(Win32VssClient.class);

	// Dependencies
	private final StringResource strRes;
	private final Win32Services win32;
	private final VssApi vssApi;
	/**
	 * Each converter turns a native writer object into a model object while the native object is
	 * still open; callers close the native object right after conversion.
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
	 * Stays null until `initialize`; `close` resets it, so a later `initialize` creates COM again.
	 */
	private Win32VssUtilityFunctions.ComResource comResource = null;
	
	/**
	 * Indicate whether VSS writers are enabled for currently backup
	 */
	private boolean writersEnabled;
	
	/**
	 * Replaced on every `initializeForBackup`/`initializeForRestore` call and nulled by `close`.
	 */
	private Win32VssBackupComponents backup = null;

	Win32VssClient(StringResource strRes, Win32Services win32, VssApi vssApi, VssTreeModelFactory factory, ThreadControl threadControl, IssueHandler issueHandler, VssPersistentService persistentService, Win32VssUtilityFunctions vssUtilityFunctions, VssVolumeProvider vssVolumeProvider) {
		this.win32 = Preconditions.checkNotNull(win32, "win32");
		this.strRes = Preconditions.checkNotNull(strRes, "strRes");
		this.vssApi = Preconditions.checkNotNull(vssApi, "vssApi");
		this.factory = Preconditions.checkNotNull(factory, "factory");
		this.issueHandler = Preconditions.checkNotNull(issueHandler, "issueHandler");
		this.persistentService = persistentService;
		// The retry service is built here with a new `TimeService` rather than injected.
		this.win32VssRetryService = new Win32VssRetryService(threadControl, new TimeService());
		this.vssUtilityFunctions = vssUtilityFunctions;
		this.vssVolumeProvider = vssVolumeProvider;
	}

	/**
	 * Initialize Microsoft COM and VSS.
	 */
	void initialize() {
		// The null check makes repeated calls do nothing: COM and its security are set up once
		// until `close` clears the resource.
		if (comResource == null) {
			comResource = vssUtilityFunctions.createInitializedCom();
			vssUtilityFunctions.initializeComSecurity();
		}
	}

	/**
	 * Initialize for backup and the writers.
	 * 
	 * @param cancellationToken The cancellation token, used while gathering writer metadata
	 */
	@Override
	public void initializeForBackup(CancellationToken cancellationToken, VssBackupSpec spec) {
		Preconditions.checkNotNull(cancellationToken, "cancellationToken");
		Preconditions.checkNotNull(spec, "spec");
		
		LOGGER.debug("Creating VSS backup components.");
        // Backup components report to the client's issue handler here, whereas the restore path
        // uses `IssueHandler.empty()`.
        backup = vssUtilityFunctions.createVssBackupComponents(issueHandler);
		
		LOGGER.debug("Initializing VSS snapshot for backup.");
		backup.initializeForBackup();
		
		if (spec.isWritersEnabled()) {
			writersEnabled = true;
			// An empty writer array skips `enableWriters`, but backup state, metadata gathering
			// and context are still set up with writers.
			if (spec.getWriters().length > 0) {
				LOGGER.debug("Enabling VSS writers for events.");
				backup.enableWriters(spec.getWriters());
			}

			LOGGER.debug("Setting VSS backup state with writers.");
			// Only this branch takes the system-state flag and backup type from the spec; the last
			// argument is `false` in both branches.
			backup.setBackupState(true, spec.isSystemState(), spec.getType(), false);

			LOGGER.debug("Gathering VSS writer metadata.");
			backup.gatherWriterMetadata(cancellationToken);
			// Each call of the factory creates separate backup components that report to
			// `IssueHandler.empty()` instead of the client's handler.
			backup.setFreezeMonitorFactory(() -> vssUtilityFunctions.createVssBackupComponents(IssueHandler.empty()));

			LOGGER.debug("Setting VSS snapshot context.");
			// The persistent service supplies one context for writer-enabled snapshots and another
			// for writer-disabled ones.
			backup.setContext(this.persistentService.getWriterEnabledContext());
		} else  {
			writersEnabled = false;

			LOGGER.debug("Setting VSS backup state without writers.");
			// Without writers, the spec's type is ignored and the state is always FULL with all
			// flags false.
			backup.setBackupState(false, false, VssBackupType.FULL, false);
			LOGGER.debug("Setting VSS snapshot context.");
			backup.setContext(this.persistentService.getWriterDisabledContext());
		}
	}

	/**
	 * Initialize for restore and the writers.
	 * 
	 * @param cancellationToken The cancellation token, used while gathering writer metadata
	 */
	@Override
	public void initializeForRestore(CancellationToken cancellationToken, String backupComponentDocument, UUID[] writersToEnable) {
		Preconditions.checkNotNull(cancellationToken, "cancellationToken");
		Preconditions.checkNotNull(backupComponentDocument, "backupComponentDocument");
		Preconditions.checkNotNull(writersToEnable, "writersToEnable");
		
		LOGGER.debug("Creating VSS backup components.");
		backup = vssUtilityFunctions.createVssBackupComponents(IssueHandler.empty());

		LOGGER.debug("Initializing VSS for restore.");
		backup.initializeForRestore(backupComponentDocument);
		
		// Restore infers `writersEnabled` from the array length. With an empty array,
		// `createRestoreSet` later selects no components.
		if  (writersToEnable.length > 0) {
			this.writersEnabled = true;
			LOGGER.debug("Enabling VSS writers for events.");
			backup.enableWriters(writersToEnable);
			
			LOGGER.debug("Gathering VSS writer metadata.");
			backup.gatherWriterMetadata(cancellationToken);
		} else {
			this.writersEnabled = false;
		}
	}

	List<VssWriterMetadata> getWriterMetadataList() {
		// Each native metadata object is closed by try-with-resources as soon as it has been
		// converted, so the list holds only converted objects.
		int count = backup.getWriterMetadataCount();
		List<VssWriterMetadata> list = Lists.newArrayListWithCapacity(count);

		for (int i = 0; i < count; ++i) {
			try (Win32VssWriterMetadata writerMetadata = backup.getWriterMetadata(i)) {
				list.add(exportWriterMetadataService.apply(writerMetadata));
			}
		}

		return list;
	}
	
	public VssProviderModel getProviderModel() {
		ImmutableList.Builder<VssProvider> listBuilder = ImmutableList.builder();
		// The enumerator and every properties object are closed after their id, type, name and
		// version are copied into a `Win32VssProvider`.
		try (VssEnumObject enumObject = backup.getProviders()) {
			while (enumObject.hasNext()) {
				try (VssProviderProperties props = new VssProviderProperties((VssObjectPropertiesHolder) enumObject.next())) {
					listBuilder.add(new Win32VssProvider(props.getProviderId(), props.getProviderType(), props.getProviderName(), props.getProviderVersion()));
				}
			}
		}
		return new Win32VssProviderModel(listBuilder.build());
	}
	
	/**
	 * The enumerator is returned unclosed, so closing it is left to the caller.
	 */
	VssEnumObject getProviders() {
		return backup.getProviders();
	}
	
	public VssTreeModel getWriterModel() {
		return factory.create(getWriterMetadataList());
	}

	private VssWriterMetadata loadWriterMetadata(String xml) {
		AtomicLong pExamineWriterMetadata = new AtomicLong();
		int hr;

		// The native call writes the created object's pointer into the `AtomicLong`; the HRESULT
		// is checked before that pointer is used.
		hr = vssApi.createVssExamineWriterMetadata(xml, pExamineWriterMetadata);

		if (W32Errors.FAILED(hr)) {
			throw VssErrors.resolveVSS(strRes, strRes.getString("vssapi.createvssexaminewritermetadata"), hr);
		}

        VssExamineWriterMetadata vssExamineWriterMetadata = new VssExamineWriterMetadata(win32, pExamineWriterMetadata.get());
		try (Win32VssWriterMetadata writerMetadata = new Win32VssWriterMetadata(strRes, win32, vssExamineWriterMetadata)) {
			return exportWriterMetadataService.apply(writerMetadata);
		}
	}

	public VssTreeModel loadWriterModel(Iterable<String> documents) {
		List<VssWriterMetadata> list = Lists.newArrayList();

		// Documents are parsed in order. The first failing document throws, and no partial model
		// is built.
		for (String doc : documents) {
			 VssWriterMetadata md = loadWriterMetadata(doc);
			 list.add(md);
		}

		return factory.create(list);
	}

	public List<VssWriterComponents> getWriterComponentsList() {
		// This follows the same open, convert and close pattern as `getWriterMetadataList`.
		int count = backup.getWriterComponentsCount();
		List<VssWriterComponents> list = Lists.newArrayListWithCapacity(count);

		for (int i = 0; i < count; ++i) {
			try (Win32VssWriterComponents components = backup.getWriterComponents(i)) {
				list.add(exportWriterComponentsService.apply(components));
			}
		}

		return list;
	}
	
	/**
	 * Start backup by creating snapshot for selected writer components.
	 */
	@Override
	public VssBackupSet startBackupSet(List<VssWriterComponentId> components, VssComponentMessageResolver componentAdded) {
		logProviders(vssVolumeProvider);
		// Components are added before the snapshot set starts. When writers are disabled, this
		// adds nothing.
		addBackupComponents(components, componentAdded);
		LOGGER.info(strRes.getString("vss.snapshot.set.creation.started"));
		return backup.startSnapshotSet(
			writersEnabled, components, vssVolumeProvider, issueHandler, persistentService::store
		);
	}
	
	/**
	 * Start backup by creating snapshot for selected writer components, with retries.
	 */
	@Override
	public VssBackupSet startBackupSetWithRetries(List<VssWriterComponentId> components, VssComponentMessageResolver componentAdded, CancellationToken cancellationToken, StatusText statusText) {
		logProviders(vssVolumeProvider);
		addBackupComponents(components, componentAdded);
		LOGGER.info(strRes.getString("vss.snapshot.set.creation.started"));
		// Components are added only once. Each retry attempt calls `startSnapshotSet` again on the
		// same `backup` with the same list, within the timeout from `getCreateVssTimeout`.
		return (VssBackupSet) win32VssRetryService.createRetryScope(
			vssUtilityFunctions.getCreateVssTimeout(IssueHandler.empty()),
			targetTimeInMillis -> {
				// The remaining time is rounded up to whole seconds. For example, a target 2500 ms
				// away gives (2500 + 999) / 1000 = 3, and a target already passed gives 0.
				int remaingSeconds = Math.max(
					0, (int) ((targetTimeInMillis - System.currentTimeMillis() + 999) / 1000));
				// The retry countdown is shown at ERROR status level each time the callback fires.
				statusText.set(StatusLevel.ERROR, strRes.format(
					"vss.snapshot.set.creation.retrying.0",
					remaingSeconds
				));
			},
			cancellationToken
		).run(() ->
			backup.startSnapshotSet(
				writersEnabled, components, vssVolumeProvider, issueHandler, persistentService::store
		));
	}

	private void logProviders(VssVolumeProvider vssVolumeProvider) {
		LOGGER.info(strRes.getString("vss.provider.list.title"));
		vssVolumeProvider.getAvailableProviders().forEach(
			provider -> LOGGER.info(MessageFormat.format(
				"{0} ({1})",
				provider.getName(),
				provider.getId())
		));
	}

	private void addBackupComponents(List<VssWriterComponentId> components, VssComponentMessageResolver componentAdded) {
		// When writers are disabled, the resolver is never called, but the component list is still
		// passed to `startSnapshotSet`.
		if (writersEnabled) {
			LOGGER.debug("Selecting writer components for vss backup.");
			for (VssWriterComponentId componentId : components) {
				backup.addComponent(componentId);
				componentAdded.resolve(componentId).ifPresent(LOGGER::info);
			}
		}
	}

	@Override
	public VssRestoreSet createRestoreSet(VssComponentRestoreSet componentSet, VssComponentMessageResolver componentAdded, VssSubcomponentMessageResolver subcomponentAdded) {
		// When writers are disabled, nothing is selected on `backup`, yet a restore set is still
		// returned for the whole `componentSet`.
		if (writersEnabled) {
			LOGGER.debug("Selecting writer components for vss restore.");
			for (VssComponentRestoreSet.Entry entry : componentSet.getComponents()) {
				VssWriterComponentId componentId = entry.getComponentId();
				componentAdded.resolve(componentId).ifPresent(LOGGER::info);
				backup.setSelectedForRestore(componentId, true);
	            
	            for (VssWriterComponentId subcomponentId : entry.getSubComponentIds()) {
	                subcomponentAdded.resolve(subcomponentId, componentId).ifPresent(LOGGER::info);
	                // Each subcomponent is registered under the writer class id of its parent
	                // component.
	                backup.addRestoreSubComponent(componentId.getWriterId().getClassId(), componentId, subcomponentId);
	            }
			}
		}
		
		return new Win32VssRestoreSet(strRes, issueHandler, backup, componentSet);
	}

	@Override
	public void close() {
		// The field is copied into a try-with-resources variable, so the COM resource is closed
		// even if `backup.close()` throws. A null resource is simply skipped.
		try (Win32VssUtilityFunctions.ComResource comResource = this.comResource) {
			// The backup components are closed only when the persistent service allows it; the
			// field is nulled either way.
			if (this.backup != null && persistentService.shouldClose()) {
				this.backup.close();
			}
		} finally {
			// Clearing both fields lets a later `initialize` and `initializeFor...` start from
			// scratch.
			backup = null;
			comResource = null;
		}
	}
}
