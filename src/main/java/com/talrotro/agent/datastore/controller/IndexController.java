/*
 * Maps the /index routes onto the shared session cache. A POST with account, scan date and index
 * name opens a session and returns its id in the Session response header, and every later call
 * sends that id back in the Session request header. Batches are written through the session's own
 * service, while modify, commit, invalidate and keepalive go to the cache by id. Only the batch
 * and modify handlers set a 404 for an unknown session; commit, invalidate and keepalive set no
 * status of their own.
 */
package com.talrotro.agent.datastore.controller;

import com.talrotro.agent.datastore.AgentApplicationContext;
import com.talrotro.agent.datastore.index.IndexSessionCache;
import com.talrotro.agent.datastore.index.IndexSessionService;
import com.talrotro.agent.datastore.index.models.IndexFields;
import com.talrotro.agent.datastore.rest.PathVariable;
import com.talrotro.agent.datastore.rest.RequestBody;
import com.talrotro.agent.datastore.rest.RequestMapping;
import com.talrotro.agent.datastore.rest.RequestMethod;
import com.talrotro.agent.datastore.rest.RestController;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import spark.Request;
import spark.Response;

/**
 * Index write sessions: one is opened per index of a scan, and its id travels in the Session
 * header of the batch, modify, commit, invalidate and keepalive calls.
 */
@RestController(path = "/index")
public class IndexController {
    /**
     * One header name serves both directions: set on the response when a session opens, read from
     * the request afterwards.
     */
    private static final String SESSION = "Session";

    /**
     * Taken from the application context, so these handlers, the periodic cleanup and the stop
     * route all act on the same sessions.
     */
    private final IndexSessionCache indexSessionCache = AgentApplicationContext.indexSessionCache();

    @RequestMapping(path = "/:accountGuid/:scanDate/:indexName", method = RequestMethod.POST)
    public Object startSession(@PathVariable(name = "accountGuid") String accountGuid,
                               @PathVariable(name = "scanDate") String scanDate,
                               @PathVariable(name = "indexName") String indexName,
                               @RequestBody IndexFields indexFields,
                               Response response) {
        // scanDate must be a decimal long; Long.parseLong throws NumberFormatException for a value
        // such as "abc".
        response.header(SESSION, indexSessionCache.addSession(indexFields, accountGuid, Long.parseLong(scanDate), indexName));
        return null;
    }

    @RequestMapping(method = RequestMethod.POST)
    public Object index(@RequestBody Map<String, List<Map<String, Object>>> body,
                        Request request,
                        Response response) throws IOException {
        // When the cache finds no session for the header value, the batch is dropped with 404
        // instead of being written anywhere.
        Optional<IndexSessionService> service = indexSessionCache.getSessionService(request.headers(SESSION));
        if (service.isEmpty()) {
            response.status(404);
            return null;
        }
        // Only the "entries" list of the body is indexed; other top-level keys are ignored.
        service.get().index(body.get("entries"));
        return null;
    }

    @RequestMapping(path = "/modify", method = RequestMethod.POST)
    public Object modifySession(@RequestBody IndexFields indexFields, Request request, Response response) {
        try {
            indexSessionCache.modifySession(indexFields, request.headers(SESSION));
        } catch (IndexSessionCache.SessionNotFoundException ex) {
            // Only the cache's SessionNotFoundException becomes a 404; any other exception
            // propagates.
            response.status(404);
        }
        return null;
    }

    @RequestMapping(path = "/commit", method = RequestMethod.POST)
    public Object commit(Request request) {
        // Commit passes true where invalidate passes false; both identify the session only through
        // the header.
        indexSessionCache.cleanupSession(request.headers(SESSION), true);
        return null;
    }

    @RequestMapping(path = "/invalidate", method = RequestMethod.POST)
    public Object invalidate(Request request) {
        indexSessionCache.cleanupSession(request.headers(SESSION), false);
        return null;
    }

    @RequestMapping(path = "/keepalive", method = RequestMethod.POST)
    public Object keepalive(Request request) {
        // A session that sends no batch for a while can call this to keep its last-use time inside
        // IndexSessionManager.EXPIRY.
        indexSessionCache.touchSession(request.headers(SESSION));
        return null;
    }
}
