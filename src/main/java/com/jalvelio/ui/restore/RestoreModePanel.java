package com.jalvelio.ui.restore;

import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * One kind of content a backup can be restored from (files, network shares, applications...),
 * shown as a tab of the restore view.
 */
public interface RestoreModePanel {

    String getTitle();

    Icon getIcon();

    JComponent getUI();

    void activate();

    void deactivate();

    void restore();

    void loadBackup(BackupInfo backupInfo, BackupInfoExtended backupInfoExtended);
}
