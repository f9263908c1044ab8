/*
 * Builds the disk usage page: a label over a working folder panel that edits the data folder. The
 * panel is handed the dialog's settings transaction, which the dialog commits on OK. The page
 * itself keeps the default validate and save.
 */
package com.jalvelio.ui.options;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.folders.WorkingFolderOption;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.springframework.stereotype.Component;

/**
 * The disk usage page: where the service keeps its data.
 */
@Component
class DiskUsagePageFactory implements OptionsPage.Factory {
    private final StringResource strRes;
    private final WorkingFolderPanel workingFolderPanel;

    DiskUsagePageFactory(StringResource strRes, WorkingFolderPanel workingFolderPanel) {
        this.strRes = strRes;
        this.workingFolderPanel = workingFolderPanel;
    }

    @Override
    public OptionPageId getId() {
        return OptionPageId.DISK_USAGE_PAGE;
    }

    @Override
    public OptionsPage create(OptionsPageContext context) {
        // A single stretched column, so the folder panel fills the page width.
        JPanel panel = new JPanel(new MigLayout("ins 5, fillx, wrap 1", "[grow, fill]"));
        panel.add(new JLabel(strRes.getString("ui.options.disk.usage.data")));
        panel.add(workingFolderPanel.create(context.getSettings(), WorkingFolderOption.EDIT_DATA));
        return () -> panel;
    }
}
