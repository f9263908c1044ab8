package com.jalvelio.agentframework.selection;

import java.io.File;
import java.io.FileFilter;
import java.util.Set;

/**
 * A rule decided on a file by itself, without building a node for it.
 */
public interface FileSelectionRule extends SelectionRule {
    /** The selection flags for the file, null when the rule does not speak to it. */
    Set<NodeFlag> apply(File file);

    /** The files the rule selects, for listing folders. */
    FileFilter getFileFilter();
}
