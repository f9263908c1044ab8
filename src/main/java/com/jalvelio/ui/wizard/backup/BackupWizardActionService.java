/*
 * Spring component that wraps the two failing steps of the backup wizard, building the model and
 * committing the changes, in user-facing error handling. Any exception is logged and shown to the
 * user in an error dialog instead of being thrown to the caller.
 */
package com.jalvelio.ui.wizard.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.OptionsChangedEvent;
import com.jalvelio.ui.schedule.UiScheduleTransaction;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.google.common.eventbus.EventBus;

import java.awt.Window;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupWizardActionService {
    private final static Logger LOGGER = LoggerFactory.getLogger(BackupWizardActionService.class);

    private final StringResource strRes;
    private final BackupWizardModelFactory modelFactory;
    private final EventBus eventBus;

    @Autowired
    BackupWizardActionService(StringResource strRes, BackupWizardModelFactory modelFactory, EventBus eventBus) {
        this.strRes = strRes;
        this.modelFactory = modelFactory;
        this.eventBus = eventBus;
    }

    /**
     * Any exception from the factory is shown in a message dialog, logged, and turned into a null
     * return, so callers must check for null.
     */
    public BackupWizardModel create(Window window, UiScheduleTransaction schedule,
                                    UiSettingsTransaction transaction) {
        try {
            return modelFactory.create(schedule, transaction);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(
                    window,
                    strRes.getString("ui.wizard.backup.create.failed"),
                    strRes.getString("ui.wizard.error"),
                    JOptionPane.ERROR_MESSAGE
            );
            LOGGER.error("Could not create backup wizard model.", ex);
        }
        return null;
    }

    /**
     * Commits the schedule first, then the settings; if the schedule commit throws, the settings
     * commit is skipped.
     */
    public void save(Window parent,
                     UiScheduleTransaction scheduleTransaction,
                     UiSettingsTransaction settingsTransaction)  {
        try {
            scheduleTransaction.commit();
            settingsTransaction.commit();
        } catch (Exception ex) {
            LOGGER.error("Failed to save settings.", ex);
            JOptionPane.showMessageDialog(parent,
                    strRes.getString("ui.wizard.save.failed"),
                    strRes.getString("ui.wizard.error"),
                    JOptionPane.ERROR_MESSAGE);
        }
        // Outside the try block, so OptionsChangedEvent is posted even when a commit failed.
        eventBus.post(OptionsChangedEvent.INSTANCE);
    }
}
