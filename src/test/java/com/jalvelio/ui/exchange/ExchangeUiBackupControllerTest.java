/*
 * Checks that refreshing the Exchange backup view against an unreachable service ends with the
 * default cursor. The controller is wired to the real backup service, whose endpoint is a loopback
 * address on a port with no listener, taken from `WaitCursorProbe`. The view is built on the event
 * thread, and the refresh action is fired from its action map. `cursorAfterWait` then polls the
 * cursor for up to 10 seconds and returns the last cursor type it read.
 */
package com.jalvelio.ui.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.WaitCursorProbe;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.FullSystemBackupModel;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.rest.RestEndPoint;
import com.google.common.eventbus.EventBus;

import java.awt.Cursor;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestTemplate;

class ExchangeUiBackupControllerTest {

    /** With the service unreachable, F5 on the backup view ends with the wait cursor gone. */
    @Test
    void aRefreshAgainstAnUnreachableServiceEndsTheWait() throws Exception {
        UiPreconditions uiPreconditions = new UiPreconditions();
        TreePathFactory treePathFactory = new TreePathFactory(false);
        // One preconditions object and one tree path factory are shared by the service, the model
        // IO and the controller, as in the running UI.
        ExchangeUiBackupController controller = new ExchangeUiBackupController(new ExchangeUiBackupService(uiPreconditions,
                treePathFactory, RestEndPoint.fixed(WaitCursorProbe.unreachableBaseUri()), new RestTemplate(),
                new ExchangeUiModelIO(treePathFactory, new ExchangeTreePathUtil(treePathFactory), new ExchangeUiImages()),
                FullSystemBackupModel.empty()), uiPreconditions, new AsyncRequestService(), new EventBus());
        // Every icon lookup returns null, so the view is built without image assets.
        UiImages images = new UiImages(null) {
            @Override
            public ImageIcon getIcon(UiImage uiImage) {
                return null;
            }
        };
        AtomicReference<ExchangeUiView> view = new AtomicReference<>();

        SwingUtilities.invokeAndWait(() -> {
            view.set(new ExchangeUiBackupView(StringResource.UNUSED, images, new UiStyles(), uiPreconditions, controller));
            // The "refresh" action is taken from the view's action map and run directly with a
            // null event.
            view.get().getUI().getActionMap().get("refresh").actionPerformed(null);
        });

        // A cursor still in the wait state after the 10-second limit fails this check.
        assertEquals(Cursor.DEFAULT_CURSOR, WaitCursorProbe.cursorAfterWait(view.get().getUI()));
    }
}
