package com.talrotro.agent.datastore.controller;

import com.talrotro.agent.datastore.rest.RequestMapping;
import com.talrotro.agent.datastore.rest.RequestMethod;
import com.talrotro.agent.datastore.rest.RestController;

import spark.Response;

/**
 * The service's view of the agent process: whether it answers, and a request to stop it.
 */
@RestController(path = "/service")
public class ServiceController {
    private final Runnable shutdown;

    public ServiceController(Runnable shutdown) {
        this.shutdown = shutdown;
    }

    @RequestMapping(path = "/health")
    public String health() {
        return "OK";
    }

    /**
     * Accepted (202): open sessions are rolled back and the server stops once it has answered.
     */
    @RequestMapping(path = "/stop", method = RequestMethod.POST)
    public Object stop(Response response) {
        response.status(202);
        shutdown.run();
        return null;
    }
}
