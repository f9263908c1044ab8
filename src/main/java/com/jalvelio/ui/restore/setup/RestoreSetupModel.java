package com.jalvelio.ui.restore.setup;

import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.RestoreCheckResult;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.ui.model.AbstractUiModel;
import com.jalvelio.ui.rest.RestEndPoint;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.settings.RestoreDefaultPathSetting;
import com.jalvelio.ui.settings.RestoreEmptyDirectoriesSetting;
import com.jalvelio.ui.settings.RestoreFilePermissionsSetting;
import com.jalvelio.ui.settings.RestoreOriginalLocationSetting;
import com.jalvelio.ui.settings.RestoreOverwritesFilesSetting;
import com.jalvelio.ui.settings.RestoreVerifyFilesSetting;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.jalvelio.ui.validation.ValidationException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import javax.swing.SwingUtilities;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Model to execute restore requests and default value persistence.
 */
@Component
public class RestoreSetupModel extends AbstractUiModel
{
    /**
     * Every public method here must run off the event dispatch thread, because each one starts
     * with checkExecutionState().
     */
    private final RestEndPoint restEndPoint;
    private final RestTemplate restTemplate;
    private final ConnectedUiSettings settings;
    private final RestoreOverwritesFilesSetting restoreOverwritesFilesSetting;
    private final RestoreFilePermissionsSetting restoreFilePermissionsSetting;
    private final RestoreOriginalLocationSetting restoreOriginalLocationSetting;
    private final RestoreEmptyDirectoriesSetting restoreEmptyDirectoriesSetting;
    private final RestoreVerifyFilesSetting restoreVerifyFilesSetting;
    private final RestoreDefaultPathSetting restoreDefaultPathSetting;

    /**
     * Constructs model with given dependencies.
     * @param restEndPoint rest URL provider.
     * @param restTemplate rest client proxy.
     * @param settings settings access provider.
     * @param restoreOverwritesFilesSetting restore overwrite flag service.
     * @param restoreFilePermissionsSetting restore permissions flag service.
     * @param restoreOriginalLocationSetting original location flag service.
     * @param restoreEmptyDirectoriesSetting restore empty directories flag service.
     * @param restoreVerifyFilesSetting restore verify flag service.
     * @param restoreDefaultPathSetting default restore path service.
     * @param objectMapper object mapper.
     */
    @Autowired
    public RestoreSetupModel(RestEndPoint restEndPoint, RestTemplate restTemplate, ConnectedUiSettings settings,
                             RestoreOverwritesFilesSetting restoreOverwritesFilesSetting,
                             RestoreFilePermissionsSetting restoreFilePermissionsSetting,
                             RestoreOriginalLocationSetting restoreOriginalLocationSetting,
                             RestoreEmptyDirectoriesSetting restoreEmptyDirectoriesSetting,
                             RestoreVerifyFilesSetting restoreVerifyFilesSetting,
                             RestoreDefaultPathSetting restoreDefaultPathSetting,
                             ObjectMapper objectMapper)
    {
        super(objectMapper);

        this.restEndPoint = restEndPoint;
        this.restTemplate = restTemplate;
        this.settings = settings;
        this.restoreOverwritesFilesSetting = restoreOverwritesFilesSetting;
        this.restoreFilePermissionsSetting = restoreFilePermissionsSetting;
        this.restoreOriginalLocationSetting = restoreOriginalLocationSetting;
        this.restoreEmptyDirectoriesSetting = restoreEmptyDirectoriesSetting;
        this.restoreVerifyFilesSetting = restoreVerifyFilesSetting;
        this.restoreDefaultPathSetting = restoreDefaultPathSetting;
    }

    /**
     * Retrieves cached default values for restore options.
     *
     * @return default value holder instance.
     */
    public RestoreSetupDefaults getDefaults()
    {   /* Must not be called from the event dispatch thread */
        checkExecutionState();

        // The restoreExtra flag is read from the file-permissions setting. The arguments follow
        // the RestoreSetupDefaults constructor order: overwrite, restoreExtra, restoreEmpty,
        // verify, originalLocation, path.
        UiSettingsTransaction transaction = settings.beginTransaction();

        // Instantiate the instance of RestoreSetupDefaults with the values retrieved from the provider
        return new RestoreSetupDefaults(restoreOverwritesFilesSetting.getValue(transaction),
                restoreFilePermissionsSetting.getValue(transaction), restoreEmptyDirectoriesSetting.getValue(transaction),
                restoreVerifyFilesSetting.getValue(transaction), restoreOriginalLocationSetting.getValue(transaction),
                restoreDefaultPathSetting.getValue(transaction));
    }

    /**
     * Caches restore settings for later use.
     *
     * @param defaults default values.
     */
    public void setDefaults(RestoreSetupDefaults defaults)
    {   /* Must not be called from the event dispatch thread */
        checkExecutionState();

        UiSettingsTransaction transaction = settings.beginTransaction();
        // The restoreExtra flag is stored in the file-permissions setting, and getDefaults reads
        // it back from the same place.
        restoreOverwritesFilesSetting.setValue(transaction, defaults.isOverwrite());
        restoreFilePermissionsSetting.setValue(transaction, defaults.isRestoreExtra());
        restoreEmptyDirectoriesSetting.setValue(transaction, defaults.isRestoreEmpty());
        restoreVerifyFilesSetting.setValue(transaction, defaults.isVerify());
        restoreOriginalLocationSetting.setValue(transaction, defaults.isOriginalLocation());
        // When the original location is chosen, the stored path is left as it was. This keeps the
        // last alternate path for the next time the dialog opens.
        if (!defaults.isOriginalLocation()) // update default path, only when original location not set
            restoreDefaultPathSetting.setValue(transaction, defaults.getDefaultPath());
        // All values are written in one transaction. If any setValue throws, commit is never
        // reached.
        transaction.commit();
    }

    /**
     * Checks data paths provided with requested backup.
     *
     * @param backupInfo backup context.
     * @param selectionModel selection.
     * @return result, always check for results.
     */
    RestoreCheckResult mountCheck(BackupInfo backupInfo, BasicSelectionModel selectionModel)
    {   /* This function handles the manipulation and sending of data to server REST endpoints */
        checkExecutionState();
        // Unlike restore(), a null selection is not accepted here, because it would not mean
        // "everything".
        Preconditions.checkNotNull(selectionModel, "selectionModel");

        // Generate a string that represents the Backup Date
        String backupDateText = backupInfo.getDate().toString();

        // Generate the url for posting the query to the server by reference the retrieved rest end point and concatenate
        String url = restEndPoint.getBaseUri() + "/restore/{date}/check?backupType={backupType}&backupPath={backupPath}";

        // Convert the selection model into a transportable instance
        SelectionModel txSelectionModel = SelectionIO.save(selectionModel, Authority.User);

        // POST at the URL with the selection as payload, expecting a RestoreCheckResult response,
        // substituting the URL template parameters
        return restTemplate.postForObject(url, txSelectionModel, RestoreCheckResult.class, backupDateText, backupInfo.getType(), backupInfo.getPath());
    }

    /**
     * Requests a restore task for given backup and selection at a certain target path.
     *
     * @param backupInfo backup context.
     * @param selectionModel kept selection, <code>null</code> selects all data.
     * @param restorePath restore output path.
     * @param overwrite overwrite files, flag.
     * @param restoreExtra restore file permissions, flag.
     * @param restoreEmpty restore empty directories, flag.
     * @param verify verify files, flag.
     * @param originalLocation restore original location, flag.
     * @return task ID of queued task.
     * @throws ValidationException on failure.
     */
    public String restore(BackupInfo backupInfo, BasicSelectionModel selectionModel, String restorePath, boolean overwrite,
                          boolean restoreExtra, boolean restoreEmpty, boolean verify, boolean originalLocation) throws ValidationException
    {   /* Must not be called from the event dispatch thread */
        checkExecutionState();

        // Base URI of the restore requests
        String restoreUri = restEndPoint.getBaseUri() + "/restore";

        // Generate a string that represents the Backup Date
        String backupDateText = backupInfo.getDate().toString();

        // Assemble a URL that will return the correct end-point based on the state of originalLocation
        String url;
        // Each params array must list values in the same order as the placeholders of its URL. The
        // alternate URL adds restorePath as the fourth entry.
        Object[] params;
        if (originalLocation)
        {
            // The original-location request sends no restorePath, so whatever the field holds is
            // ignored.
            url = restoreUri + "/{date}/original?backupType={backupType}&backupPath={backupPath}&overwrite={overwrite}&restoreExtra={restoreExtra}&restoreEmpty={restoreEmpty}&verify={verify}";
            params = new Object[] { backupDateText, backupInfo.getType(), backupInfo.getPath(), overwrite, restoreExtra, restoreEmpty, verify };
        }
        else
        {
            url = restoreUri + "/{date}/alternate?backupType={backupType}&backupPath={backupPath}&restorePath={restorePath}&overwrite={overwrite}&restoreExtra={restoreExtra}&restoreEmpty={restoreEmpty}&verify={verify}";
            params = new Object[] { backupDateText, backupInfo.getType(), backupInfo.getPath(), restorePath, overwrite, restoreExtra, restoreEmpty, verify };
        }

        try
        {
            // Send the restore request to the server; an empty body is sent when a restore of all is required
            String responseText;
            if (selectionModel == null)
            {   // user wants to restore everything, no selection
                // An empty body asks the server to restore the whole backup.
                responseText = restTemplate.postForObject(url, "", String.class, params);
            }
            else
            {   // only the selection is restored
                SelectionModel txSelectionModel = SelectionIO.save(selectionModel, Authority.User);
                responseText = restTemplate.postForObject(url, txSelectionModel, String.class, params);
            }
            // The response body is the task id of the queued restore.
            return responseText;
        }
        catch (HttpClientErrorException ex)
        {
            // A bad request carries validation error information from the server
            if (ex.getStatusCode() == HttpStatus.BAD_REQUEST)
            {
                // Summon the error returned by the server and raise it using an exception
                throw new ValidationException(parseErrorInfo(ex).getError());
            }
            throw ex;
        }
    }

    private void checkExecutionState()
    {
        // Calls here block on network or settings I/O, which would freeze the UI if made on the
        // event dispatch thread.
        Preconditions.checkState(!SwingUtilities.isEventDispatchThread(), "Restore setup model must not be called from event dispatch thread.");
    }
}
