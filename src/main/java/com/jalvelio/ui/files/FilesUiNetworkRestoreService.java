/*
 * Builds the restore-side tree for a network backup. Each call returns a FilesUiNetwork with its
 * own state model and an empty full system backup model. Its requester fetches files over REST
 * under "networks" for the chosen backup.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.jalvelio.ui.model.FullSystemBackupModel;
import com.jalvelio.ui.rest.RestEndPoint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class FilesUiNetworkRestoreService extends AbstractFilesUiRestoreService {

	private final FilesUiImages images;
	private final FiltersUiModel filtersUiModel;
	private final RestEndPoint restEndPoint;
	private final RestTemplate restTemplate;
	private final TreePathFactory treePathFactory;

	@Autowired
	public FilesUiNetworkRestoreService(final FilesUiImages images, final FiltersUiModel filtersUiModel, final RestEndPoint restEndPoint,
			final RestTemplate restTemplate, final TreePathFactory treePathFactory) {
		super(images);

		this.images = images;
		this.filtersUiModel = filtersUiModel;
		this.restEndPoint = restEndPoint;
		this.restTemplate = restTemplate;
		this.treePathFactory = treePathFactory;
	}

	@Override
	public FilesUiContainer createModel(final BackupInfo backupInfo, final BackupInfoExtended backupInfoExtended) {
		// One fresh root path is shared by the container and its state model, so separate restores
		// never share selection state.
		final TreePath path = treePathFactory.create();
		// Unlike the local restore service, no selection editor is set on this state model.
		return new FilesUiNetwork(path, new FilesUiSelectionStateModel(filtersUiModel, FullSystemBackupModel.empty(), path), images,
				new FilesUiRestoreFilesRequesterOverRest(restEndPoint, restTemplate, "networks", backupInfo));
	}

}
