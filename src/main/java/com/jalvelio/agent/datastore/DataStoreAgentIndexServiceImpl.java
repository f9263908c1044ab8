/*
 * Runs one indexing session on the data store agent through HTTP POST calls. startSession opens it
 * and keeps the returned Session header, indexRecords and addVolumeInfo send data under it, and
 * commit or invalidate end it by clearing that value once their request returns. A single-thread
 * scheduler checks every 30 seconds and sends a keepalive once 30 seconds pass with no recorded
 * activity. The session and activity fields are volatile because the scheduler thread reads them
 * while callers write them. Every request goes through sendRequest, which adds tracing headers and
 * records dependency telemetry.
 */
package com.jalvelio.agent.datastore;

import com.jalvelio.agent.datastore.models.CollectionContainer;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.insight.index.DataStoreAgentClient;
import com.jalvelio.service.insight.index.DataStoreAgentIndexService;
import com.jalvelio.service.insight.index.models.DataStoreAgentMetaInfo;
import com.jalvelio.service.insight.index.models.DataStoreAgentVolumeIndexRecord;
import com.microsoft.applicationinsights.internal.util.LocalStringsUtils;
import com.microsoft.applicationinsights.telemetry.Duration;
import com.microsoft.applicationinsights.telemetry.RemoteDependencyTelemetry;
import com.talrotro.telemetry.RemoteDependencyType;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * Agent implementation of the indexing service. A REST api is used to send
 * the index records to the data store agent.
 */
public class DataStoreAgentIndexServiceImpl implements DataStoreAgentIndexService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DataStoreAgentIndexServiceImpl.class);
    private static final Integer HEARTBEAT_TIME = 30; // seconds

    private final StringResource strRes;
    private final DataStoreAgentClient client;
    private final TelemetrySession telemetry;
    /**
     * One thread per instance; it keeps running until close shuts it down.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Null means no open session; indexRecords, commit and invalidate throw IllegalStateException
     * then.
     */
    private volatile String batchSession;
    /**
     * Time of the last request that counts as activity; null until a session has started.
     */
    private volatile Instant lastHeartbeat;

    DataStoreAgentIndexServiceImpl(StringResource strRes, 
    							   DataStoreAgentClient client, 
    							   TelemetrySession telemetry) 
    {
        this.strRes = strRes;
        this.client = client;
        this.telemetry = telemetry;

        // The first check runs 30 seconds after construction, then every 30 seconds, on the
        // scheduler thread.
        scheduler.scheduleAtFixedRate(this::scheduleHearthBeat, HEARTBEAT_TIME, HEARTBEAT_TIME, TimeUnit.SECONDS);
    }

    @Override
    public <T> boolean startSession(final long startTimeMilli,
                                 final String accountId,
                                 final String indexName,
                                 final Collection<T> fields)
    {
        LOGGER.debug("Create index session");

        try
        {
            CollectionContainer<T> indexStructure = new CollectionContainer<>(fields);
            Request.Content content = client.formatEntity(indexStructure);
            // The URL carries account, start time in milliseconds and index name, e.g.
            // /index/acct1/42/files; the field list goes in the JSON body.
            Request request = client.POST("/index/" + accountId + "/" + startTimeMilli + "/" + indexName)
                    .headers(h -> h.put("Accept", "application/json"))
                    .headers(h -> h.put("Content-Type", "application/json")).body(content);
            ContentResponse response = sendRequest(request, RemoteDependencyType.SERVICE);
            int status = response.getStatus();

            // Any status other than 200 returns false without touching the stored session, so an
            // earlier session value stays in place.
            if (status != HttpStatus.OK.value())
            {
                return false;
            }

            // The agent returns the session id in the Session response header; later calls send it
            // back in a request header of the same name.
            this.batchSession = response.getHeaders().get("Session");
            // Starting the heartbeat clock here keeps the scheduler from sending a keepalive until
            // 30 idle seconds have passed.
            this.lastHeartbeat = Instant.now();

            return true;
        }
        catch (InterruptedException | ExecutionException | TimeoutException | IOException e)
        {
            LOGGER.error(strRes.getString("datastore.agent.contacting.failed"), e);
        }

        return false;
    }

    /**
     * Sends one batch under the open session and needs startSession first. An empty collection is
     * a no-op after that check. A non-OK status or a transport failure throws
     * DataStoreIndexingException.
     */
    @Override
    public <T> void indexRecords(Collection<T> records)
    {
        if (this.batchSession == null)
        {
            throw new IllegalStateException("Session not created");
        }

        LOGGER.debug("Sending index batch");

        // The emptiness check comes after the session check, so an empty batch without a session
        // still throws.
        if (records.isEmpty())
        {
            return;
        }

        try
        {
            // The clock is reset before sending, so even a batch that fails counts as activity for
            // the heartbeat.
            lastHeartbeat = Instant.now();

            CollectionContainer<T> indexEntries = new CollectionContainer<>(records);
            Request.Content content = client.formatEntity(indexEntries);
            // Batches go to the bare /index path, which sendRequest excludes from dependency
            // telemetry.
            Request request = client.POST("/index")
                    .headers(h -> h.put("Session", this.batchSession))
                    .headers(h -> h.put("Accept", "application/json"))
                    .headers(h -> h.put("Content-Type", "application/json")).body(content);
            ContentResponse response = sendRequest(request, RemoteDependencyType.SERVICE);
            int status = response.getStatus();

            if (status != HttpStatus.OK.value())
            {
                // DataStoreIndexingException is unchecked, so the catch below does not intercept
                // it.
                throw new DataStoreIndexingException(strRes.format("datastore.indexing.entries.error.0", status));
            }
        }
        catch (InterruptedException | ExecutionException | TimeoutException | IOException e)
        {
            LOGGER.error(strRes.getString("datastore.agent.contacting.failed"), e);
            throw new DataStoreIndexingException(strRes.format("datastore.indexing.entries.error.0", e.getMessage()));
        }
    }

    @Override
    public void addVolumeInfo(Collection<DataStoreAgentVolumeIndexRecord> records)
    {
        try
        {
            modifySession(DataStoreAgentMetaInfo.getVolumeIndex());

            indexRecords(records);
        }
        catch (Exception ex)
        {
            // Every failure, including FieldsModifyException and the IllegalStateException for a
            // missing session, reaches the caller as a DataStoreIndexingException carrying only
            // the message.
            throw new DataStoreIndexingException(strRes.format("datastore.indexing.volume.error.0", ex.getMessage()));
        }
    }

    /**
     * Posts the field list to /index/modify under the current session; a non-200 status and a
     * transport failure both end in FieldsModifyException, with the failure logged in the second
     * case.
     */
    private <T> void modifySession(Collection<T> fields) throws FieldsModifyException
    {
        LOGGER.debug("Modifying index fields");

        try
        {
            CollectionContainer<T> indexStructure = new CollectionContainer<>(fields);
            Request.Content content = client.formatEntity(indexStructure);
            Request request = client.POST("/index/modify")
                    .headers(h -> h.put("Session", this.batchSession))
                    .headers(h -> h.put("Content-Type", "application/json")).body(content);
            ContentResponse response = sendRequest(request, RemoteDependencyType.SERVICE);
            int status = response.getStatus();

            if (status != HttpStatus.OK.value())
            {
                throw new FieldsModifyException();
            }
        }
        catch (InterruptedException | ExecutionException | TimeoutException | IOException e)
        {
            LOGGER.error(strRes.getString("datastore.agent.contacting.failed"), e);
            throw new FieldsModifyException();
        }
    }

    @Override
    public void commit()
    {
        if (this.batchSession == null)
        {
            throw new IllegalStateException("Session not created");
        }

        LOGGER.debug("closing index");

        try
        {
            // The response status is not inspected: once the request returns, the session is
            // cleared.
            Request request = client.POST("/index/commit").headers(h -> h.put("Session", this.batchSession));
            sendRequest(request, RemoteDependencyType.SERVICE);

            this.batchSession = null;
        }
        catch (InterruptedException | ExecutionException | TimeoutException e)
        {
            // On a transport failure the session stays set, so commit or invalidate can still be
            // called again.
            LOGGER.error(strRes.getString("datastore.agent.contacting.failed"), e);
        }
    }

    @Override
    public void invalidate()
    {
        if (this.batchSession == null)
        {
            throw new IllegalStateException("Session not created");
        }

        LOGGER.debug("Invalidating index");

        try
        {
            // As in commit, the session is dropped once the request returns, whatever the status.
            Request request = client.POST("/index/invalidate").headers(h -> h.put("Session", this.batchSession));
            sendRequest(request, RemoteDependencyType.SERVICE);

            this.batchSession = null;
        }
        catch (InterruptedException | ExecutionException | TimeoutException e)
        {
            LOGGER.error(strRes.getString("datastore.agent.contacting.failed"), e);
        }
    }

    /**
     * Scheduler callback. Example: with a batch sent at t=10s, the tick at t=30s sees 10 is not
     * before 0 and skips; the tick at t=60s sees 10 is before 30 and sends a keepalive.
     */
    public void scheduleHearthBeat()
    {
        Instant last = lastHeartbeat;

        if (batchSession == null || last == null)
        {
            // No session or nothing submitted yet
            return;
        }

        Instant timeExpired = Instant.now().minusSeconds(HEARTBEAT_TIME);

        if (last.isBefore(timeExpired))
        {
            // More than HEARTBEAT_TIME has passed without activity, send heartbeat
            heartbeat();
        }
    }

    public void close() throws IOException
    {
        // Shutdown stops further periodic runs; it does not wait for a running heartbeat to
        // finish.
        scheduler.shutdown();
    }

    private void heartbeat()
    {
        // Copied to a local so the header lambda sends the session seen at the null check even if
        // commit clears the field meanwhile.
        String session = this.batchSession;

        if (session == null)
        {
            return;
        }

        LOGGER.debug("sending heartbeat");

        try
        {
            Request request = client.POST("/index/keepalive").headers(h -> h.put("Session", session));
            sendRequest(request, RemoteDependencyType.SERVICE);
            // Only a keepalive that returns updates the clock; a failed one leaves it old, so the
            // next tick tries again.
            lastHeartbeat = Instant.now();
        }
        catch (InterruptedException | ExecutionException | TimeoutException e)
        {
            LOGGER.error(strRes.getString("datastore.agent.contacting.failed"), e);
        }
    }

    private ContentResponse sendRequest(Request request, RemoteDependencyType type)
            throws InterruptedException, ExecutionException, TimeoutException
    {
        // Requests whose path is exactly /index, the batch uploads, are timed but never tracked.
        String telemetryExclusionPath = "/index";
        Instant start = Instant.now();
        String operationName = request.getMethod() + " " + request.getURI().getPath();
        RemoteDependencyTelemetry dependencyTelemetry = new RemoteDependencyTelemetry(operationName);
        dependencyTelemetry.setTimestamp(Date.from(start));
        dependencyTelemetry.setId(LocalStringsUtils.generateRandomIntegerId());
        dependencyTelemetry.setTarget(request.getURI().getHost());
        dependencyTelemetry.setType(type.getValue());

        try
        {
            // Parent and operation ids from the telemetry session, when present, are sent as
            // tracing headers before the request goes out.
            telemetry.getParentId().ifPresent(parentId -> { request.headers(h -> h.put("x-ms-request-root-id", parentId)); });
            telemetry.getOperationId().ifPresent(operationId -> { request.headers(h -> h.put("x-ms-request-id", operationId)); });
            ContentResponse response = request.send();
            int status = response.getStatus();
            // Statuses below 400 count as success; e.g. a 404 is recorded as a failure with result
            // code 404.
            dependencyTelemetry.setSuccess(status < HttpStatus.BAD_REQUEST.value());
            dependencyTelemetry.setResultCode(Integer.toString(status));
            return response;
        }
        finally
        {
            // Duration is set in the finally block, so a request that throws is still timed and,
            // unless excluded, tracked without a result code.
            dependencyTelemetry.setDuration(new Duration(java.time.Duration.between(start, Instant.now()).toMillis()));

            if (!request.getPath().equals(telemetryExclusionPath))
            {
                telemetry.trackDependency(dependencyTelemetry);
            }
        }
    }
}
