/*
 * Deletes old index directories under the configured index root, handling each account directory
 * on its own. Inside an account, each entry is paired with the metadata files of its
 * subdirectories. The entry with the greatest path whose metadata has a valid state is always
 * kept. Every other entry is removed unless it is still in use, which means a reading index with
 * live queries or a write session still held in the session cache. The force flag skips the in-use
 * checks, so only the latest committed entry survives. Errors are logged per directory or file,
 * and cleanup goes on with the rest.
 */
package com.talrotro.agent.datastore.services;

import com.google.common.base.Preconditions;
import com.talrotro.agent.datastore.config.DatabaseConfig;
import com.talrotro.agent.datastore.index.IndexSessionCache;
import com.talrotro.agent.datastore.index.models.IndexMetaInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanupService {
    private static final Logger LOGGER = LoggerFactory.getLogger(CleanupService.class);
    private final MetaInfoService metaInfoService;
    private final IndexSessionCache indexSessionCache;
    private final ActiveQueryService activeQueryService;

    public CleanupService(MetaInfoService metaInfoService,
                          IndexSessionCache indexSessionCache,
                          ActiveQueryService activeQueryService) {
        this.metaInfoService = metaInfoService;
        this.indexSessionCache = indexSessionCache;
        this.activeQueryService = activeQueryService;
    }

    public void cleanup(boolean force) {
        // Returns quietly when the index root does not exist yet, since there is nothing to clean.
        Path indexDataPath = Paths.get(DatabaseConfig.getIndexPath());
        if (!indexDataPath.toFile().exists()) {
            return;
        }
        LOGGER.debug("Cleaning up index folders");
        // Only directories count as accounts, so plain files directly under the root are left
        // alone.
        try (Stream<Path> accountPaths = Files.list(indexDataPath)) {
            accountPaths.filter(path -> path.toFile().isDirectory())
                        .forEach(path -> cleanupAccount(force, path));
        } catch (IOException ex) {
            LOGGER.error(MessageFormat.format("could not iterate over index directory ''{0}''",
                                              indexDataPath.toString()),
                         ex);
        }
    }

    private void cleanupAccount(boolean force,
                                Path path) {
        try (Stream<Path> scanIds = Files.list(path)) {
            List<PathInfo> pathInfos = scanIds.map(this::mapInfo)
                                              .collect(Collectors.toList());

            // Paths compare by their names, so the "latest" entry is the one whose name sorts
            // highest. For example, with scans "100" and "99" both valid, "99" is kept because '9'
            // sorts after '1'.
            Optional<Path> latestCommittedIndex = pathInfos.stream()
                                                           .filter(info -> info.metaInfos.stream()
                                                                                        .anyMatch(meta -> meta.getState()
                                                                                                              .isValid()))
                                                           .map(info -> info.path)
                                                           .max(Comparator.naturalOrder());

            // The latest committed entry is excluded before the activity check, so it is never
            // deleted, even when force is set.
            pathInfos.stream()
                     .filter(info -> !latestCommittedIndex(latestCommittedIndex, info))
                     .filter(info -> notActive(force, info))
                     .forEach(info -> deletePath(info.path));
        } catch (IOException ex) {
            LOGGER.error(MessageFormat.format("could not iterate over account index directory ''{0}''",
                                              path.toString()),
                         ex);
        }
    }

    /**
     * Returns true when the entry may be deleted. Plain files and directories with no readable
     * metadata count as inactive.
     */
    private boolean notActive(boolean force,
                              PathInfo info) {
        if (force || info.metaInfos.isEmpty()) {
            return true;
        }

        // The query count is looked up only when some metadata is in READING state, keyed by the
        // entry's directory name. checkNotNull throws a NullPointerException if the path has no
        // file name.
        boolean hasActiveQuery = info.metaInfos.stream()
                                               .anyMatch(meta -> meta.getState() == IndexMetaInfo.State.READING) &&
                                 activeQueryService.activeQueries(Preconditions.checkNotNull(info.path.getFileName())
                                                                          .toString()) > 0;
        if (hasActiveQuery) {
            return false;
        }

        // Metadata without a session id is ignored. The entry counts as writable, and is kept,
        // while any of its sessions is still found in the session cache.
        boolean noActiveWriteSession = info.metaInfos.stream()
                                                     .filter(meta -> meta.getSession() != null)
                                                     .noneMatch(meta -> indexSessionCache.getSessionService(meta.getSession())
                                                                                         .isPresent());

        return noActiveWriteSession;
    }

    private Boolean latestCommittedIndex(Optional<Path> latestCommittedIndex,
                                         PathInfo info) {
        return latestCommittedIndex.map(path -> info.path.equals(path))
                                   .orElse(false);
    }

    private void deletePath(Path pathToBeDeleted) {
        try {
            if (pathToBeDeleted.toFile().isFile()) {
                Files.delete(pathToBeDeleted);
            } else {
                // Reverse order lists children before their parent directory, so each directory is
                // already empty when its own delete runs.
                Files.walk(pathToBeDeleted)
                     .sorted(Comparator.reverseOrder())
                     .map(Path::toFile).forEach(File::delete);
            }
        } catch (Exception ex) {
            LOGGER.error(MessageFormat.format("Could not remove ''{0}''", pathToBeDeleted.toString()), ex);
        }
    }

    /**
     * Reads the metadata of each direct subdirectory of a scan directory. Subdirectories without a
     * readable meta file add nothing, and a listing failure yields empty metadata, which makes the
     * entry deletable.
     */
    private PathInfo mapInfo(Path scanIdPath) {
        if (scanIdPath.toFile().isFile()) {
            return new PathInfo(scanIdPath, Collections.emptyList());
        }

        try (Stream<Path> indexPath = Files.list(scanIdPath)) {
            List<IndexMetaInfo> metaInfos = indexPath.map(this::getMetaInfo)
                                                     .filter(Optional::isPresent)
                                                     .map(Optional::get)
                                                     .collect(Collectors.toList());
            return new PathInfo(scanIdPath, metaInfos);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return new PathInfo(scanIdPath, Collections.emptyList());
        }
    }

    /**
     * A broken meta file is logged and treated as absent, so one bad index does not stop the
     * cleanup of its siblings.
     */
    private Optional<IndexMetaInfo> getMetaInfo(Path path) {
        try {
            return metaInfoService.getMetaInfo(path);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return Optional.empty();
        }
    }

    private static final class PathInfo {
        private Path path;
        private List<IndexMetaInfo> metaInfos;

        private PathInfo(Path path,
                         List<IndexMetaInfo> metaInfos) {
            this.path = path;
            this.metaInfos = metaInfos;
        }
    }
}
