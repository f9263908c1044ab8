/*
 * Keeps a process-wide map from generated session ids to index writer sessions, each wrapping a
 * Lucene IndexWriter and per-field value functions. addSession opens a writer under a path built
 * from account, scan date and index name, and registers a started session manager under a new
 * UUID. modifySession rebuilds the field functions and analyzers for an existing session and swaps
 * in updated service and manager objects. Lookups and touches mark a session as used, while
 * cleanup methods close sessions singly, all at once or only the expired ones, then queue the
 * cleanup scheduler. Every access to the map is synchronized on the map itself, which is static
 * and shared by all instances.
 */
package com.talrotro.agent.datastore.index;

import com.talrotro.agent.datastore.AgentApplicationContext;
import com.talrotro.agent.datastore.config.DatabaseConfig;
import com.talrotro.agent.datastore.database.analyzers.AnalyzerController;
import com.talrotro.agent.datastore.database.analyzers.AnalyzerControllerFactory;
import com.talrotro.agent.datastore.index.models.IndexField;
import com.talrotro.agent.datastore.index.models.IndexFields;
import com.talrotro.agent.datastore.index.models.analyzer.AnalyzerInfo;
import com.talrotro.agent.datastore.services.MetaInfoService;
import com.talrotro.agent.datastore.utils.DateFormat;
import com.talrotro.agent.datastore.utils.IndexPathUtils;
import com.talrotro.agent.datastore.web.ServerException;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexableField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used as a cache for holding on to all active indexing sessions.
 * Threading: all public methods are synchronized on sessionCache
 *
 */
public class IndexSessionCache {
    private final Logger LOGGER = LoggerFactory.getLogger(IndexSessionCache.class);

    /**
     * Static, so all IndexSessionCache instances see the same sessions; HashMap is not
     * thread-safe, which is why every access below locks on this object.
     */
    private static final Map<String, IndexSessionManager> sessionCache = new HashMap<>();

    /**
     * Thrown when no session exists for the given session id.
     */
    public static class SessionNotFoundException extends Exception {
    }

    private final MetaInfoService metaInfoService;
    private final AnalyzerControllerFactory analyzerControllerFactory;

    public IndexSessionCache(MetaInfoService metaInfoService, AnalyzerControllerFactory analyzerControllerFactory) {
        this.metaInfoService = metaInfoService;
        this.analyzerControllerFactory = analyzerControllerFactory;
    }

    /**
     * This creates a new writer session and places it in the cache.
     *
     * @param indexFields    The fields to add
     * @param accountGuid    Parent id of the hierarchical directory structure
     * @param scanDate       Scan date in epoch milliseconds, used in the directory structure
     * @param indexName      Name of the index directory
     * @return               Returns a generated uuid to be used for future requests.
     * @throws ServerException If for any reason the IndexWriter cant be setup correctly.
     */
    public String addSession(IndexFields indexFields, String accountGuid, long scanDate, String indexName) {
        String id;
        synchronized (sessionCache) {
            try {
                // The random UUID becomes both the map key and the id handed to the caller for
                // later requests.
                id = UUID.randomUUID().toString();
                // The scan date in epoch milliseconds is turned into an Instant and rendered by
                // DateFormat.compactString to form the scan directory name.
                Path indexPath = IndexPathUtils.indexPath(accountGuid, DateFormat.compactString(Instant.ofEpochMilli(scanDate)), indexName);
                AnalyzerController analyzerController = analyzerControllerFactory.create();
                IndexWriter indexWriter = DatabaseConfig.getInstance().getWriterInstance(indexPath, analyzerController);
                Map<String, BiFunction<String, Object, Stream<IndexableField>>> indexValueFunctionMap;
                // If building the field functions fails with a RuntimeException, such as
                // IllegalStateException from Collectors.toMap on two fields with the same name,
                // the writer is rolled back. Any IOException from rollback is attached as
                // suppressed before the original is rethrown.
                try {
                    indexValueFunctionMap = getIndexFieldMapFunctions(indexFields, indexPath, analyzerController);
                } catch (RuntimeException ex) {
                    try {
                        indexWriter.rollback();
                    } catch (IOException closeEx) {
                        ex.addSuppressed(closeEx);
                    }
                    throw ex;
                }
                IndexSessionService indexSessionService = new IndexSessionService(indexWriter, indexValueFunctionMap);
                IndexSessionManager indexSessionManager = new IndexSessionManager(indexSessionService, indexPath, metaInfoService, id, analyzerController);
                // The manager is stored before start is called, so the session is in the map by
                // the time it starts; both happen under the lock.
                sessionCache.put(id, indexSessionManager);
                indexSessionManager.start();
            } catch (IOException ex) {
                LOGGER.error("Unable to create a index writer session", ex);
                throw new ServerException();
            }
        }
        return id;
    }

    /**
     * @param indexFields The fields to apply to the session.
     * @param sessionId id of the session that is being modified.
     * @throws SessionNotFoundException If no session exists for the given id.
     */
    public void modifySession(IndexFields indexFields, String sessionId) throws SessionNotFoundException {
        synchronized (sessionCache) {
            // Unknown ids are reported as a checked exception rather than creating a session.
            if (!sessionCache.containsKey(sessionId)) {
                throw new SessionNotFoundException();
            }
            IndexSessionManager oldIndexSessionManager = sessionCache.get(sessionId);
            Path indexPath = oldIndexSessionManager.getIndexPath();
            AnalyzerController analyzerController = oldIndexSessionManager.getAnalyzer();
            // The new field functions reuse the old session's index path and analyzer controller,
            // so the analyzers are reset on the same controller object the writer was built with.
            Map<String, BiFunction<String, Object, Stream<IndexableField>>> indexValueFunctionMap = getIndexFieldMapFunctions(indexFields, indexPath, analyzerController);
            // The service and manager are rebuilt through their update methods and the result
            // replaces the map entry under the same id.
            IndexSessionService indexSessionService = oldIndexSessionManager.getIndexSessionService().update(indexValueFunctionMap);
            IndexSessionManager indexSessionManager = oldIndexSessionManager.update(indexSessionService);
            sessionCache.put(sessionId, indexSessionManager);
        }
    }

    private Map<String, BiFunction<String, Object, Stream<IndexableField>>> getIndexFieldMapFunctions(
            IndexFields indexFields,
            Path indexPath,
            AnalyzerController analyzerController) {

        // The index format meta info is updated with the new fields before any maps are built.
        metaInfoService.updateIndexFormat(indexFields, indexPath);
        // Only fields that declare an analyzer go into the analyzer map; fields without one are
        // left out and keep whatever default the controller applies.
        Map<String, AnalyzerInfo> analyzerInfoMap = indexFields.getEntries().stream()
                .filter(e -> e.getAnalyzer().isPresent())
                .collect(Collectors.toMap(IndexField::getName, e -> e.getAnalyzer().get()));
        analyzerController.setAnalyzers(analyzerInfoMap);
        // Every field, with or without an analyzer, gets a value function from
        // IndexEntryFunctionFactory keyed by its name.
        return indexFields.getEntries().stream()
                .collect(Collectors.toMap(IndexField::getName, IndexEntryFunctionFactory::generate));
    }

    /**
     * Helper for grabbing the session service.
     * @return The cached session service if present
     */
    public Optional<IndexSessionService> getSessionService(String sessionId) {
        synchronized (sessionCache) {
            Optional<IndexSessionManager> manager = Optional.ofNullable(sessionCache.get(sessionId));
            // A successful lookup also touches the manager, so it behaves like touchSession.
            manager.ifPresent(IndexSessionManager::touch);
            return manager.map(IndexSessionManager::getIndexSessionService);
        }
    }

    /**
     * The commit flag is passed to close as its normalShutdown argument; an unknown id is a no-op
     * apart from queuing the scheduler.
     */
    public void cleanupSession(String sessionId, boolean commit) {
        synchronized (sessionCache) {
            LOGGER.debug("Cleaning up writer with session ({})", sessionId);
            Optional.ofNullable(sessionCache.get(sessionId)).ifPresent(manager -> {
                closeManager(manager, sessionId, commit);
            });
        }
        // Queued outside the lock and even when no session matched, always with false.
        AgentApplicationContext.cleanupScheduler().queue(false);
    }

    public void cleanupSessions(boolean force) {
        synchronized (sessionCache) {
            // With force true every session is closed and removed; otherwise only managers
            // reporting isExpired are. The boolean is received by shouldCloseManager as
            // normalShutdown.
            sessionCache.entrySet().removeIf(entry -> shouldCloseManager(force, entry));
        }
        AgentApplicationContext.cleanupScheduler().queue(force);
    }

    public void touchSession(String sessionId) {
        synchronized (sessionCache) {
            Optional.ofNullable(sessionCache.get(sessionId)).ifPresent(IndexSessionManager::touch);
        }
    }

    private boolean shouldCloseManager(boolean normalShutdown, Map.Entry<String, IndexSessionManager> entry) {
        IndexSessionManager manager = entry.getValue();
        if (!normalShutdown && !manager.isExpired()) {
            return false;
        }
        // Sessions removed by sweep are always closed with false, whatever force was.
        manager.close(false);
        return true;
    }

    /**
     * Must be called while holding the sessionCache lock, since it removes from the shared map.
     */
    private void closeManager(IndexSessionManager manager, String sessionId, boolean normalShutdown) {
        manager.close(normalShutdown);
        sessionCache.remove(sessionId);
    }
}
