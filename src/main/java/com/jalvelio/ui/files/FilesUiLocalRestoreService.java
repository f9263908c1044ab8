/*
 * Builds the restore-side file tree for a local backup. Each createModel call creates its own root
 * path and state model, with an empty full system backup model and a basic layered selection
 * editor. It returns a computer tree whose files are fetched over REST under "local" for the given
 * backup.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.jalvelio.ui.model.FullSystemBackupModel;
import com.jalvelio.ui.rest.RestEndPoint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class FilesUiLocalRestoreService extends AbstractFilesUiRestoreService {

	private final FilesUiImages images;
	private final FiltersUiModel filtersUiModel;
	private final RestEndPoint restEndPoint;
	private final RestTemplate restTemplate;
	private final TreePathFactory treePathFactory;

	@Autowired
	public FilesUiLocalRestoreService(final FilesUiImages images, final FiltersUiModel filtersUiModel, final RestEndPoint restEndPoint,
			final RestTemplate restTemplate, final TreePathFactory treePathFactory) {
		// Images go both to the superclass and to the field used for each new tree.
		super(images);

		this.images = images;
		this.filtersUiModel = filtersUiModel;
		this.restEndPoint = restEndPoint;
		this.restTemplate = restTemplate;
		this.treePathFactory = treePathFactory;
	}

	@Override
	public FilesUiContainer createModel(final BackupInfo backupInfo, final BackupInfoExtended backupInfoExtended) {
		// One fresh root path is shared by the state model and the tree, so their paths agree and
		// separate restores never share selection state.
		TreePath path = treePathFactory.create();
		BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
		FilesUiSelectionStateModel stateModel = new FilesUiSelectionStateModel(filtersUiModel, FullSystemBackupModel.empty(), path);
		// The editor is set before the tree is built; the network restore service sets no editor.
		stateModel.setEditor(editor);
		return new FilesUiComputer(path, stateModel , images, new FilesUiRestoreFilesRequesterOverRest(restEndPoint, restTemplate, "local", backupInfo));
	}

}
