package com.jalvelio.backup5.updater.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitor;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.util.Set;

/**
 * This interface shall be implemented by classes that perform file system operations.  It makes it
 * easier to provide different implementations for these operations.
 */
public interface FileSystemOps
{
    /**
     * @see Files#delete(Path)
     *
     * @param path the file to be deleted
     * @throws IOException if an I/O error occurs
     */
    void delete(final Path path) throws IOException;


    /**
     * @see Files#deleteIfExists(Path)
     *
     * @param path the file to be deleted
     * @return true if the file was deleted by this method; false if the file could not be deleted
     * because it did not exist
     * @throws IOException if an I/O error occurs
     */
    boolean deleteIfExists(final Path path) throws IOException;


    /**
     * @see Files#move(Path, Path, CopyOption...)
     *
     * @param source the path to the file to move
     * @param target the path to the target file (may be associated with a different provider to
     * the source path)
     * @param options options specifying how the move should be done
     * @return the target file
     * @throws IOException if an I/O error occurs
     */
    Path move(
            final Path source,
            final Path target,
            final CopyOption... options) throws IOException;

    /**
     * @see Files#walkFileTree(Path, Set, int, FileVisitor)
     *
     * @param start the starting file
     * @param options options to configure the traversal
     * @param maxDepth the maximum number of directory levels to visit
     * @param visitor the file visitor to invoke for each file
     * @return the starting file
     * @throws IOException if an I/O error is thrown by a visitor method
     */
    Path walkFileTree(
            final Path start,
            final Set<FileVisitOption> options,
            final int maxDepth,
            final FileVisitor<? super Path> visitor) throws IOException;


    /**
     * @see Files#walkFileTree(Path, FileVisitor)
     *
     * @param start the starting file
     * @param visitor the file visitor to invoke for each file
     * @return the starting file
     * @throws IOException if an I/O error is thrown by a visitor method
     */
    Path walkFileTree(
            final Path start,
            final FileVisitor<? super Path> visitor) throws IOException;


    /**
     * @see Files#getFileAttributeView(Path, Class, LinkOption...)
     *
     * @param path the path to the file
     * @param type the Class object corresponding to the file attribute view
     * @param options options indicating how symbolic links are handled
     * @return a file attribute view of the specified type, or null if the attribute view type is
     * not available
     */
    <V extends FileAttributeView> V getFileAttributeView(
            final Path path,
            final Class<V> type,
            final LinkOption... options);


    /**
     * @see Files#createTempFile(String, String, FileAttribute...)
     *
     * @param prefix the prefix string to be used in generating the file's name; may be null
     * @param suffix the suffix string to be used in generating the file's name; may be null, in
     * which case ".tmp" is used
     * @param attrs an optional list of file attributes to set atomically when creating the file
     * @return the path to the newly created file that did not exist before
     * @throws IOException if an I/O error occurs or the temporary-file directory does not exist
     */
    Path createTempFile(
            String prefix,
            String suffix,
            FileAttribute<?>... attrs) throws IOException;


    /**
     * @see Files#newBufferedWriter(Path, OpenOption...)
     *
     * @param path the path to the file
     * @param options options specifying how the file is opened
     * @return a new buffered writer, with default buffer size, to write text to the file
     * @throws IOException if an I/O error occurs opening the file
     */
    BufferedWriter newBufferedWriter(
            Path path,
            OpenOption... options) throws IOException;
}
