/*
 * Defines the restore-setup view as seen by its presenter: lifecycle (display, close), error
 * reporting, the four option flags, the restore path, the original-target choice and whether
 * restore is allowed, all without exposing Swing.
 */
package com.jalvelio.ui.restore.setup;

interface RestoreSetupView {

	void display();

	void close();

	void error(String message);

	boolean isOverwriteEnabled();

	void setOverwriteEnabled(boolean enabled);

	boolean isRestoreExtraEnabled();

	void setRestoreExtraEnabled(boolean enabled);

	boolean isRestoreEmptyEnabled();

	void setRestoreEmptyEnabled(boolean enabled);

	boolean isVerifyEnabled();

	void setVerifyEnabled(boolean enabled);

	String getRestorePath();

	void setRestorePath(String path);

	boolean isOriginalTargetSelected();

	void setOriginalTargetSelected(boolean selected);

	void setRestoreEnabled(boolean enabled);
}
