/*
 * Opens the options dialog over a parent component, at either the backup account page or the
 * backup schedule page.
 */
package com.jalvelio.ui.options;

import java.awt.Component;

public interface OptionsDialogService {

	void openAtBackupAccountPage(Component parent);
	
	void openAtBackupSchedulePage(Component parent);

}
