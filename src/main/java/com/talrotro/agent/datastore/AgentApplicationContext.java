/*
 * Builds each shared service once, in static field initializers, and hands the same instances out
 * through static accessors. The Gson instance and the meta-info service come first because the
 * session cache, the search service and the cleanup service are built on them. The cleanup service
 * gets the same session cache and active-query service that the controllers reach through the
 * accessors, so it works on the same state.
 */
package com.talrotro.agent.datastore;

import com.google.gson.Gson;
import com.talrotro.agent.datastore.config.JSonProvider;
import com.talrotro.agent.datastore.database.analyzers.AnalyzerControllerFactory;
import com.talrotro.agent.datastore.index.IndexSessionCache;
import com.talrotro.agent.datastore.search.SearchRequestParser;
import com.talrotro.agent.datastore.search.SearchingIndexService;
import com.talrotro.agent.datastore.services.ActiveQueryService;
import com.talrotro.agent.datastore.services.CleanupScheduler;
import com.talrotro.agent.datastore.services.CleanupService;
import com.talrotro.agent.datastore.services.MetaInfoService;

/**
 * The agent's services, wired once by hand and shared by the controllers.
 */
public final class AgentApplicationContext {
    /**
     * Static initializers run in textual order, and a field may not be read by simple name before
     * its declaration, so each service has to stay below the ones passed to its constructor.
     */
    private static final Gson GSON = JSonProvider.getInstance().getGson();
    private static final MetaInfoService META_INFO_SERVICE = new MetaInfoService(GSON);
    private static final ActiveQueryService ACTIVE_QUERY_SERVICE = new ActiveQueryService();
    private static final IndexSessionCache INDEX_SESSION_CACHE =
            new IndexSessionCache(META_INFO_SERVICE, new AnalyzerControllerFactory());
    private static final SearchingIndexService SEARCHING_INDEX_SERVICE =
            new SearchingIndexService(new SearchRequestParser(), META_INFO_SERVICE, GSON);
    /**
     * The cleanup service receives the very instances stored above, not copies built for it alone.
     */
    private static final CleanupScheduler CLEANUP_SCHEDULER =
            new CleanupScheduler(new CleanupService(META_INFO_SERVICE, INDEX_SESSION_CACHE, ACTIVE_QUERY_SERVICE));

    /**
     * Never instantiated; only the static accessors are used.
     */
    private AgentApplicationContext() {
    }

    public static MetaInfoService metaInfoService() {
        return META_INFO_SERVICE;
    }

    public static ActiveQueryService activeQueryService() {
        return ACTIVE_QUERY_SERVICE;
    }

    public static IndexSessionCache indexSessionCache() {
        return INDEX_SESSION_CACHE;
    }

    public static SearchingIndexService searchingIndexService() {
        return SEARCHING_INDEX_SERVICE;
    }

    public static CleanupScheduler cleanupScheduler() {
        return CLEANUP_SCHEDULER;
    }
}
