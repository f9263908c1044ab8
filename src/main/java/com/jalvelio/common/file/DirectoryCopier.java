package com.jalvelio.common.file;

import static com.google.common.base.Preconditions.checkNotNull;

import com.jalvelio.common.progress.ByteProgressCallback;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Copies a folder tree: the worker makes each target folder, then copies each file, reporting the
 * bytes copied.
 */
public class DirectoryCopier {

    /**
     * Does the copying of one folder or file.
     */
    public interface Worker {
        void copyFile(Path source, Path target, ByteProgressCallback progressIncrementer) throws IOException;

        void prepareTargetDirectory(Path source, Path target) throws IOException;
    }

    private final Worker worker;

    public DirectoryCopier(Worker worker) {
        this.worker = checkNotNull(worker, "worker");
    }

    /** Copies the tree under source to target, folders before their contents. */
    public void copy(final Path source, final Path target, final ByteProgressCallback progress) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                worker.prepareTargetDirectory(dir, target.resolve(source.relativize(dir)));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                worker.copyFile(file, target.resolve(source.relativize(file)), progress);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
