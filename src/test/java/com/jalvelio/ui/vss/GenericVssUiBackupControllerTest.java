/*
 * Checks that the generic VSS backup view, built by GenericVssBackupSourceFactory on the event
 * thread, stops showing the wait cursor when its service can't be reached. The service gets a real
 * RestTemplate and an endpoint fixed at WaitCursorProbe's unreachable base URI. No action is fired
 * before the cursor of the view's scroll pane is probed.
 */
package com.jalvelio.ui.vss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.WaitCursorProbe;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.rest.RestEndPoint;
import com.google.common.eventbus.EventBus;

import java.awt.Component;
import java.awt.Cursor;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestTemplate;

class GenericVssUiBackupControllerTest {

    /** With the service unreachable, the backup view stops showing the wait cursor. */
    @Test
    void anUnreachableServiceEndsTheWait() throws Exception {
        UiPreconditions uiPreconditions = new UiPreconditions();
        GenericVssUiBackupController controller = new GenericVssUiBackupController(new GenericVssUiBackupService(uiPreconditions,
                new TreePathFactory(false), RestEndPoint.fixed(WaitCursorProbe.unreachableBaseUri()), new RestTemplate()),
                new AsyncRequestService());
        GenericVssBackupSourceFactory factory = new GenericVssBackupSourceFactory(StringResource.UNUSED, new UiStyles(),
                uiPreconditions, new EventBus(), controller);
        AtomicReference<GenericVssUiView> view = new AtomicReference<>();

        // factory.create gets a null argument. The view is made on the event thread and carried
        // out in the AtomicReference.
        SwingUtilities.invokeAndWait(() -> view.set(factory.create(null)));

        JScrollPane scrollPane = null;
        // Only direct children are scanned, and the last JScrollPane found is the one probed.
        for (Component c : view.get().getUI().getComponents()) {
            if (c instanceof JScrollPane) {
                scrollPane = (JScrollPane) c;
            }
        }
        // Must be DEFAULT_CURSOR once the wait has ended.
        assertEquals(Cursor.DEFAULT_CURSOR, WaitCursorProbe.cursorAfterWait(scrollPane));
    }
}
