/*
 * Serves search endpoints over on-disk indexes stored per account and scan. A POST search first
 * checks the request schema version against a fixed range and then checks that the index directory
 * exists. It then counts the query as active, writes READING meta info for the first concurrent
 * query on a scan and COMMITTED once the count drops below one. A GET resolves the latest valid
 * scan directory for an account, and another GET reports the supported schema range.
 */
package com.talrotro.agent.datastore.controller;

import com.google.common.base.Preconditions;
import com.talrotro.agent.datastore.AgentApplicationContext;
import com.talrotro.agent.datastore.exceptions.InvalidSearchRequestException;
import com.talrotro.agent.datastore.index.models.IndexMetaInfo;
import com.talrotro.agent.datastore.rest.PathVariable;
import com.talrotro.agent.datastore.rest.RequestBody;
import com.talrotro.agent.datastore.rest.RequestMapping;
import com.talrotro.agent.datastore.rest.RequestMethod;
import com.talrotro.agent.datastore.rest.RestController;
import com.talrotro.agent.datastore.rest.models.ErrorModel;
import com.talrotro.agent.datastore.search.SearchingIndexService;
import com.talrotro.agent.datastore.search.models.SearchRequests;
import com.talrotro.agent.datastore.services.ActiveQueryService;
import com.talrotro.agent.datastore.services.MetaInfoService;
import com.talrotro.agent.datastore.utils.IndexPathUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Response;

/**
 * Search controller used for searching local index databases
 * Rest Endpoint '/search/:accountGuid/:scanId'
 */
@RestController(path = "/search")
public class SearchController {

    /**
     * Inclusive bounds on the request schema version accepted by searchIndex and reported by
     * supportedVersions.
     */
    private static class SchemaVersion {
        static final int min = 2;
        static final int max = 3;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(SearchController.class);

    private final SearchingIndexService searchingIndexService;
    private final MetaInfoService metaInfoService = AgentApplicationContext.metaInfoService();
    private final ActiveQueryService activeQueryService;

    public SearchController() {
        this.searchingIndexService = AgentApplicationContext.searchingIndexService();
        this.activeQueryService = AgentApplicationContext.activeQueryService();
    }

    /**
     * Searches a local index database given a scanId and an accountGuid. If the database does not exist
     * a 404 status is returned. All query tracking, meta info updates are done by this endpoint.
     */
    @RequestMapping(path = "/:accountGuid/:scanId", method = RequestMethod.POST)
    public Object searchIndex(@PathVariable(name = "accountGuid") String accountGuid,
                              @PathVariable(name = "scanId") String scanId,
                              @RequestBody SearchRequests searchRequests,
                              Response response) {
        // Versions outside 2..3 are rejected; for example 1 fails because 2 > 1, 4 fails because 4
        // > 3, and both 2 and 3 pass.
        int version = searchRequests.getSchemaVersion();
        if (SchemaVersion.min > version || version > SchemaVersion.max)  {
            response.status(400);
            // The doubled single quotes are MessageFormat's escape for a literal quote, so the
            // message reads Version '4' not supported.
            String msg = MessageFormat.format("Version ''{0}'' not supported", version);
            LOGGER.error(msg);
            return new ErrorModel(msg);
        }

        Path indexesPath = IndexPathUtils.indexPath(accountGuid, scanId, searchRequests.getIndexName());
        // A missing index returns 404 with an empty body before any query is counted, so the
        // finally block below never runs for it.
        if (!indexesPath.toFile().exists()) {
            response.status(404);
            return null;
        }
        try {
            // addActiveQuery's result is compared with 1, so meta info is switched to READING only
            // by the query that moves the count from zero to one, not by concurrent ones.
            if (activeQueryService.addActiveQuery(scanId) == 1) {
                metaInfoService.writeMetaInfo(indexesPath, new IndexMetaInfo(IndexMetaInfo.State.READING, null));
            }
            return searchingIndexService.search(indexesPath, searchRequests);
        } catch (InvalidSearchRequestException ex) {
            String error = MessageFormat.format("Error encountered while searching (''{0}'')", ex.getMessage());
            LOGGER.error(error, ex);
            response.status(400);
            return new ErrorModel(error);
        } catch (Exception ex) {
            String error = MessageFormat.format("Error encountered while searching in ''{0}''",
                    indexesPath.toString());
            LOGGER.error(error, ex);
            response.status(500);
            return new ErrorModel(error);
        } finally {
            if (activeQueryService.removeActiveQuery(scanId) < 1) {
                metaInfoService.writeMetaInfo(indexesPath, new IndexMetaInfo(IndexMetaInfo.State.COMMITTED, null));
            }
        }
    }

    /**
     * Retrieves the latest scanId for a given accountGuid
     */
    @RequestMapping(path = "/:accountGuid/latest", method = RequestMethod.GET)
    public String latestIndex(@PathVariable(name = "accountGuid") String accountGuid,
                              Response response) {
        Path indexesPath = IndexPathUtils.scansPath(accountGuid);
        try {
            try (Stream<Path> pathStream = Files.list(indexesPath)) {
                // Only directories that IndexPathUtils.scanPathValid accepts are considered, and
                // the maximum uses Path natural ordering, which compares the path strings
                // lexicographically.
                Optional<Path> latest = pathStream.filter(path -> IndexPathUtils.scanPathValid(path, metaInfoService))
                        .max(Comparator.naturalOrder());
                if (latest.isPresent()) {
                    return Preconditions.checkNotNull(latest.get().getFileName()).toString();
                }
                // No valid scan directory yields 404; exceptions fall through the catches to the
                // shared 500 below.
                response.status(404);
                return null;
            }
        } catch (IOException ex) {
            LOGGER.error(MessageFormat.format("Could not iterate over account index directory ''{0}''", indexesPath.toString()), ex);
        } catch (Exception ex) {
            LOGGER.error("Could not determine latest scanId", ex);
        }
        response.status(500);
        return null;
    }

    @RequestMapping(path = "/versions", method = RequestMethod.GET)
    public SupportedVersionsModel supportedVersions() {
        return new SupportedVersionsModel(SchemaVersion.min, SchemaVersion.max);
    }

    /**
     * Carries the inclusive schema range returned by the versions endpoint.
     */
    private static class SupportedVersionsModel {
        private final int min;
        private final int max;
        private SupportedVersionsModel(int min, int max) {
            this.min = min;
            this.max = max;
        }
    }
}
