/*
 * A detail panel contract: a key, a title, a Swing component and a model taken from the selected
 * tree entry.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.UiText;

import java.awt.Component;

/**
 * Files detail view.
 */
public interface FilesUiDetailView {

    FilesUiDetail getKey();

    UiText getTitle();

    Component getUI();

    void setModel(FilesUiTreeEntry node);
}
