/*
 * Toggle action for summary mode. Its label and tooltip come from string resources, and its
 * selected state reflects LogModel. Each invocation flips LogModel's summary flag and mirrors the
 * new value into SELECTED_KEY, so bound toggle buttons follow it.
 */
package com.jalvelio.ui.log;

import com.jalvelio.common.StringResource;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SummaryAction extends AbstractAction {

  private final LogModel logModel;

  @Autowired
  SummaryAction(final StringResource strRes, final LogModel logModel) {
    this.logModel = logModel;

    putValue(AbstractAction.NAME, strRes.getString("ui.summary"));
    putValue(AbstractAction.SHORT_DESCRIPTION, strRes.getString("ui.summary.tooltip"));
    putValue(AbstractAction.SELECTED_KEY, this.logModel.isSummary());
  }

  public boolean isSelected() {
    return this.logModel.isSummary();
  }

  private void setSelected(final boolean selected) {
    putValue(SELECTED_KEY, selected);
  }

  @Override
  public void actionPerformed(final ActionEvent ae) {
    logModel.setSummary(!logModel.isSummary());
    // The value is read back from the model after setting, instead of using the negated local
    // value.
    setSelected(logModel.isSummary());
  }
}
