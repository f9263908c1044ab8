/*
 * Queries a data store agent for summaries of one scan's indexes. executeQueries resolves the
 * account and turns the scan start time into the agent's scan id. It then calls search once for
 * each of three indexes, in a fixed order. search builds a JSON request with a count and a content
 * operation, posts it, and returns the response's results node. A missing account or a non-200
 * answer ends the run with an IOException, and results already gathered are dropped.
 */
package com.jalvelio.service.datastore;

import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.insight.index.DataStoreAgentClient;
import com.jalvelio.service.insight.index.models.DataStoreAgentMetaInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import org.eclipse.jetty.client.ContentResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Runs the summary queries over the indexes of a finished scan on the data store agent: the entry
 * count and the content of each index.
 */
@Service
public class DataStoreQueryService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataStoreQueryService.class);
    /**
     * Sent as schemaVersion in each request body.
     */
    private static final int SCHEMA_VERSION = 3;
    /**
     * Caps both the request's size and the content operation's limit.
     */
    private static final int MAX_ENTRIES = 1000;
    /** The agent names a scan by its start time in UTC. */
    private static final DateTimeFormatter SCAN_ID = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneOffset.UTC);

    private final AccountSettingsManager accountSettingsManager;

    public DataStoreQueryService(AccountSettingsManager accountSettingsManager) {
        this.accountSettingsManager = accountSettingsManager;
    }

    /**
     * @param accountId the account the scan was indexed under; null for the current account
     * @param startTimeMilli the scan's start time
     * @return each index's results, by index name
     */
    public Map<String, JsonNode> executeQueries(DataStoreAgentClient client, @Nullable String accountId, long startTimeMilli)
            throws IOException, InterruptedException, ExecutionException, TimeoutException {
        // An explicit account id is used as given. Otherwise the current account's UUID in string
        // form is used; with no account, the call throws an IOException before sending any
        // request.
        String account = accountId != null ? accountId : accountSettingsManager.getAccountInfo().getAccountId()
                .map(UUID::toString).orElseThrow(() -> new IOException("No account to query the scan of"));
        // Always 17 digits, from year to millisecond in UTC, so the same instant gives the same id
        // whatever the system time zone.
        String scanId = SCAN_ID.format(Instant.ofEpochMilli(startTimeMilli));
        // ImmutableMap keeps insertion order, which sets the order of the requests and of the
        // LinkedHashMap returned.
        Map<String, List<DataStoreAgentMetaInfo.Field>> indexes = ImmutableMap.of(
                "volume_info", DataStoreAgentMetaInfo.getVolumeIndex(),
                "system_info", DataStoreAgentMetaInfo.getSystemIndex(),
                "feature_info", DataStoreAgentMetaInfo.getFeatureIndex());
        Map<String, JsonNode> results = new LinkedHashMap<>();
        for (Map.Entry<String, List<DataStoreAgentMetaInfo.Field>> index : indexes.entrySet()) {
            JsonNode result = search(client, account, scanId, index.getKey(), index.getValue());
            LOGGER.info("Scan {} index {}: {}", scanId, index.getKey(), result);
            results.put(index.getKey(), result);
        }
        return results;
    }

    private JsonNode search(DataStoreAgentClient client, String account, String scanId, String indexName,
                            List<DataStoreAgentMetaInfo.Field> fields)
            throws IOException, InterruptedException, ExecutionException, TimeoutException {
        ObjectNode request = client.getObjectMapper().createObjectNode();
        request.put("schemaVersion", SCHEMA_VERSION);
        request.put("indexName", indexName);
        request.put("size", MAX_ENTRIES);
        // Empty sort and filters arrays are sent explicitly, so no ordering or filtering is
        // requested.
        request.putArray("sort");
        request.putArray("filters");
        ArrayNode operations = request.putArray("operations");
        // One request carries two operations: a count of entries, and the content of up to
        // MAX_ENTRIES entries limited to the listed fields.
        operations.addObject().put("type", "count");
        ObjectNode content = operations.addObject().put("type", "content").put("limit", MAX_ENTRIES);
        // withArray creates the fields array on its first call and returns the same array
        // afterwards, so every field name lands in one array.
        fields.forEach(field -> content.withArray("fields").add(field.getName()));

        // Account and scan id are concatenated into the path as they are, giving
        // /search/account/scanId.
        ContentResponse response = client.POST("/search/" + account + "/" + scanId)
                .headers(h -> h.put("Accept", "application/json"))
                .body(client.formatEntity(request))
                .send();
        // Any status other than 200 counts as failure, including other 2xx codes.
        if (response.getStatus() != 200) {
            throw new IOException("Search of " + indexName + " in scan " + scanId + " answered " + response.getStatus());
        }
        // path returns a missing node rather than null when results is absent, so the caller
        // always gets a non-null JsonNode.
        return client.getObjectMapper().readTree(response.getContentAsString()).path("results");
    }
}
