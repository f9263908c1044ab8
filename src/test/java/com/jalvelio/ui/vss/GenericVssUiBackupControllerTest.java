package com.jalvelio.ui.vss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.rest.RestEndPoint;
import com.google.common.eventbus.EventBus;

import java.awt.Component;
import java.awt.Cursor;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestTemplate;

class GenericVssUiBackupControllerTest {

    /** With the service unreachable, the backup view stops showing the wait cursor. */
    @Test
    void anUnreachableServiceEndsTheWait() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        UiPreconditions uiPreconditions = new UiPreconditions();
        GenericVssUiBackupController controller = new GenericVssUiBackupController(new GenericVssUiBackupService(uiPreconditions,
                new TreePathFactory(false), RestEndPoint.fixed("http://127.0.0.1:" + port + "/api/v1"), new RestTemplate()),
                new AsyncRequestService());
        GenericVssBackupSourceFactory factory = new GenericVssBackupSourceFactory(StringResource.UNUSED, new UiStyles(),
                uiPreconditions, new EventBus(), controller);
        AtomicReference<GenericVssUiView> view = new AtomicReference<>();

        SwingUtilities.invokeAndWait(() -> view.set(factory.create(null)));

        AtomicInteger cursor = new AtomicInteger(Cursor.WAIT_CURSOR);
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (cursor.get() == Cursor.WAIT_CURSOR && System.nanoTime() < end) {
            SwingUtilities.invokeAndWait(() -> {
                for (Component c : view.get().getUI().getComponents()) {
                    if (c instanceof JScrollPane) {
                        cursor.set(c.getCursor().getType());
                    }
                }
            });
            Thread.sleep(20);
        }
        assertEquals(Cursor.DEFAULT_CURSOR, cursor.get());
    }
}
