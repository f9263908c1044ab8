/*
 * Spring component that exposes the log panel as a plain JComponent and forwards requests to
 * select a log by name prefix and time.
 */
package com.jalvelio.ui.log;

import javax.swing.JComponent;

import org.springframework.stereotype.Component;

@Component
public class LogView {

  private LogPanel panel;

  public LogView(final LogPanel panel) {
    this.panel = panel;
  }

  public JComponent getUI() {
    return panel;
  }

  public void setItemFromEvent(final String prefix, final long logTime) {
    panel.setItemFromEvent(prefix, logTime);
  }
}
