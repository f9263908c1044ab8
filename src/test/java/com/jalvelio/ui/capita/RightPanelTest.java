/*
 * Checks how `RightPanel` reacts when its controller fires "showView" and "showDatabaseSelection"
 * property changes. Each test builds the panel on the event thread over a controller subclass.
 * That subclass records which thread `loadDatabases` ran on, runs a pluggable hook, and then
 * answers one database named "SIMS". The hook lets a test hold the answer back with a latch or
 * make the read fail. Results are read by polling the panel's components inside `invokeAndWait`
 * calls until a 10-second deadline. Covered cases: views change only on the event thread, the
 * database read runs off it, a view shown during a slow read ends up on top, and a failed read
 * hides the busy panel.
 */
package com.jalvelio.ui.capita;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.capita.CapitaBaseDatabaseModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.jalvelio.dto.capita.CapitaVerifyServerModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.common.eventbus.EventBus;

import java.awt.Component;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

import org.junit.jupiter.api.Test;

class RightPanelTest {

    /** Answers every database request with one database, and notes the thread it ran on. */
    private static class Controller extends CapitaViewController {
        /**
         * Completed by the first `loadDatabases` call with whether that call ran on the event
         * thread; later calls leave it unchanged.
         */
        final CompletableFuture<Boolean> loadedOnEventThread = new CompletableFuture<>();
        /** Runs before the databases are answered: a test may hold the answer back or fail here. */
        volatile Runnable beforeAnswer = () -> { };

        Controller() {
            super(StringResource.UNUSED, CapitaModule.SIMS, new EventBus(), new AsyncRequestService(), null, null);
        }

        /**
         * Replaces the real database read, so no server is contacted for the list.
         */
        @Override
        Set<CapitaBaseDatabaseModel> loadDatabases(CapitaVerifyServerModel serverModel) {
            // Recorded before the hook runs, so a hook that blocks or throws still leaves the
            // thread known to the test.
            loadedOnEventThread.complete(SwingUtilities.isEventDispatchThread());
            beforeAnswer.run();
            // The one database whose name the selection test expects as a checkbox label.
            return ImmutableSet.of(CapitaBaseDatabaseModel.builder().id(UUID.randomUUID()).name("SIMS").build());
        }
    }

    private final Controller controller = new Controller();
    /**
     * Set on the event thread by `build` and read from the test thread, hence the atomic
     * reference.
     */
    private final AtomicReference<RightPanel> panel = new AtomicReference<>();

    private void build() throws Exception {
        // Every image requested is a fresh 1×1 ARGB image, so the panel can be built without real
        // image assets.
        UiImages images = new UiImages(null) {
            @Override
            public Image getImage(UiImage uiImage) {
                return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            }
        };
        // The panel is built on the event thread, as Swing components should be.
        SwingUtilities.invokeAndWait(() -> panel.set(new RightPanel(StringResource.UNUSED, images, controller, CapitaModule.SIMS,
                new FileChooserFactory(FileSystemView.getFileSystemView()))));
    }

    /** Waits until the panel holds a view of the given type, then returns it. */
    private <T> T awaitView(Class<T> type) throws Exception {
        // Polls for up to 10 seconds; if no match appears it returns null, and the caller then
        // fails.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        AtomicReference<T> found = new AtomicReference<>();
        while (found.get() == null && System.nanoTime() < end) {
            SwingUtilities.invokeAndWait(() -> {
                for (Component c : panel.get().getComponents()) {
                    // Only a visible component of the type counts, and if several match, the last
                    // one in component order is returned.
                    if (type.isInstance(c) && c.isVisible()) {
                        found.set(type.cast(c));
                    }
                }
            });
            // The sleep runs outside the event thread, so the panel can keep working between
            // polls.
            Thread.sleep(20);
        }
        return found.get();
    }

    /** A view shown through the controller is added and made visible on the event thread only. */
    @Test
    void aShownViewChangesOnTheEventThread() throws Exception {
        // Copy-on-write, since it is written from whichever thread calls `setVisible` and read
        // from the test thread.
        List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
        CompletableFuture<Void> shown = new CompletableFuture<>();
        JPanel view = new JPanel() {
            @Override
            public void setVisible(boolean visible) {
                onEventThread.add(SwingUtilities.isEventDispatchThread());
                super.setVisible(visible);
                if (visible) {
                    shown.complete(null);
                }
            }
        };
        build();

        // The change is fired on the event thread; the panel is then expected to add and show the
        // view on that thread too.
        SwingUtilities.invokeAndWait(() -> controller.firePropertyChange("showView", null, view));

        // Throws a timeout after 10 seconds if the view is never made visible.
        shown.get(10, TimeUnit.SECONDS);
        // A single `setVisible` call off the event thread fails the test.
        assertFalse(onEventThread.contains(false));
    }

    /** The database selection lists the databases read for the server it was opened for. */
    @Test
    void theDatabaseSelectionListsTheServersDatabases() throws Exception {
        // A server with no databases of its own, so any listed database comes from
        // `loadDatabases`.
        CapitaUserServerModel server = CapitaUserServerModel.builder().id(UUID.randomUUID()).server("SIMSSERVER")
                .dumpPath("C:\\dump").databases(Collections.emptySet()).credentials(new CredentialsModel("sa", "secret")).build();
        build();

        SwingUtilities.invokeAndWait(() -> controller.firePropertyChange("showDatabaseSelection", null, server));

        DatabaseSelectionPanel selection = awaitView(DatabaseSelectionPanel.class);
        // False here means the read ran off the event thread.
        assertFalse(controller.loadedOnEventThread.get(10, TimeUnit.SECONDS));
        AtomicReference<String> box = new AtomicReference<>();
        // Reads the selection panel's checkbox labels on the event thread and keeps the last one
        // seen.
        SwingUtilities.invokeAndWait(() -> {
            for (Component c : selection.getComponents()) {
                if (c instanceof JCheckBox) {
                    box.set(((JCheckBox) c).getText());
                }
            }
        });
        assertEquals("SIMS", box.get());
        assertTrue(selection.isVisible());
    }

    /**
     * A view shown while the database selection is still being read stays shown once the read
     * ends, however slow the read.
     */
    @Test
    void aViewShownDuringADatabaseReadStaysShown() throws Exception {
        // Holds the read's answer back until the test counts it down.
        CountDownLatch answer = new CountDownLatch(1);
        controller.beforeAnswer = () -> Uninterruptibles.awaitUninterruptibly(answer);
        CapitaUserServerModel server = CapitaUserServerModel.builder().id(UUID.randomUUID()).server("SIMSSERVER")
                .dumpPath("C:\\dump").databases(Collections.emptySet()).credentials(new CredentialsModel("sa", "secret")).build();
        JPanel later = new JPanel();
        List<Component> added = new CopyOnWriteArrayList<>();
        CountDownLatch laterAdded = new CountDownLatch(1);
        build();
        // The listener records every component added to the panel, in order.
        panel.get().addContainerListener(new ContainerAdapter() {
            @Override
            public void componentAdded(ContainerEvent e) {
                added.add(e.getChild());
                if (e.getChild() == later) {
                    laterAdded.countDown();
                }
            }
        });

        // Both changes go in one event-thread task, so "showView" arrives while the database read
        // is still blocked.
        SwingUtilities.invokeAndWait(() -> {
            controller.firePropertyChange("showDatabaseSelection", null, server);
            controller.firePropertyChange("showView", null, later);
        });
        // Waits at most one second for the later view to be added; the test goes on either way,
        // and only then lets the read answer.
        laterAdded.await(1, TimeUnit.SECONDS);
        answer.countDown();

        // Polls until both the later view and a database selection panel have been added, or until
        // the 10-second deadline.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!(added.contains(later) && added.stream().anyMatch(DatabaseSelectionPanel.class::isInstance))
                && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        // An empty task queued behind everything already on the event queue, so pending Swing work
        // has run before the checks.
        SwingUtilities.invokeAndWait(() -> { });
        // The later view must be the last component added, so the read's completion added nothing
        // on top of it.
        assertEquals(later, added.get(added.size() - 1));
        assertEquals(panel.get(), later.getParent());
    }

    /** A failed database read still takes the busy panel down. */
    @Test
    void aFailedDatabaseReadTakesTheBusyPanelDown() throws Exception {
        // The hook throws after the thread has been recorded, so `loadDatabases` fails partway
        // through.
        controller.beforeAnswer = () -> {
            throw new IllegalStateException("database read failed");
        };
        CapitaUserServerModel server = CapitaUserServerModel.builder().id(UUID.randomUUID()).server("SIMSSERVER")
                .dumpPath("C:\\dump").databases(Collections.emptySet()).credentials(new CredentialsModel("sa", "secret")).build();
        build();

        SwingUtilities.invokeAndWait(() -> controller.firePropertyChange("showDatabaseSelection", null, server));
        // Waits until the read has started, that is, until the busy state has begun.
        controller.loadedOnEventThread.get(10, TimeUnit.SECONDS);

        // Starts true and changes only when a BusyPanel child is found, so the test needs such a
        // panel and passes only once it is hidden.
        AtomicReference<Boolean> busyShown = new AtomicReference<>(true);
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (busyShown.get() && System.nanoTime() < end) {
            SwingUtilities.invokeAndWait(() -> {
                for (Component c : panel.get().getComponents()) {
                    if (c instanceof BusyPanel) {
                        busyShown.set(c.isVisible());
                    }
                }
            });
            Thread.sleep(20);
        }
        assertFalse(busyShown.get());
    }
}
