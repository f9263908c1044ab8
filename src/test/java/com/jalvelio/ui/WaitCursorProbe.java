package com.jalvelio.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

/**
 * For views that show a wait cursor while the service is asked for their model.
 */
public final class WaitCursorProbe {

    private WaitCursorProbe() {
    }

    /** A service base address on a loopback port that nothing listens on. */
    public static String unreachableBaseUri() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/api/v1";
        }
    }

    /**
     * Reads the component's cursor on the UI thread until it is no longer the wait cursor, for up
     * to ten seconds, and returns the last cursor type read.
     */
    public static int cursorAfterWait(Component component) throws Exception {
        AtomicInteger cursor = new AtomicInteger(Cursor.WAIT_CURSOR);
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (cursor.get() == Cursor.WAIT_CURSOR && System.nanoTime() < end) {
            SwingUtilities.invokeAndWait(() -> cursor.set(component.getCursor().getType()));
            Thread.sleep(20);
        }
        return cursor.get();
    }
}
