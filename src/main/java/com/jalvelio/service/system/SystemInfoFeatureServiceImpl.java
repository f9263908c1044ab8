/*
 * Collects Windows system information through PowerShell and hands it out two ways: dump adds it
 * to a backup's metadata set, and writeSystemInfo writes each section to a file under a given
 * directory. Both go through getMetaDataItems, which opens a SystemInfoService from the factory
 * and asks its provider which commands and modules exist. It then runs each section's command
 * through addMetaDataItem, which wraps the output bytes as a MetaDataItem. isSupported checks that
 * PowerShell is present and new enough, and isEnabled reads the system info setting. Apart from
 * the injected collaborators, no state is kept between calls.
 */
package com.jalvelio.service.system;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dump.Dump;
import com.jalvelio.dump.NoImplDump;
import com.jalvelio.service.script.Powershell;
import com.jalvelio.service.system.utils.WinSystemInfoCalls;
import com.jalvelio.service.system.utils.WinSystemInfoUtils;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.BackupSystemInfoSetting;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.talrotro.telemetry.TelemetrySession;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * Registered only when WindowsCondition holds, since every command runs through PowerShell.
 */
@Service
@Conditional({WindowsCondition.class})
public class SystemInfoFeatureServiceImpl implements SystemInfoFeatureService {
	private static final Logger LOGGER = LoggerFactory.getLogger(SystemInfoFeatureServiceImpl.class);

	private final SystemInfoServiceFactory systemInfoServiceFactory;
	private final TreePathFactory treePathFactory;
	private final StringResource strRes;
	private final SettingStore settingStore;
	private final BackupSystemInfoSetting backupSystemInfoSetting;
	private final ObjectMapper objectMapper;
	private final Powershell powershell;
	private final FileService fileService;

	@Autowired
	public SystemInfoFeatureServiceImpl(
		final SystemInfoServiceFactory systemInfoServiceFactory,
		final TreePathFactory treePathFactory,
		final StringResource strRes,
		final SettingStore settingStore,
		final BackupSystemInfoSetting backupSystemInfoSetting,
		final ObjectMapper objectMapper,
		final Powershell powershell,
		final FileService fileService) {
		this.systemInfoServiceFactory = systemInfoServiceFactory;
		this.treePathFactory = treePathFactory;
		this.strRes = strRes;
		this.settingStore = settingStore;
		this.backupSystemInfoSetting = backupSystemInfoSetting;
		this.objectMapper = objectMapper;
		this.powershell = powershell;
		this.fileService = fileService;
	}

	// Needs PowerShell 2 or later. An unknown version (empty Optional) counts as unsupported.
	public boolean isSupported() {
		// Requires powershell
		if (!powershell.exists() ) {
			// Logged at debug only, so an unsupported machine leaves no trace at normal log
			// levels.
			LOGGER.debug(strRes.getString("system.info.powershell.not.found"));
			return false;
		}

		// Requires at least version 2 of powershell
		if( !powershell.getVersion().filter(version -> version >= 2).isPresent() ) {
			LOGGER.debug(strRes.getString("system.info.powershell.not.supported"));
			return false;
		}

		return true;
	}

	// The value comes from the injected settingStore, not from the backupSettings argument.
	@Override
	public boolean isEnabled(SettingStore backupSettings) {
		return backupSystemInfoSetting.getValue(settingStore);
	}

	// Always true, so nothing is ever added to the report.
	public boolean isReady(StringResource strRes, SettingStore settings, IssueHandler report) {
		return true;
	}

	// Gathers the system info at once and adds it to the caller's metaDataItems set. The returned
	// dump only reports a status string.
	public Dump dump(StringResource strRes, SettingStore settings, StorageSystem output, CancellationToken cancellationToken, TelemetrySession telemetrySession, IssueHandler report, Set<MetaDataItem> metaDataItems,
					 BackupDate newBackupDate, Optional<BackupInfo> previousBackupInfo, Map<String, String> requestedSources, FileRedirectTracker fileRedirectTracker) {
		// Every PowerShell command runs here, before the Dump object exists, so all the cost of
		// gathering falls inside this call.
		List<MetaDataItem> systemInfo = getMetaDataItems(cancellationToken, telemetrySession);
		// Items go into the caller's set, so an item equal to one already present is not added
		// twice.
		metaDataItems.addAll(systemInfo);

		// The anonymous dump carries no data of its own. Its status text uses the same key as
		// status below.
		return new NoImplDump() {
			public String status(StringResource strRes) {
				return strRes.getString("system.info.gathering.status");
			}
		};
	}

	@Override
	public void writeSystemInfo(Path basePath, CancellationToken cancellationToken, TelemetrySession telemetrySession) {
		List<MetaDataItem> systemInfo = getMetaDataItems(cancellationToken, telemetrySession);

		for(MetaDataItem metaDataItem : systemInfo) {
			String systemInfoSectionName = metaDataItem.getPath().getName();

			try {
				fileService.write(basePath.resolve(systemInfoSectionName), metaDataItem.getData());
			} catch (Exception ex) {
				LOGGER.error("Could not write system info file {} to disk", systemInfoSectionName, ex);
				throw new IllegalStateException("Could not write system info file " + systemInfoSectionName + " to disk", ex);
			}
		}
	}

	// Each section is optional. It is skipped when WinSystemInfoCalls gives no command for the
	// available commands or modules, or when its command fails. The list keeps the fixed call
	// order. Closing the service deletes the temp output, but the items already hold their bytes.
	private List<MetaDataItem> getMetaDataItems(CancellationToken cancellationToken, TelemetrySession telemetrySession) {
		List<MetaDataItem> items = Lists.newArrayList();

		// Try-with-resources closes the service even when a section throws a runtime exception,
		// which then leaves getMetaDataItems without a partial list.
		try (final SystemInfoService service = systemInfoServiceFactory.create()) {
			final SystemInfoProvider systemInfoProvider = service.getSystemInfoProvider(cancellationToken, telemetrySession);

			// Both lists come from the provider itself, so they reflect the machine the commands
			// run on. The section calls below use them to decide which commands exist.
			List<String> computerInfoProperties = WinSystemInfoUtils.getAvailableCommands(systemInfoProvider, strRes, objectMapper);
			List<String> modules = WinSystemInfoUtils.getAvailableModules(systemInfoProvider, strRes, objectMapper);

			// flatMap means an empty command, an empty provider result and a caught
			// CommandException all leave this section out of the list without stopping the others.
			WinSystemInfoCalls.installedApplications(computerInfoProperties)
				.flatMap(command -> addMetaDataItem(systemInfoProvider, "system.info.gathering.installed.software", "system.info.gathering.installed.software.failed", command, SystemInfoType.INSTALLED_SOFTWARE))
				.ifPresent(items::add);

			WinSystemInfoCalls.enabledFeatures(computerInfoProperties, modules)
				.flatMap(command -> addMetaDataItem(systemInfoProvider, "system.info.gathering.enabled.features", "system.info.gathering.enabled.features.failed", command, SystemInfoType.ENABLED_FEATURES))
				.ifPresent(items::add);

			WinSystemInfoCalls.hotFixes(computerInfoProperties)
				.flatMap(command -> addMetaDataItem(systemInfoProvider, "system.info.gathering.hot.fixes", "system.info.gathering.hot.fixes.failed", command, SystemInfoType.HOT_FIXES))
				.ifPresent(items::add);

			WinSystemInfoCalls.osInfo(computerInfoProperties)
				.flatMap(command -> addMetaDataItem(systemInfoProvider, "system.info.gathering.os.info", "system.info.gathering.os.info.failed", command, SystemInfoType.OS_INFO))
				.ifPresent(items::add);

			WinSystemInfoCalls.diskInfo(computerInfoProperties)
				.flatMap(command -> addMetaDataItem(systemInfoProvider, "system.info.gathering.disk.info", "system.info.gathering.disk.info.failed", command, SystemInfoType.DISK_INFO))
				.ifPresent(items::add);

			// System updates are always attempted, since the command does not depend on the
			// available commands.
			addMetaDataItem(systemInfoProvider, "system.info.gathering.system.updates", "system.info.gathering.system.updates.failed", WinSystemInfoCalls.updates(), SystemInfoType.SYSTEM_UPDATES)
				.ifPresent(items::add);
		}

		return items;
	}

	// Returns the same text as the dump's status, so callers see one message however they ask.
	public String status(StringResource strRes) {
		return strRes.getString("system.info.gathering.status");
	}

	// A non-zero exit is logged with the failed key and gives empty, so the other sections still
	// run. Other runtime exceptions propagate. Items are placed at system_info/<task file name>.
	private Optional<MetaDataItem> addMetaDataItem( final SystemInfoProvider systemInfoProvider, final String start, final String failed, final String command, final SystemInfoType taskType ) {
		try {
			// The start key is logged at info before the command runs, so a section that later
			// fails still shows it was attempted.
			LOGGER.info(strRes.getString(start));

			// getInfo can also give empty without throwing, for example on a shell error, a
			// timeout or a missing output file; that case returns empty here without logging the
			// failed key.
			return systemInfoProvider.getInfo(command, taskType)
				.map( bytes -> new MetaDataItem(treePathFactory.create("system_info", taskType.getFileName()), bytes) );
		} catch (SystemInfoProviderService.CommandException ex) {
			// The exception is passed to the logger, so its stack trace appears under the failed
			// message.
			LOGGER.error(strRes.getString(failed), ex);

			return Optional.empty();
		}
	}

}
