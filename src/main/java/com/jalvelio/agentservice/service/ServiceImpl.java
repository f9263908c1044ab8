/*
 * Central service bean that looks up beans from the Spring context by type or name, runs an update
 * check synchronously and coordinates shutdown. Spring calls the constructor, which records the
 * static instance, then setApplicationContext, then init, which needs that context to fetch the
 * "localServer" Jetty server. shutdown can be called directly or reached through destroy when the
 * context closes, and an atomic flag lets only the first call do the work. Shutdown cancels the
 * current task, stops the task processor, stops the local server, closes the context, then waits
 * for the processor to report task id 0.
 */
package com.jalvelio.agentservice.service;

import com.jalvelio.agentframework.core.Service;
import com.jalvelio.agentservice.tasks.TaskProcessor;
import com.jalvelio.agentservice.update.CheckUpdateTaskService;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.dto.tasks.UpdateCheckSuccess;
import com.jalvelio.service.tasks.Tasklet;

import jakarta.annotation.Nonnull;
import jakarta.annotation.PostConstruct;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ServiceImpl implements Service, ApplicationContextAware, DisposableBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceImpl.class);
    private static ServiceImpl instance;
    private final TaskProcessor taskProcessor;

    /**
     * @return the most recently constructed instance
     * @throws IllegalStateException if no instance has been constructed yet
     */
    @Deprecated
    public static ServiceImpl getInstance() {
        if (instance == null) {
            throw new IllegalStateException("service not initialized yet");
        }
        return instance;
    }

    private final AtomicBoolean shuttingDown = new AtomicBoolean(false);
    private AbstractApplicationContext applicationContext;
    private Server localServer;

    @Autowired
    public ServiceImpl(TaskProcessor processor) {
        taskProcessor = processor;
        // Each construction overwrites the static reference that getInstance returns.
        instance = this;
    }

    @PostConstruct
    public void init() {
        System.setProperty("a5bp.service", "true");
        // This depends on setApplicationContext having run first; getBean throws if no bean named
        // "localServer" of type Server exists.
        localServer = applicationContext.getBean("localServer", Server.class);
        LOGGER.info("Running...");
    }

    @Override
    public void setApplicationContext(@Nonnull ApplicationContext applicationContext) throws BeansException {
        // The cast is needed because shutdown calls close(), which the plain ApplicationContext
        // interface lacks; a context of another type fails here with a ClassCastException.
        this.applicationContext = (AbstractApplicationContext) applicationContext;
    }

    @Override
    public <T> T get(Class<T> cl) {
        return applicationContext.getBean(cl);
    }

    @Override
    public <T> T get(String name, Class<T> cl) {
        return applicationContext.getBean(name, cl);
    }

    @Override
    public boolean checkForUpdate() {
        Tasklet.Result result;
        try {
            // Creates a fresh task with a new token, stamps it with the current time and executes
            // it on the calling thread.
            result = get(CheckUpdateTaskService.class).createTask(new CancellationToken()).create(Instant.now()).execute();
        } catch (RuntimeException e) {
            // Unchecked exceptions pass through unchanged, while checked ones are wrapped so this
            // method does not have to declare them.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        // This assumes the success payload is an UpdateCheckSuccess; the method returns true when
        // its update list has at least one entry.
        return !((UpdateCheckSuccess) result.getSuccess()).getUpdates().getUpdates().isEmpty();
    }

    @Override
    public void destroy() {
        LOGGER.debug("running shutdown hook");
        shutdown();
    }

    @Override
    public void shutdown() {
        LOGGER.info("Shutting down...");
        // getAndSet lets only the first caller continue; applicationContext.close() below triggers
        // destroy and therefore shutdown again, and that nested call returns here.
        if (shuttingDown.getAndSet(true)) {
            LOGGER.info("Service already shutdown...");
            return;
        }
        LOGGER.debug("Cancel Task");
        taskProcessor.cancelTask(CancellationSource.SYSTEM);
        LOGGER.debug("Shutting down task processor");
        taskProcessor.shutdown();
        LOGGER.debug("Shutdown local server");
        try {
            // Failures here are logged rather than thrown, so the context is still closed
            // afterwards.
            stopLocalRpcServer();
        } catch (Exception e) {
            LOGGER.warn("Error during shutdown of remote RPC server", e);
        }
        applicationContext.close();

        int cnt = 0;
        try {
            // Polls every 500 ms; after 30 polls, about 15 seconds, with a task id other than 0,
            // the JVM exits with status 1.
            while (taskProcessor.getCurrentTask().getTaskId() != 0) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("In shutdown wait");
                }
                Thread.sleep(500);
                if (++cnt == 30) {
                    LOGGER.warn("Shutdown took too long, exiting");
                    System.exit(1);
                }
            }

            LOGGER.debug("Shutdown onCompleted, threads left: {}", Thread.activeCount());
        } catch (InterruptedException ie) {
            LOGGER.warn("Shutdown interrupted", ie);
        }
    }

    /**
     * Synchronized and nulls the field afterwards, so a second call does nothing; a failed stop is
     * logged, and the field is cleared either way.
     */
    private synchronized void stopLocalRpcServer() {
        LOGGER.debug("Enter stopLocalRpcServer()");
        if (localServer != null) {
            LOGGER.info("Stopping local rpc service");
            try {
                localServer.stop();
            } catch (Exception e) {
                LOGGER.error("Could not shut down the local RPC server", e);
            }
            LOGGER.debug("Setting local rpc service to null");
            localServer = null;
        }
        LOGGER.debug("Exit stopLocalRpcServer()");
    }
}
