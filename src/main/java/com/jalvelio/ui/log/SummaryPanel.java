/*
 * Progress view shown while a summary is computed: a busy label above a progress bar, centred
 * horizontally, aligned a third of the way down, with a wait cursor. The constructor and each new
 * summary call reset, which makes the bar indeterminate over 0 to 100. Progress updates then make
 * it determinate.
 */
package com.jalvelio.ui.log;

import com.jalvelio.common.StringResource;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

class SummaryPanel extends JPanel {

  private final JProgressBar progressBar;

  SummaryPanel(final StringResource strRes) {

    final JLabel progressTitle = new JLabel(strRes.getString("ui.log.summary.busy"));

    final JProgressBar progressBar = new JProgressBar();
    progressBar.setMaximumSize(new Dimension(150, 20));
    progressBar.setStringPainted(true);
    progressBar.setValue(0);
    this.progressBar = progressBar;

    final JPanel progressPanel = new JPanel(new MigLayout("fillx", "[::]"));

    progressPanel.add(progressTitle, "growx, wrap");
    progressPanel.add(progressBar, "growx, wrap");
    progressPanel.setOpaque(false);

    setLayout(new MigLayout("fill", "[center]", "[align 33%]"));
    setOpaque(true);
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    setBackground(Color.WHITE);

    add(progressPanel);

    reset();
  }

  /**
   * LogPanel reuses one instance, so this runs before every new summary task.
   */
  public void reset() {
    progressBar.setMinimum(0);
    progressBar.setValue(0);
    progressBar.setMaximum(100);
    progressBar.setIndeterminate(true);
  }

  void setProgressValue(final int value) {
    this.progressBar.setIndeterminate(false);
    // The bar's range model clamps values outside 0 to 100.
    this.progressBar.setValue(value);
  }
}
