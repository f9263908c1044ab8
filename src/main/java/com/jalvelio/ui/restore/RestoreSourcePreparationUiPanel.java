/*
 * Displays the progress of a restore-source preparation task as a white panel holding a title
 * label, a progress bar and an info label. The constructor and started() reset the display to
 * blank text and an indeterminate bar. progress() copies the title and message and turns the
 * task's minimum, maximum and position into a 0 to 100 percentage, or makes the bar indeterminate
 * when the range has no width. completed() clears both texts and shows a full, determinate bar.
 * getUI() hands out the root panel for embedding.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.dto.tasks.RestoreSourcePreparationProgress;
import com.jalvelio.dto.tasks.RestoreSourcePreparationSuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskProgress;
import com.google.common.base.Strings;
import com.google.common.math.LongMath;

import java.awt.Color;
import java.math.RoundingMode;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

public class RestoreSourcePreparationUiPanel implements RestoreSourcePreparationUiView {

    private final JPanel root;
    private final JLabel progressTitle = new JLabel();
    private final JProgressBar progressBar = new JProgressBar();
    private final JLabel progressInfo = new JLabel();

    public RestoreSourcePreparationUiPanel() {
        // The single column is at least 300 pixels wide, and each of the three components fills it
        // on its own row.
        JPanel progressPanel = new JPanel(new MigLayout("fillx", "[300::]"));
        progressPanel.add(progressTitle, "growx, wrap");
        progressPanel.add(progressBar, "growx, wrap");
        progressPanel.add(progressInfo, "growx, wrap");
        progressPanel.setOpaque(false);

        // Centers the progress block horizontally and aligns it about a third of the way down the
        // white background rather than at the middle.
        JPanel rootPanel = new JPanel(new MigLayout("fill", "[center]", "[align 33%]"));
        rootPanel.setOpaque(true);
        rootPanel.setBackground(Color.WHITE);
        rootPanel.add(progressPanel);
        root = rootPanel;

        clear();
    }

    /**
     * A single space is used instead of empty text so each label keeps its line height and the
     * layout does not jump when text arrives.
     */
    private void clear() {
        progressTitle.setText(" ");

        progressBar.setMinimum(0);
        progressBar.setValue(0);
        progressBar.setMaximum(100);
        // The bar stays indeterminate until a progress report with a usable range comes in.
        progressBar.setIndeterminate(true);

        progressInfo.setText(" ");
    }

    @Override
    public void started() {
        clear();
    }

    @Override
    public void progress(RestoreSourcePreparationProgress progress) {
        TaskProgress p = progress.getProgress();

        // A null or empty title or message shows as a space, for the same layout reason as in
        // clear().
        progressTitle.setText(Strings.isNullOrEmpty(progress.getTitle()) ? " " : progress.getTitle());
        progressInfo.setText(Strings.isNullOrEmpty(p.getMessage()) ? " " : p.getMessage());

        // For example, minimum 50 and maximum 50, or minimum 80 and maximum 20, both take this
        // branch, because dividing by a width of zero or less cannot give a percentage.
        if (p.getMinimum() > p.getMaximum() || p.getMinimum() == p.getMaximum()) {
            // Empty or inverted range is shown as indeterminate
            progressBar.setMinimum(0);
            progressBar.setMaximum(0);
            progressBar.setIndeterminate(true);
        } else {
            long n = p.getPosition() - p.getMinimum();
            long d = p.getMaximum() - p.getMinimum();
            // The percentage is the position's offset from the minimum times 100 over the range
            // width, rounded down. For example, position 30 in 0..120 gives 3000 / 120 = 25, and
            // 119 of 120 shows 99, not 100.
            int percentage = (int) LongMath.divide((100L * n), d, RoundingMode.FLOOR);

            progressBar.setMinimum(0);
            progressBar.setValue(percentage);
            progressBar.setMaximum(100);
            progressBar.setIndeterminate(false);
        }
    }

    @Override
    public void completed(RestoreSourcePreparationSuccess success) {
        // Success always shows a full bar, whatever the last progress report said.
        progressTitle.setText(" ");

        progressBar.setMinimum(0);
        progressBar.setValue(100);
        progressBar.setMaximum(100);
        progressBar.setIndeterminate(false);

        progressInfo.setText(" ");
    }

    @Override
    public void failed(TaskErrorResult failure) {

    }

    @Override
    public void cancelled() {

    }

    @Override
    public void responseFailed(String msg) {

    }

    @Override
    public void missing() {

    }

    @Override
    public JComponent getUI() {
        // The same panel instance is returned on every call.
        return root;
    }
}
