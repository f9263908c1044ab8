/*
 * Exposes local and network selection models, each fetched with a refresh flag, alongside the
 * selectable feature service that belongs to each side.
 */
package com.jalvelio.service.backupset;

import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.service.SelectableFeatureService;

public interface BackupSetService
{
	BasicSelectionModel getLocalSelectionModel(boolean refresh);

	BasicSelectionModel getNetworkSelectionModel(boolean refresh);

	SelectableFeatureService getLocalSelectableFeatureService();

	SelectableFeatureService getNetworkSelectableFeatureService();
}
