/*
 * Wizard summary page that shows the backup schedules and the data and logs folder locations from
 * a BackupSummaryModel. The schedule list shows at most four entries until a "show all" link is
 * clicked; the link's two actions flip scheduleExpanded, swap the link's action and re-render the
 * list. updateSchedules adds or removes the link depending on whether there is more to show or
 * hide. An edit link opens the working-folder editor on the model's folders and then refreshes the
 * page, which is also rebuilt on each entry.
 */
package com.jalvelio.ui.wizard.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.folders.WorkingFolderOption;
import com.jalvelio.ui.folders.WorkingFoldersEditor;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.wizard.WizardPage;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXHyperlink;

public class BackupSummaryPage extends WizardPage {
    /**
     * Number of schedule lines shown while the list is collapsed.
     */
    private final static int MAX_SCHEDULE_COUNT = 4;

    private final StringResource strRes;
    private final BackupSummaryModel model;
    private final UiSettings settings;
    private final UiStyles.WizardStyle style;
    private final WorkingFoldersEditor workingFoldersEditor;

    private JPanel schedulesPanel;
    private JLabel schedulesLabel;
    private JXHyperlink scheduleLink;
    /**
     * Read by updateSchedules to choose the item limit; written only by the two link actions.
     */
    private boolean scheduleExpanded = false;
    private Action scheduleShowAllAction;
    private Action scheduleHideAction;
    private JLabel databaseFolderLabel;
    private JLabel logsFolderLabel;

    BackupSummaryPage(StringResource strRes, BackupSummaryModel model, UiSettings settings,
            UiStyles.WizardStyle style, WorkingFoldersEditor workingFoldersEditor) {
        super(strRes.getString("ui.wizard.backup.summary"));
        this.strRes = strRes;
        this.model = model;
        this.settings = settings;
        this.style = style;
        this.workingFoldersEditor = workingFoldersEditor;
        initPanel();
    }

    @Override
    public BackupSummaryModel getData() {
        return model;
    }

    private void initPanel() {
        // Headers take their preferred width in the first column, with a 10px gap before the
        // links.
        setLayout(new MigLayout("ins 0", "[pref!]10[]"));
        buildBackupScheduleSection();
        buildWorkingFoldersSection();
    }

    private void buildBackupScheduleSection() {
        JLabel headerLabel = new JLabel(strRes.getString("ui.wizard.backup.your.schedule"));
        headerLabel.setFont(style.getHeadingFont());
        add(headerLabel, "wrap");

        schedulesPanel = new JPanel(new MigLayout());
        add(schedulesPanel, "span, wrap");
        schedulesLabel = new JLabel("<html></html>");
        schedulesPanel.add(schedulesLabel, "wrap");

        scheduleHideAction = new AbstractAction(strRes.getString("ui.wizard.backup.hide")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                scheduleExpanded = false;
                // The link switches to the opposite action so its text always names the next
                // toggle.
                scheduleLink.setAction(scheduleShowAllAction);
                updateSchedules();
            }
        };

        scheduleShowAllAction = new AbstractAction(strRes.getString("ui.wizard.backup.show.all")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                scheduleExpanded = true;
                scheduleLink.setAction(scheduleHideAction);
                updateSchedules();
            }
        };

        // The link is created but not added here; updateSchedules decides whether it belongs in
        // the panel.
        scheduleLink = new JXHyperlink(scheduleExpanded ? scheduleHideAction : scheduleShowAllAction);
    }

    private void buildWorkingFoldersSection() {
        JLabel headerLabel = new JLabel(strRes.getString("ui.wizard.backup.working.folder"));
        headerLabel.setFont(style.getHeadingFont());
        add(headerLabel, "");

        JXHyperlink editWorkingFoldersLink = new JXHyperlink(
                new AbstractAction(strRes.getString("ui.wizard.backup.edit")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        Component parent = BackupSummaryPage.this;
                        // The editor is given this page as parent and the model's folders with
                        // both data and logs editable.
                        workingFoldersEditor.edit(parent, settings, model.getWorkingFoldersModel(),
                                WorkingFolderOption.EDIT_DATA_AND_LOGS);
                        // The labels are refreshed from the model, and then layout is redone and
                        // the page repainted so changed text widths take effect.
                        updatePage();
                        parent.invalidate();
                        parent.validate();
                        parent.repaint();
                    }
                });
        add(editWorkingFoldersLink, "wrap");

        databaseFolderLabel = new JLabel("<html></html>");
        logsFolderLabel = new JLabel("<html></html>");
        JPanel panel = new JPanel(new MigLayout("", "[pref!]10[]"));
        add(panel, "span, wrap");
        panel.add(new JLabel(strRes.getString("ui.wizard.backup.data.location")), "");
        panel.add(databaseFolderLabel, "wrap");
        panel.add(new JLabel(strRes.getString("ui.wizard.backup.logs.location")), "");
        panel.add(logsFolderLabel, "wrap");
    }

    @Override
    public void onEnter(List<WizardPage> path) {
        updatePage();
    }

    private void updatePage() {
        updateSchedules();
        // Both paths are shortened and wrapped in HTML before display.
        databaseFolderLabel.setText("<html><body><p>" +
                shortenStringIfNeeded(model.getDatabaseFolder()) +
                "</p></body></html>");
        logsFolderLabel.setText("<html><body><p>" +
                shortenStringIfNeeded(model.getLogsFolder()) +
                "</p></body></html>");
    }

    /**
     * Appends each item and a "<br>" until maxItems have been written, but counts every item, and
     * returns whether some were left out. With 6 items and maxItems 4, four lines show and true is
     * returned; an empty list shows emptyText and returns false.
     */
    private boolean updateListLabel(List<UiText> items, JLabel label, UiText emptyText, int maxItems) {
        StringBuilder builder = new StringBuilder();
        int itemCount = 0;
        builder.append("<html>");
        if (items.isEmpty()) {
            builder.append(emptyText.toText(strRes));
        } else {
            for (UiText item: items) {
                itemCount++;
                if (itemCount <= maxItems) {
                    builder.append(item.toText(strRes));
                    builder.append("<br>");
                }
            }
        }
        builder.append("</html>");
        label.setText(builder.toString());
        return itemCount > maxItems;
    }

    private void updateSchedules() {
        List<UiText> schedules = model.getSchedules();
        boolean expandable = updateListLabel(schedules, schedulesLabel,
                UiText.resource("ui.wizard.backup.no.schedule"),
                scheduleExpanded ? Integer.MAX_VALUE : MAX_SCHEDULE_COUNT);
        int i = schedules.size();
        // The second condition keeps the now "hide" link while expanded, since expandable is false
        // then: 6 schedules expanded keep the link, 3 schedules remove it in either state.
        if (expandable || (scheduleExpanded && i > MAX_SCHEDULE_COUNT)) {
            // The parent check stops the link from being added twice on repeated refreshes.
            if (scheduleLink.getParent() == null) {
                schedulesPanel.add(scheduleLink, "wrap");
            }
        } else {
            if (scheduleLink.getParent() != null) {
                schedulesPanel.remove(scheduleLink);
            }
        }
    }

    /**
     * Paths under 45 characters are returned as they are; longer ones keep their first 44
     * characters plus "...", so a 60-character path becomes 47 characters.
     */
    private String shortenStringIfNeeded(String path) {
        if (path.length() < 45) return path;
        return path.substring(0, 44).concat("...");
    }
}
