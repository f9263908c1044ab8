package com.jalvelio.ui.backup.size;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.ElapsedTimeFormatter;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.dialog.UiDialogView;
import com.jalvelio.ui.files.SizeUiTablePanel;
import com.jalvelio.ui.model.UiStyles;

import java.awt.Dimension;
import java.lang.reflect.Constructor;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SizeUiPanelTest {

    /** Counts how often the hosting dialog is disposed. */
    private static class Dialog implements UiDialogView {
        int disposed;

        @Override public void setTitle(String title) { }
        @Override public void setModal(boolean value) { }
        @Override public void setResizable(boolean value) { }
        @Override public void setDefaultButton(JButton button) { }
        @Override public void setMinimumSize(Dimension dimension) { }
        @Override public void setSize(Dimension size) { }
        @Override public void pack() { }
        @Override public void dispose() { disposed++; }
    }

    /** The file list as Spring builds it; its controller's class is package-private. */
    private static SizeUiTablePanel fileList() {
        try {
            Constructor<?> controller = Class.forName("com.jalvelio.ui.files.SizeUiTableController").getDeclaredConstructors()[0];
            controller.setAccessible(true);
            return (SizeUiTablePanel) SizeUiTablePanel.class.getConstructors()[0].newInstance(StringResource.UNUSED,
                    new UiStyles(), null, new UiPreconditions(), null, null, controller.newInstance(null, null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void aRunAfterOneClosedWhileBusyShowsItsResult() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            SizeUiPanel panel = new SizeUiPanel(new UiPreconditions(), StringResource.UNUSED, fileList(),
                    new ByteSizeFormatter(false, 1), new ElapsedTimeFormatter());
            // The calculation itself is left out: the panel only hears its outcome.
            new SizeUiController(panel, null) {
                @Override
                public void start() { }

                @Override
                void cancelTask() { }
            };

            // First run: the user closes the dialog while it is busy; it goes once the run stops.
            Dialog first = new Dialog();
            panel.setParentView(first);
            panel.opened();
            panel.closing();
            panel.cancelled();
            assertEquals(1, first.disposed);

            // Second run: the result arrives and the dialog stays open to show it.
            Dialog second = new Dialog();
            panel.setParentView(second);
            panel.opened();
            panel.done(2000, 1024, 3, 1, null, Collections.emptyList());
            assertEquals(0, second.disposed);
        });
    }
}
