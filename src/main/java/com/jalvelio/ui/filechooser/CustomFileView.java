package com.jalvelio.ui.filechooser;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileView;

/**
 * Takes names, icons and traversability from the chooser's file system view, so files of the
 * service's machine show as that machine sees them.
 */
class CustomFileView extends FileView {

    private final JFileChooser chooser;

    CustomFileView(JFileChooser chooser) {
        this.chooser = chooser;
    }

    @Override
    public String getName(File f) {
        return chooser.getFileSystemView().getSystemDisplayName(f);
    }

    @Override
    public Icon getIcon(File f) {
        return chooser.getFileSystemView().getSystemIcon(f);
    }

    @Override
    public Boolean isTraversable(File f) {
        return chooser.getFileSystemView().isTraversable(f);
    }
}
