/*
 * Swing action that queues a backup through BackupSetupController after checking with the REST
 * service. A click first asks the service whether the feature set is empty. If it is empty and the
 * warn-when-empty setting is on, the user must confirm. Any failure of the check is shown in an
 * error dialog, and nothing is queued.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.backup.setup.BackupSetupController;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.rest.RestEndPoint;
import com.jalvelio.ui.settings.BackupWarnWhenEmptySetting;
import com.jalvelio.ui.settings.UiSettings;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class BackupAction extends AbstractAction {

	private final RestEndPoint restEndPoint;
	private final RestTemplate restTemplate;
	private final UiSettings settings;
	private final BackupSetupController backupSetupController;
	private final StringResource strRes;
	private final BackupWarnWhenEmptySetting backupWarnWhenEmptySetting;

	@SuppressWarnings("MagicConstant")
	@Autowired
	public BackupAction(UiImages uiImages, RestEndPoint restEndPoint, RestTemplate restTemplate, UiSettings settings,
			BackupSetupController backupSetupController, StringResource strRes,
			BackupWarnWhenEmptySetting backupWarnWhenEmptySetting) {
		this.restEndPoint = restEndPoint;
		this.restTemplate = restTemplate;
		this.settings = settings;
		this.backupSetupController = backupSetupController;
		this.strRes = strRes;
		this.backupWarnWhenEmptySetting = backupWarnWhenEmptySetting;
		// The label, tooltip and toolbar icon come from resources. The mnemonic is the int value
		// of the first character of its resource string.
		putValue(NAME, strRes.getString("ui.backup"));
		putValue(MNEMONIC_KEY, (int)strRes.getString("ui.backup.mnemonic").charAt(0));
		putValue(SHORT_DESCRIPTION, strRes.getString("ui.backup.tooltip"));
		putValue(LARGE_ICON_KEY, uiImages.getIcon(UiImage.BACKUP_TB));
	}

	@SuppressWarnings("MagicConstant")
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// This GET runs on every click, before the setting is read. A null body fails unboxing
			// into the boolean and, like any REST error, lands in the catch block.
			boolean empty = restTemplate.getForObject(restEndPoint.getBaseUri() + "/features/empty", Boolean.class);
			// Thanks to short-circuiting, the setting is read only when the answer is empty.
			if (empty && backupWarnWhenEmptySetting.getValue(settings)) {
				// The dialog's parent window is found from the event source, which must be an AWT
				// component.
				Window window = UiUtilities.getWindowAncestor((java.awt.Component)e.getSource());
				int response = JOptionPane.showConfirmDialog(window, strRes.getString("ui.backup.empty"),
						strRes.getString("ui.backup.warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				// Any answer but Yes cancels without queuing, and that includes closing the
				// dialog.
				if (response != JOptionPane.YES_OPTION)
					return;
			}
		} catch (Exception ex) {
			Window window = UiUtilities.getWindowAncestor((java.awt.Component)e.getSource());
			JOptionPane.showMessageDialog(window, ex.getMessage(), strRes.getString("ui.backup.error"),
					JOptionPane.ERROR_MESSAGE);
			// Returning here means a failed check never queues a backup.
			return;
		}
		// This line is reached only after a successful check that was non-empty, unwarned or
		// confirmed.
		backupSetupController.queueBackup();
	}
}
