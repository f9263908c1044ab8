package com.jalvelio.agentframework.selection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

/**
 * A batch of entries found while scanning a folder.
 */
public class FileScanEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final File folder;
    private final boolean done;
    private final transient List<File> files;

    /**
     * @param files the entries; null for none
     * @param done whether this is the scan's last batch
     */
    public FileScanEvent(Object source, File folder, boolean done, List<File> files) {
        super(source);
        this.folder = folder;
        this.done = done;
        this.files = files != null ? files : Collections.emptyList();
    }

    /** The entries given by name, inside {@code folder}. */
    public FileScanEvent(Object source, File folder, boolean done, String... names) {
        this(source, folder, done, toFiles(folder, names));
    }

    private static List<File> toFiles(File folder, String[] names) {
        List<File> result = new ArrayList<>(names != null ? names.length : 0);
        if (names != null) {
            for (String name : names) {
                result.add(new File(folder, name));
            }
        }
        return result;
    }

    public File getFolder() {
        return folder;
    }

    public boolean isDone() {
        return done;
    }

    public List<File> getFiles() {
        return files;
    }
}
