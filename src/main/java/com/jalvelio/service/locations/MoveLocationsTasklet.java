/*
 * Moves the contents of the service's folders to new locations as a task whose progress can be
 * read while it runs. execute keeps only the locations that ask for their contents to be moved,
 * walks each once to total their size, then walks each again to copy, wrapped in its pre- and
 * post-move actions. Only after every copy returns are the new locations persisted and the copied
 * items deleted from the sources. The byte counts are shared with getStatus through an AtomicLong
 * and a volatile field so progress can be read during execute.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.DirectoryCopier;
import com.jalvelio.dto.tasks.GenericServiceTaskSuccess;
import com.jalvelio.dto.tasks.TaskProgress;
import com.jalvelio.dto.tasks.TaskStatusGenericProgress;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.service.tasks.Tasklet;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the service's folders to the locations the user chose. The selected contents of each folder
 * are copied first; only when every copy succeeded are the new locations saved and the copied files
 * removed from the old ones, so a failed move leaves the service on its old folders.
 */
public class MoveLocationsTasklet implements Tasklet {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoveLocationsTasklet.class);

    private final StringResource strRes;
    private final MoveLocationsModel model;
    private final DirectoryCopier.Worker worker;
    /**
     * Grows across all locations through the copier's per-file callback and is never reset.
     */
    private final AtomicLong copiedBytes = new AtomicLong();
    /**
     * Stays 0 until the sizing pass ends, so early status reports a maximum of 0.
     */
    private volatile long totalBytes;

    public MoveLocationsTasklet(StringResource strRes, MoveLocationsModel model, DirectoryCopier.Worker worker) {
        this.strRes = strRes;
        this.model = model;
        this.worker = worker;
    }

    @Override
    public Result execute() throws Exception {
        // Locations that only change their setting are not walked; their new setting still reaches
        // persistLocations.
        List<MoveLocationsModel.Location> moves = model.getLocations().stream()
                .filter(MoveLocationsModel.Location::isMoveToDestinationRequested)
                .collect(Collectors.toList());
        long total = 0;
        for (MoveLocationsModel.Location location : moves) {
            // Sizing pass with copy false. Example: folders of 300 and 700 included bytes give
            // totalBytes 1000, and the position climbs to 1000 as files are copied.
            total += walk(location, false);
        }
        totalBytes = total;
        for (MoveLocationsModel.Location location : moves) {
            LOGGER.info("Moving {} from {} to {}", location.getLocationType(), location.source(), location.destination());
            // The finally block runs the post-move actions, such as disconnecting, even when
            // copying throws; the exception then leaves execute before persistLocations, so no
            // setting changes and no source is deleted.
            location.performPreMoveActions();
            try {
                walk(location, true);
            } finally {
                location.performPostMoveActions();
            }
        }
        // Reached only when every copy walk returned without an exception.
        model.persistLocations();
        for (MoveLocationsModel.Location location : moves) {
            // Removal failures are logged inside removeSource, so one location's failure neither
            // stops the others nor fails the task.
            removeSource(location);
        }
        return new Result(false, false, new GenericServiceTaskSuccess(), Collections.emptyList());
    }

    /**
     * Visits the folders and files the location includes, copying them when asked; returns their
     * size in bytes.
     */
    private long walk(MoveLocationsModel.Location location, boolean copy) throws IOException {
        Path source = location.source();
        Path target = location.destination();
        AtomicLong size = new AtomicLong();
        // A missing source, or one that is not a directory, counts 0 bytes and copies nothing.
        if (!Files.isDirectory(source)) {
            return 0;
        }
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // The source root is always entered; the filter applies to subfolders, and a
                // skipped subfolder is left out of both the size and the copy.
                if (!dir.equals(source) && !location.includeDirectory(dir, attrs)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                if (copy) {
                    // The target mirrors the relative path: source /a, folder /a/b and destination
                    // /d give /d/b.
                    worker.prepareTargetDirectory(dir, target.resolve(source.relativize(dir)));
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Only included files add to the size; the copy pass also sums them, but execute
                // ignores that result.
                if (location.includeFile(file, attrs)) {
                    size.addAndGet(attrs.size());
                    if (copy) {
                        worker.copyFile(file, target.resolve(source.relativize(file)), copiedBytes::addAndGet);
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return size.get();
    }

    /**
     * Deletes the moved files and the folders left empty; a failure is logged, as the move itself
     * is complete.
     */
    private void removeSource(MoveLocationsModel.Location location) {
        Path source = location.source();
        try {
            Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // Uses the same filters as walk, so only what was copied is deleted.
                    return dir.equals(source) || location.includeDirectory(dir, attrs)
                            ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    if (location.includeFile(file, attrs)) {
                        Files.delete(file);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    try {
                        // Every visited folder, the source root included, is removed once empty;
                        // the visit error passed in is not checked.
                        Files.delete(dir);
                    } catch (DirectoryNotEmptyException e) {
                        // files that stay behind keep their folder
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // An IOException ends the removal of this location only, leaving whatever was not yet
            // deleted.
            LOGGER.warn("Could not remove the moved files from {}", source, e);
        }
    }

    @Override
    public TaskStatusValue getStatus() {
        // A fresh progress object is built on each call from the current counters.
        TaskProgress progress = new TaskProgress();
        progress.setMinimum(0);
        progress.setMaximum(totalBytes);
        progress.setPosition(copiedBytes.get());
        progress.setMessage(strRes.getString("ui.move.locations.moving"));
        TaskStatusGenericProgress status = new TaskStatusGenericProgress();
        status.setProgress(progress);
        return status;
    }
}
