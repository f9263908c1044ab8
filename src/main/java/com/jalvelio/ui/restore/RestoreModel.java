/*
 * Client for the backup service over REST, using the injected RestTemplate and the base URI from
 * RestEndPoint. The listing, status, result, cancel and details calls first check through
 * UiPreconditions that they run on a background thread. The three public restore methods differ
 * only in their URI template and share one private method that converts the selection and posts
 * it. The snapshot setting and account state are read locally without any HTTP call.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.model.UiAccount;
import com.jalvelio.ui.rest.RestEndPoint;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.settings.ShowSnapshotSetting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Component
public class RestoreModel {

	private static final Logger log = LoggerFactory.getLogger(RestoreModel.class);

	private final UiPreconditions uiPreconditions;
	private final TreePathFactory treePathFactory;
	private final RestEndPoint restEndPoint;
	private final RestTemplate restTemplate;
	private final ConnectedUiSettings settings;
	private final UiAccount account;
	private final ShowSnapshotSetting showSnapshotSetting;

	@Autowired
	public RestoreModel(
			UiPreconditions uiPreconditions,
			TreePathFactory treePathFactory,
			RestEndPoint restEndPoint,
			RestTemplate restTemplate,
			ConnectedUiSettings settings,
			UiAccount account,
			ShowSnapshotSetting showSnapshotSetting
	) {
		this.uiPreconditions = uiPreconditions;
		this.treePathFactory = treePathFactory;
		this.restEndPoint = restEndPoint;
		this.restTemplate = restTemplate;
		this.settings = settings;
		this.account = account;
		this.showSnapshotSetting = showSnapshotSetting;
	}

	public TreePathFactory getTreePathFactory() {
		return this.treePathFactory;
	}

	public String listBackups() {
		this.uiPreconditions.checkBackgroundThread();

        // Returns the raw response body of the dates listing as a String and leaves parsing to the
        // caller.
        return this.restTemplate.getForObject(this.restEndPoint.getBaseUri() + "/backups/dates", String.class);
	}

	public TaskStatus getStatus(String taskId) {
		this.uiPreconditions.checkBackgroundThread();

        // The task id fills the single template variable by position, so the placeholder's name
        // has no effect.
        return this.restTemplate.getForObject(this.restEndPoint.getBaseUri() + "/tasks/{taskID}/status", TaskStatus.class, taskId);
	}

	public TaskResult getResult(String taskId) {
		this.uiPreconditions.checkBackgroundThread();

        return this.restTemplate.getForObject(this.restEndPoint.getBaseUri() + "/tasks/{taskID}/result", TaskResult.class, taskId);
	}

	public void cancel(String taskId) {
		this.uiPreconditions.checkBackgroundThread();

		// Posts an empty string as the body; the reply is only logged and not returned.
		String result = this.restTemplate.postForObject(this.restEndPoint.getBaseUri() + "/tasks/{taskId}/cancel", "", String.class, taskId);
		log.info("Cancel task result: " + result);
	}

	public boolean isSnapshotsShown() {
		// Read from the connected settings, with no network call and no thread check.
		return this.showSnapshotSetting.getValue(this.settings);
	}

	public boolean isAccountSetupOk() {
		return this.account.isConnected();
	}

	public BackupInfoExtended getBackupInfoExtended(BackupInfo backupInfo) {
		this.uiPreconditions.checkBackgroundThread();

		try {
			// The date goes into the URL as its toString text, and the backup type fills the query
			// variable.
			String backupDateText = backupInfo.getDate().toString();
			return this.restTemplate.getForObject(
					this.restEndPoint.getBaseUri() + "/backups/{date}?backupType={backupType}",
					BackupInfoExtended.class,
					backupDateText, backupInfo.getType());
		} catch (HttpClientErrorException ex) {
			// A 404 means the service has no details for that backup and yields an empty
			// BackupInfoExtended. Any other client error, such as 400 or 403, is rethrown, and 5xx
			// errors are not caught here.
			if (ex.getStatusCode().value() != 404)
				throw ex;
			return new BackupInfoExtended();
		}
	}

	public String restoreApplications(BackupInfo backupInfo, BasicSelectionModel applications) {
		String restoreUri = this.restEndPoint.getBaseUri()
				+ "/restore/{date}/applications?backupType={backupType}&backupPath={backupPath}&verify={verify}";
		return restore(restoreUri, backupInfo, applications);
	}

	public String restoreSqlDatabases(BackupInfo backupInfo, BasicSelectionModel databases) {
		String restoreUri = this.restEndPoint.getBaseUri()
				+ "/restore/{date}/microsoft/sql/databases?backupType={backupType}&backupPath={backupPath}&verify={verify}";
		return restore(restoreUri, backupInfo, databases);
	}

	public String restoreExchangeDatabases(BackupInfo backupInfo, BasicSelectionModel databases) {
		String restoreUri = this.restEndPoint.getBaseUri()
				+ "/restore/{date}/microsoft/exchange/databases?backupType={backupType}&backupPath={backupPath}&verify={verify}";
		return restore(restoreUri, backupInfo, databases);
	}

	/**
	 * Fills the four URI variables in order: date text, backup type, backup path, and verify,
	 * which is always false here. The selection is saved with only the User authority into the
	 * transport SelectionModel sent as the request body. The response body is returned as a
	 * String.
	 */
	private String restore(String url, BackupInfo backupInfo, BasicSelectionModel model) {
		String backupDateText = backupInfo.getDate().toString();
		final SelectionModel txSelectionModel = SelectionIO.save(model, new Authority[]{Authority.User});
		return restTemplate.postForObject(
				url,
				txSelectionModel,
				String.class,
				backupDateText, backupInfo.getType(), backupInfo.getPath(), false);
	}
}
