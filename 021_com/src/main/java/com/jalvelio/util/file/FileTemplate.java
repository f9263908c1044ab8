/*
 * Writes a file by having a callback fill a temporary file beside the target and then swapping
 * that file in. writeObject drives the whole sequence, and implWriteObject produces the UTF-8
 * content. update backs up any existing target, overwrites it with the temporary file, and then
 * removes the leftovers. Both the backup and the overwrite try renameTo first and fall back to
 * FileUtils.copyFile. Failures along the way are logged, and writeObject turns a failed swap into
 * an IOException.
 */
package com.jalvelio.util.file;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTemplate {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileTemplate.class);



    /**
     * If the callback throws, the temporary file is deleted, the exception is rethrown and the
     * target is never touched. If getParentFile() is null, createTempFile uses the default
     * temporary directory instead.
     */
    public void writeObject(File target, WriterCallback callback) throws Exception {
        final File parentOfTargetFile = target.getParentFile();
        final String prefix = createPrefix(target);
        final File temporaryTargetFile = File.createTempFile(prefix, null, parentOfTargetFile);

        try {
            implWriteObject(temporaryTargetFile, callback);
        } catch (Exception ex) {
            tryDelete(temporaryTargetFile);
            throw ex;
        }

        // update has already logged the cause and removed the temporary file when it returns
        // false.
        if (!update(target, temporaryTargetFile)) {
            throw new java.io.IOException("Failed to update file '" + target.getAbsolutePath() + "'.");
        }
    }

    /**
     * The writer buffers UTF-8 output. flush pushes the buffered bytes through before
     * try-with-resources closes the writer and the stream.
     */
    private void implWriteObject(File target, WriterCallback callback) throws Exception {
        try (FileOutputStream fos = new FileOutputStream(target);
             OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(fos), "UTF-8")) {
            callback.write(writer);
            writer.flush();
        }
    }

    private String createPrefix(File file) {
        return FileUtils.createTempFilePrefix(file);
    }

    /**
     * Returns null both when there is no target and when no backup could be made. update tells the
     * two cases apart with original.exists().
     */
    private File tryCreateBackup(File target) {
        if (!target.exists()) {
            return null;
        }
        try {
            final File parentFile = target.getParentFile();
            final String prefix = createPrefix(target);
            // createTempFile only reserves a unique name by creating an empty file. It is deleted
            // next so that the rename can land on a free path.
            final File temporaryFile = File.createTempFile(prefix, ".bak", parentFile);
            tryDelete(temporaryFile);
            // A successful rename moves the target away, so it no longer exists afterwards. The
            // copy fallback leaves the target in place.
            if (target.renameTo(temporaryFile)) {
                return temporaryFile;
            }
            LOGGER.debug("Copying content of '" + target.getAbsolutePath() + "' to '" + temporaryFile.getAbsolutePath() + "'.");
            try {
                FileUtils.copyFile(target, temporaryFile);
                return temporaryFile;
            } catch (IOException ex) {
                LOGGER.warn("Copying '" + target.getAbsolutePath() + "' to '" + temporaryFile.getAbsolutePath() + "' failed.", ex);
                tryDelete(temporaryFile);
                return null;
            }
        } catch (IOException ex) {
            LOGGER.warn("Failed to create a backup of '" + target.getAbsolutePath() + "'.", ex);
            return null;
        }
    }

    private void tryDelete(File file) {
        if (!file.exists()) {
            return;
        }
        if (!file.delete()) {
            LOGGER.warn("Failed to delete file '" + file.getAbsolutePath() + "'.");
        }
    }

    /**
     * oldFile is deleted before the rename. This returns false only when the copy fallback throws.
     */
    private boolean tryOverwrite(File oldFile, File newFile) {
        tryDelete(oldFile);
        if (newFile.renameTo(oldFile)) {
            return true;
        }
        LOGGER.debug("Failed to rename '" + newFile.getAbsolutePath() + "' to '" + oldFile.getAbsolutePath() + "'.");
        try {
            FileUtils.copyFile(newFile, oldFile);
            return true;
        } catch (IOException ex) {
            LOGGER.warn("Failed to overwrite '" + oldFile.getAbsolutePath() + "' with '" + newFile.getAbsolutePath() + "'.");
            return false;
        }
    }

    private boolean update(File original, File updated) {
        final File backupOfOriginal = tryCreateBackup(original);
        // An existing target that could not be backed up is left unchanged. A missing target needs
        // no backup.
        if (backupOfOriginal == null && original.exists()) {
            tryDelete(updated);
            LOGGER.warn("No backup of target '" + original.getAbsolutePath() + "' could be created, target not updated.");
            return false;
        }
        if (tryOverwrite(original, updated)) {
            // After a rename, updated is already gone and this is a no-op. After a copy, it
            // removes the leftover.
            tryDelete(updated);
            if (backupOfOriginal != null) {
                tryDelete(backupOfOriginal);
            }
            return true;
        }
        tryDelete(updated);
        LOGGER.warn("Failed to overwrite target '" + original.getAbsolutePath() + "' with update '" + updated.getAbsolutePath() + "'.");
        if (backupOfOriginal != null) {
            LOGGER.warn("Restoring backup of target '" + original.getAbsolutePath() + "'.");
            // The backup is restored through the same rename-then-copy path. If that fails, the
            // backup file is kept for manual recovery.
            if (!tryOverwrite(original, backupOfOriginal)) {
                LOGGER.error("Restoring backup of target '" + original.getAbsolutePath() + "' failed and could be corrupt. Backup kept at '" + backupOfOriginal.getAbsolutePath() + "'.");
                return false;
            }
            // After a restore by rename, nothing is left here to delete.
            tryDelete(backupOfOriginal);
        }
        return false;
    }
}
