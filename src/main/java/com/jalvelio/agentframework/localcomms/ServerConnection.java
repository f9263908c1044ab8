/*
 * Accepts local binary-protocol connections on a TCP listener and hands each accepted socket to
 * the Service from a daemon thread. setService must be called before init, which reads the bind
 * host and port from the service, opens the listener and starts the thread, and ends the process
 * if binding fails. close interrupts the thread and closes the listener, and the closed flag lets
 * run skip logging and a second close once shutdown has begun.
 */
package com.jalvelio.agentframework.localcomms;

import com.jalvelio.agentframework.core.Service;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConnection implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerConnection.class);
    private ServerSocket ss;
    private boolean closed;
    private Service service;
    private Thread sconThread;

    public void setService(Service service) {
        this.service = service;
    }

    public void init() {
        String bindAddr = service.getBinaryProtocolHost();
        int port = service.getBinaryProtocolPort();
        closed = false;

        try
        {
            LOGGER.info(String.format("Starting Binary Comms on port %d", port));
            // Backlog 2 requests that at most two pending connections wait for accept.
            ss = new ServerSocket(port, 2, InetAddress.getByName(bindAddr));
            sconThread = new Thread(this, "ServerConnection");
            // Daemon, so this listener alone does not keep the JVM alive.
            sconThread.setDaemon(true);
            sconThread.start();
        }
        catch (IOException io)
        {
            LOGGER.error("Could not bind to socket using address " + bindAddr + " and port " + port, io);
            System.exit(1);
        }
    }

    public void close()
    {
        try {
            sconThread.interrupt();
            // Closing the listener is what unblocks a waiting accept, which the interrupt alone
            // does not do.
            ss.close();
            closed = true;
        } catch (IOException io) {
            LOGGER.warn("Error while shutting down ServerConnection", io);
        }
    }

    @Override
    public void run()
    {
        try
        {
            while(!Thread.currentThread().isInterrupted())
            {
                Socket cs = ss.accept();
                // Thread.interrupted clears the flag; a socket accepted after an interrupt is
                // closed rather than passed to the service.
                if(Thread.interrupted()) {
                    cs.close();
                    throw new InterruptedException("Server connection interrupted.");
                }
                service.newConnection(cs);
            }
            if(Thread.interrupted()) {
                throw new InterruptedException("Server connection interrupted.");
            }
        }
        catch (InterruptedIOException ie) {
            LOGGER.warn("Interrupted", ie);
        }
        catch (InterruptedException ie) {
            LOGGER.warn("Interrupted", ie);
        }
        catch (IOException io)
        {
            // After close has set closed, the socket error caused by shutting the listener is not
            // logged.
            if (!closed) {
                LOGGER.error("IOException", io);
            }
        }
        finally
        {
            try
            {
                // close already shut the listener in that case, so it is only closed here when run
                // ends on its own.
                if (!closed) {
                    ss.close();
                }
            } catch (InterruptedIOException ie) {
                LOGGER.warn("Interrupted", ie);
            } catch (IOException io) {
                LOGGER.error("IOException", io);
            }
        }
    }
}
