/*
 * Tracks one write session on top of its IndexSessionService. start marks the directory WRITING
 * under the session id, touch refreshes the last-use time, and close commits or rolls back the
 * writer and records the outcome without a session id. update keeps the directory, id and analyzer
 * but returns a new manager around another session service instead of changing this one. The
 * writer itself is always taken from the current session service.
 */
package com.talrotro.agent.datastore.index;

import com.talrotro.agent.datastore.database.analyzers.AnalyzerController;
import com.talrotro.agent.datastore.index.models.IndexMetaInfo;
import com.talrotro.agent.datastore.services.MetaInfoService;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import org.apache.lucene.index.IndexWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One open write session: its writer, its index directory and when it was last used. A session
 * unused for longer than the expiry time is rolled back by the session cleanup.
 */
public class IndexSessionManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(IndexSessionManager.class);
    /**
     * A session counts as expired once more than five minutes have passed since its last touch.
     */
    static final Duration EXPIRY = Duration.ofMinutes(5);

    private final IndexSessionService indexSessionService;
    private final Path indexPath;
    private final MetaInfoService metaInfoService;
    private final String sessionId;
    private final AnalyzerController analyzer;
    /**
     * volatile so a touch made on a request thread is seen by isExpired on another thread without
     * locking.
     */
    private volatile Instant lastUsed = Instant.now();

    public IndexSessionManager(IndexSessionService indexSessionService,
                               Path indexPath,
                               MetaInfoService metaInfoService,
                               String sessionId,
                               AnalyzerController analyzer) {
        this.indexSessionService = indexSessionService;
        this.indexPath = indexPath;
        this.metaInfoService = metaInfoService;
        this.sessionId = sessionId;
        this.analyzer = analyzer;
    }

    /**
     * Marks the directory as being written by this session.
     */
    public void start() {
        // The meta info names this session id, so the directory's WRITING state can be tied to the
        // session holding it.
        metaInfoService.writeMetaInfo(indexPath, new IndexMetaInfo(IndexMetaInfo.State.WRITING, sessionId));
        touch();
    }

    public IndexSessionManager update(IndexSessionService service) {
        // Callers must keep the returned manager; this one still holds the old service, and the
        // copy starts with a fresh last-use time.
        IndexSessionManager manager = new IndexSessionManager(service, indexPath, metaInfoService, sessionId, analyzer);
        manager.touch();
        return manager;
    }

    public void touch() {
        lastUsed = Instant.now();
    }

    public boolean isExpired() {
        // Expiry is strict: with a last use at 10:00:00, isExpired is false at exactly 10:05:00
        // and true a millisecond later.
        return lastUsed.plus(EXPIRY).isBefore(Instant.now());
    }

    /**
     * Commits the session's documents, or rolls them back, closes the writer and records the
     * outcome in the directory's meta info.
     */
    public void close(boolean commit) {
        IndexWriter writer = indexSessionService.getIndexWriter();
        // Starts as INVALIDATED, so COMMITTED is recorded only when both commit and close succeed;
        // a rollback or any failure leaves INVALIDATED.
        IndexMetaInfo.State state = IndexMetaInfo.State.INVALIDATED;
        try {
            if (commit) {
                writer.commit();
                writer.close();
                state = IndexMetaInfo.State.COMMITTED;
            } else {
                // rollback discards the uncommitted documents and closes the writer.
                writer.rollback();
            }
        } catch (IOException | RuntimeException ex) {
            LOGGER.error("Unable to close index writer of session ({})", sessionId, ex);
            try {
                // After a failure, a rollback is tried to release the writer; if that also fails,
                // it is only logged at debug level and does not stop the meta-info write.
                writer.rollback();
            } catch (IOException | RuntimeException rollbackEx) {
                LOGGER.debug("Rollback failed", rollbackEx);
            }
        }
        // Reached on every path, and the session id is cleared because no writer holds the
        // directory any longer.
        metaInfoService.writeMetaInfo(indexPath, new IndexMetaInfo(state, null));
    }

    public Path getIndexPath() {
        return indexPath;
    }

    public AnalyzerController getAnalyzer() {
        return analyzer;
    }

    public IndexSessionService getIndexSessionService() {
        return indexSessionService;
    }
}
