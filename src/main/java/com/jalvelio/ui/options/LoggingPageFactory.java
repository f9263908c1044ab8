/*
 * Builds the logging page, which edits the logs folder through the settings transaction and lets
 * the user delete logs older than a chosen number of days. Each page attaches itself as the view
 * of a log deletion controller. The delete button hands the day count to the controller, and the
 * controller answers through the enable, disable and error callbacks. Closing the dialog detaches
 * the controller again.
 */
package com.jalvelio.ui.options;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.folders.WorkingFolderOption;
import com.jalvelio.ui.logging.LogDeletionProgressPage;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

import org.springframework.stereotype.Component;

/**
 * The logging page: where the logs are kept, and the deletion of logs older than a number of days,
 * run by the service as a task whose progress the page follows.
 */
@Component
class LoggingPageFactory implements OptionsPage.Factory {
    private final StringResource strRes;
    private final WorkingFolderPanel workingFolderPanel;
    private final LogDeletionProgressPage.ControllerAttacher controllerAttacher;

    LoggingPageFactory(StringResource strRes, WorkingFolderPanel workingFolderPanel,
                       LogDeletionProgressPage.ControllerAttacher controllerAttacher) {
        this.strRes = strRes;
        this.workingFolderPanel = workingFolderPanel;
        this.controllerAttacher = controllerAttacher;
    }

    @Override
    public OptionPageId getId() {
        return OptionPageId.LOGGING_PAGE;
    }

    @Override
    public OptionsPage create(OptionsPageContext context) {
        return new LoggingPage(context);
    }

    /**
     * An inner class, so it can use the factory's strings, folder panel and attacher. It keeps the
     * default validate and save because deletion starts on the click, not on OK.
     */
    private class LoggingPage implements OptionsPage, LogDeletionProgressPage {
        private final JPanel panel = new JPanel(new MigLayout("ins 5, fillx, wrap 1", "[grow, fill]"));
        /**
         * Defaults to 30 days and accepts 0 to 3650 in steps of one. The int arguments make its
         * values Integers, which the click handler casts.
         */
        private final JSpinner daysSpinner = new JSpinner(new SpinnerNumberModel(30, 0, 3650, 1));
        private final JButton deleteButton = new JButton(strRes.getString("ui.log.deletion.delete"));
        /**
         * A single space keeps the status line's height before any status is shown.
         */
        private final JLabel statusLabel = new JLabel(" ");
        private final LogDeletionProgressPage.Controller controller;

        LoggingPage(OptionsPageContext context) {
            // Attached first. The callbacks only touch fields already set by their initializers,
            // so they work even if the controller calls them during attach.
            controller = controllerAttacher.attach(this);
            panel.add(workingFolderPanel.create(context.getSettings(), WorkingFolderOption.EDIT_LOGS));
            deleteButton.addActionListener(e -> {
                // The running text is set before the call so that enableLogDeletionControl can
                // tell a finished run from other re-enables.
                statusLabel.setText(strRes.getString("ui.log.deletion.running"));
                controller.deleteOlderThan((Integer) daysSpinner.getValue());
            });
            JPanel deletion = new JPanel(new MigLayout("ins 0"));
            deletion.add(new JLabel(strRes.getString("ui.log.deletion.older.than")));
            deletion.add(daysSpinner);
            deletion.add(new JLabel(strRes.getString("ui.log.deletion.days")));
            deletion.add(deleteButton, "gapleft 15");
            panel.add(deletion, "gaptop 15");
            panel.add(statusLabel);
        }

        @Override
        public JComponent getUI() {
            return panel;
        }

        @Override
        public void closed() {
            controller.detach();
        }

        @Override
        public void enableLogDeletionControl() {
            deleteButton.setEnabled(true);
            daysSpinner.setEnabled(true);
            // Only a status still reading running turns into done. A failure message or the blank
            // starting status stays as it is.
            if (statusLabel.getText().equals(strRes.getString("ui.log.deletion.running"))) {
                statusLabel.setText(strRes.getString("ui.log.deletion.done"));
            }
        }

        @Override
        public void disableLogDeletionControl() {
            deleteButton.setEnabled(false);
            daysSpinner.setEnabled(false);
        }

        @Override
        public void onLogDeletionError(String errorMessage) {
            statusLabel.setText(strRes.getString("ui.log.deletion.failed"));
            JOptionPane.showMessageDialog(panel, errorMessage, strRes.getString("ui.log.deletion.failed"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
