/*
 * Pairs a file with its selection flags. The node type comes from whether the file is a directory
 * at the time of the call, so the flags looked up can change if that changes. Selection access is
 * synchronized on the bean.
 */
package com.jalvelio.agentframework.selection;

import java.io.File;
import java.util.EnumSet;
import java.util.Set;

/**
 * A file together with its backup selection, as a tree node hands it out.
 */
public class FileBean implements Selectable {
    private final File file;
    private SelectionFlagSet selection;

    public FileBean(File file, SelectionFlagSet selection) {
        this.file = file;
        this.selection = selection;
    }

    public File getFile() {
        return file;
    }

    private BackupTreeNodeType getType() {
        return file.isDirectory() ? BackupTreeNodeType.FOLDER : BackupTreeNodeType.FILE;
    }

    @Override
    public Set<NodeFlag> getAttributes() {
        return EnumSet.of(file.isDirectory() ? NodeFlag.FOLDER : NodeFlag.FILE);
    }

    @Override
    public synchronized Selection getSelection() {
        // A bean without flags reports no selection; otherwise it reports the flags held for this
        // node's type.
        return selection != null ? selection.getSelection(getType()) : null;
    }

    @Override
    public synchronized void setSelection(Selection selection) {
        // Clearing the selection stores the USER flag alone rather than null.
        setSelectionSet(selection != null ? selection.getFlags() : EnumSet.of(NodeFlag.USER));
    }

    @Override
    public synchronized SelectionFlagSet getSelectionFlagSets() {
        return selection;
    }

    @Override
    public synchronized void setSelectionFlagSet(SelectionFlagSet selection) {
        this.selection = selection;
    }

    @Override
    public synchronized void setSelectionSet(Set<NodeFlag> flags) {
        // The flag set is created on demand, so a bean built with null still takes a selection;
        // only this node type's entry is changed.
        if (selection == null) {
            selection = new SelectionFlagSet();
        }
        selection.set(getType(), NodeFlag.getSelectionFlags(flags));
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
