package com.jalvelio.ui.wizard;

import com.jalvelio.ui.dialog.UiDialogContentView;

/**
 * Dialog content hosting a wizard; hands out the data the pages collected.
 */
public interface WizardContentView extends UiDialogContentView {

    /** The data of the given exact class that a page on the path gave, or null. */
    <T> T getDataModel(Class<T> type);
}
