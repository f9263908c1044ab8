package com.jalvelio.ui.wizard;

import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Decides a wizard's pages from the path walked so far.
 */
public interface PageFactory {

    boolean isLastPage(List<WizardPage> path);

    int getPageCount();

    WizardPage createNextPage(List<WizardPage> path);

    /** The action of the cancel button while the path is as given; the default cancels the wizard. */
    Action getCancelAction(JComponent parent, Action defaultAction, List<WizardPage> path);

    void canceled(List<WizardPage> path);

    void finished(List<WizardPage> path);
}
