/*
 * Prepares the VSS backup services for a run and gathers the meta data items they contribute.
 * configure needs a fixed order: enabled services first receive the last backup's meta input, then
 * every service, enabled or not, is updated with the live model, and only then are the enabled
 * services' meta items concatenated in list order.
 */
package com.jalvelio.backup;

import com.jalvelio.common.meta.MetaDataItemsSource;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class BackupVssServiceConfigurator {

	private final List<VssBackupService> allServices;
	private final List<VssBackupService> enabledServices;

	public BackupVssServiceConfigurator(List<VssBackupService> allServices, List<VssBackupService> enabledServices) {
		this.allServices = allServices;
		this.enabledServices = enabledServices;
	}

	public MetaDataItemsSource configure(
			VssTreeModel liveModel,
			Optional<MetaInput> metaInputFromLastBackup) throws IOException {
		for (VssBackupService backupService : enabledServices) {
			backupService.initializeLastBackup(metaInputFromLastBackup);
		}

		// update all services, not only the enabled ones
		for (VssBackupService backupService : allServices) {
			backupService.update(liveModel);
		}

		// Starting from an empty source means that a configurator with no enabled services, such
		// as the one from empty(), yields an empty source.
		MetaDataItemsSource metaItems = MetaDataItemsSource.empty();
		for (VssBackupService backupService : this.enabledServices) {
			metaItems = metaItems.concat(backupService.getMetaItems());
		}

		return metaItems;
	}

	public static BackupVssServiceConfigurator empty() {
		return new BackupVssServiceConfigurator(Collections.emptyList(), Collections.emptyList());
	}
}
