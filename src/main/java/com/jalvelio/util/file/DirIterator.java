package com.jalvelio.util.file;

/**
 * Walks the entries of one directory. Must be closed.
 */
public interface DirIterator {
    /**
     * @throws java.util.NoSuchElementException when there are no more entries
     */
    FileInfo nextFile();

    boolean hasMoreFiles();

    void close();
}
