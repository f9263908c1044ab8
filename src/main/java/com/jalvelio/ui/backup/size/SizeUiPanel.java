/*
 * Builds the size dialog's content and turns controller callbacks into text: four status labels at
 * the top, a table of the largest items in the middle and Cancel/OK buttons at the bottom. The
 * dialog host calls setParentView and then opened, which starts the controller. closing either
 * disposes the dialog or, if the run is still going, marks a pending close and cancels. When the
 * run ends, a pending close disposes the dialog; otherwise Cancel is swapped for OK. Each
 * controller callback checks that it runs on the UI thread.
 */
package com.jalvelio.ui.backup.size;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.common.format.ElapsedTimeFormatter;
import com.jalvelio.dto.tasks.ScanItemInfo;
import com.jalvelio.dto.tasks.SizeCalcMountProgress;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.dialog.UiDialogContentView;
import com.jalvelio.ui.dialog.UiDialogView;
import com.jalvelio.ui.files.SizeUiTablePanel;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * View for {@link SizeUiService} dialog
 */
@Component
class SizeUiPanel implements SizeUiView, UiDialogContentView {

    /**
     * Set by the controller's constructor through setController; used by opened, closing and the
     * Cancel button.
     */
    private SizeUiController controller;
    private final UiPreconditions uiPreconditions;
    private final StringResource strRes;
    private final SizeUiTablePanel fileList;
    private final ByteSizeFormatter byteSizeFormatter;
    private final ElapsedTimeFormatter elapsedTimeFormatter;

    private final JPanel content;
    private final JLabel topStat;
    private final JLabel topMidStat;
    private final JLabel botMidStat;
    private final JLabel botStat;
    private final JButton okButton;
    private final JButton cancelButton;

    /**
     * True once the run has ended in done, error or cancelled; reset in opened.
     */
    private boolean finished;
    /**
     * Set when the user closes the dialog mid-run, so that finished disposes it instead of
     * offering OK.
     */
    private boolean closePending;
    private Optional<UiDialogView> parentView = Optional.empty();

    @Autowired
    SizeUiPanel(
            UiPreconditions uiPreconditions,
            StringResource strRes,
            SizeUiTablePanel fileList,
            ByteSizeFormatter byteSizeFormatter,
            ElapsedTimeFormatter elapsedTimeFormatter) {

        this.uiPreconditions = uiPreconditions;
        this.strRes = strRes;
        this.fileList = fileList;
        this.byteSizeFormatter = byteSizeFormatter;
        this.elapsedTimeFormatter = elapsedTimeFormatter;

        // The table is cleared at construction and again on close, so a reopened dialog starts
        // empty.
        fileList.clear();
        this.topStat = new JLabel();
        this.topMidStat = new JLabel();
        this.botMidStat = new JLabel();
        this.botStat = new JLabel();

        content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        cancelButton = new JButton(strRes.getString("ui.backup.size.cancel"));
        // Cancel disables itself at once; the label text changes only when the controller later
        // reports cancelled.
        cancelButton.addActionListener(e -> {
            this.switchButtonToCancelling();
            this.controller.cancelTask();
        });
        okButton = new JButton(strRes.getString("ui.backup.size.ok"));
        okButton.addActionListener(e -> closing());

        JPanel p = new JPanel();
        p.add(cancelButton);
        p.add(okButton);
        content.add(p, BorderLayout.SOUTH);

        JPanel main = new JPanel();
        main.setLayout(new MigLayout("insets 0, wrap 1", "[fill]", "[fill]0"));
        main.add(topStat);
        main.add(topMidStat);
        main.add(botMidStat);
        main.add(botStat);
        content.add(main, BorderLayout.NORTH);

        p = new JPanel(new MigLayout("fill,align center", "[fill]",
                "[grow 0][fill]"));
        p.add(new JLabel(strRes.getString("ui.backup.size.info")), "wrap");
        p.add(fileList.getUI());

        content.add(p, BorderLayout.CENTER);
    }

    @Override
    public JPanel getUI() {
        return content;
    }

    /**
     * Returns the dialog to its busy state. It runs from setParentView, so each attach resets the
     * title, labels and buttons.
     */
    private void reset() {
        parentView.ifPresent(view -> {
            view.setModal(true);
            view.setResizable(true);
            view.setTitle(strRes.getString("ui.backup.size.busy.title"));
            view.setDefaultButton(cancelButton);
            view.pack();
        });
        topStat.setText(strRes.getString("ui.backup.size.collecting"));
        topMidStat.setText(strRes.getString("ui.backup.size.waiting"));
        botMidStat.setText("");
        botStat.setText("");
        cancelButton.setVisible(true);
        cancelButton.setEnabled(true);
        okButton.setVisible(false);
    }

    @Override
    public void setParentView(UiDialogView view) {
        // A null view leaves parentView empty, and reset then updates only the labels and buttons.
        parentView = Optional.ofNullable(view);
        reset();
    }

    @Override
    public void opened() {
        uiPreconditions.checkUiThread();
        // Both flags are cleared before start, so the new run's callbacks see a fresh state.
        this.cancelButton.grabFocus();
        this.finished = false;
        this.closePending = false;

        // controller.start throws IllegalStateException if the previous worker has not yet
        // finished.
        controller.start();
    }

    @Override
    public void closing() {
        uiPreconditions.checkUiThread();
        // Closing mid-run does not dispose straight away; finished does it once the cancel is
        // confirmed.
        if (finished) {
            close();
        } else {
            closePending = true;
            switchButtonToCancelling();
            controller.cancelTask();
        }
    }

    @Override
    public void setController(SizeUiController controller) {
        this.controller = controller;
    }

    @Override
    public void cancelled() {
        uiPreconditions.checkUiThread();
        topStat.setText(strRes.getString("ui.backup.size.stopped"));
        clearMidTextMessage();
        finished();
    }

    /**
     * After a stop or an error, removes the scanning heading from the progress HTML and leaves the
     * count table and path list in place.
     */
    private void clearMidTextMessage() {
        topMidStat.invalidate();
        String labelText = topMidStat.getText();
        String scanningText = strRes.getString("ui.backup.size.scanning");
        if (labelText.contains(scanningText)) {
            topMidStat.setText(labelText.replaceFirst(scanningText, ""));
        }
        topMidStat.repaint();
    }

    @Override
    public void queued() {
        uiPreconditions.checkUiThread();
        topMidStat.setText(strRes.getString("ui.backup.size.queued"));
    }

    @Override
    public void processing(List<SizeCalcMountProgress> mounts) {
        uiPreconditions.checkUiThread();

        List<String> paths = Lists.newArrayList();

        // The file count includes items plus links, matching the totals given to done; folders are
        // nodes.
        int files = 0;
        int folders = 0;
        long size = 0;
        for (SizeCalcMountProgress entry : mounts) {
            size += entry.getTotalSize();
            files += entry.getItemCount();
            files += entry.getLinkCount();
            folders += entry.getNodeCount();
            // Every mount adds to the counts, but only mounts that are still ACTIVE add their last
            // path to the list.
            if (entry.getStatus() != TaskStatusType.ACTIVE) {
                continue;
            }

            String p = entry.getLastPath();
            if (p != null) {
                paths.add(p);
            }
        }
        // Sorting keeps the paths in the same order between updates, whatever their order in the
        // status.
        Collections.sort(paths);

        NumberFormat numberFormat = NumberFormat.getInstance();
        // The label HTML holds a two-row table (file count with size, then folder count), the
        // scanning heading, and one no-wrap row per path. With no paths, the joiner yields one
        // empty row.
        String text = "<html><table cellpadding=\"0\"><tr><td>" +
                strRes.getString("ui.backup.size.selected.files") + "</td><td>" +
                numberFormat.format((long) files) + "; " + byteSizeFormatter.format(size) +
                "</tr>" +
                "<tr><td>" + strRes.getString("ui.backup.size.selected.folders")
                + "</td><td>" + numberFormat.format((long) folders) + "</tr>" +
                "</table>" +
                strRes.getString("ui.backup.size.scanning") +
                "<table cellpadding=\"0\">" +
                "<tr><td><span style=\"white-space: nowrap;\">" +
                Joiner.on("</span></td></tr><tr><td><span style=\"white-space: nowrap;\">").join(paths) +
                "</span></td></tr></table></html>";
        topMidStat.setText(text);

    }

    @Override
    public void done(long milliseconds, long totalSize, long fileCount, long dirCount,
                     SelectionModel selectionModel, List<ScanItemInfo> items) {
        uiPreconditions.checkUiThread();

        parentView.ifPresent(view -> view.setTitle(strRes.getString("ui.backup.size.done.title")));
        // Milliseconds are truncated to whole seconds: 2999 ms shows as 2 seconds.
        int seconds = (int) (milliseconds / 1000);
        topStat.setText(strRes.getString("ui.backup.size.selected.total") + " " +
                BytesToSize.format(totalSize));
        topMidStat.setText(strRes.getString("ui.backup.size.selected.files") + " " + fileCount);
        botMidStat.setText(strRes.getString("ui.backup.size.selected.folders") + " " + dirCount);
        botStat.setText(strRes.getString("ui.backup.size.time") + " " +
                elapsedTimeFormatter.format(seconds));
        fileList.setItems(selectionModel, items);
        finished();
    }

    @Override
    public void error(String message) {
        uiPreconditions.checkUiThread();
        topStat.setText(strRes.getString("ui.backup.size.error") +
                ": " + message);
        clearMidTextMessage();
        finished();
    }

    private void switchButtonToCancelling() {
        cancelButton.setEnabled(false);
    }

    /**
     * Common end of done, error and cancelled.
     */
    private void finished() {
        finished = true;
        if (closePending) {
            close();
        } else {
            switchButtonToOk();
        }
    }

    private void close() {
        fileList.clear();
        parentView.ifPresent(UiDialogView::dispose);
    }

    /**
     * Focus moves to OK only if it was on Cancel, so focus placed elsewhere in the dialog is kept.
     */
    private void switchButtonToOk() {
        parentView.ifPresent(view -> view.setDefaultButton(okButton));
        okButton.setVisible(true);
        cancelButton.setVisible(false);
        if (cancelButton.hasFocus()) {
            okButton.grabFocus();
        }
    }
}
