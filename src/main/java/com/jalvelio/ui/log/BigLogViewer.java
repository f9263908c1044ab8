/*
 * Shows a window onto a log too large to hold in a list: the JList only ever holds the lines a
 * BigFileService hands out, and a GlobalScroll bar replaces the scroll pane's own. Keys, the mouse
 * wheel and the scrollbar each move the service's read position with adjustLine or adjustPosition,
 * then call updateView, which empties the model and refills it from the service. A failed fetch
 * runs the handler given to whenLoadingFailed.
 */
package com.jalvelio.ui.log;

import com.google.common.util.concurrent.Runnables;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

class BigLogViewer implements LogViewer {

    private final BigFileService service;

    /**
     * Holds only the lines currently fetched; its contents are replaced on every updateView.
     */
    private final LogListModel logModel = new LogListModel();

    private final JList<String> logList = new JList<>(logModel);

    private JComponent pane;

    private JScrollPane view;

    private GlobalScroll scroll;
    
    /**
     * Starts as a no-op so updateView can run it even before whenLoadingFailed is called.
     */
    private Runnable loadFailedHandler = Runnables.doNothing();

    BigLogViewer(BigFileService service, LogCellRenderer cellRenderer) {
        this.service = service;
        logList.setCellRenderer(cellRenderer);
        logList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);

        DragSelectListMouseListener listener = new DragSelectListMouseListener();
        logList.addMouseMotionListener(listener);
        logList.addMouseListener(listener);
        
        // Navigation keys move the service rather than the list selection; consuming the event
        // keeps JList's own key handling from also acting on it.
        logList.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_PAGE_UP) {
                    pageUp();
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
                    pageDown();
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_HOME) {
                    home();
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_END) {
                    end();
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_UP) {
                    up();
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    down();
                    e.consume();
                }
            }
            public void keyReleased(KeyEvent e) {}
            public void keyTyped(KeyEvent e) {}
        });
        
        scroll = new GlobalScroll();
        view = new JScrollPane(logList);
        // The pane's own vertical bar and wheel scrolling are off because the list holds only one
        // screen of lines; movement goes through scroll and wheel instead.
        view.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        view.setWheelScrollingEnabled(false);
        view.addMouseWheelListener((MouseWheelEvent event) -> {
            // Only unit scrolls are handled, and the rotation count is passed on as a number of
            // lines.
            if (event.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
                wheel(event.getWheelRotation());
            }
        });
        
        pane = new JPanel(new BorderLayout());
        pane.add(view, BorderLayout.CENTER);
        pane.add(scroll, BorderLayout.EAST);
    }
    
    public void whenLoadingFailed(Runnable loadFailedHandler) {
        // A null handler is replaced by a no-op, so the field is never null.
        this.loadFailedHandler = (loadFailedHandler == null) ? Runnables.doNothing() : loadFailedHandler;
    }

    private class GlobalScroll extends JScrollBar {

        private int min = 0;
        private int max = 100000;
        private int blockInc = 10;
        private int unitInc = 1;
        private final AdjustmentListener adjustmentListener = new AdjustmentListener();

        /**
         * The maximum is max + blockInc with a visible amount of blockInc, so the value itself
         * ranges from 0 to max (100000).
         */
        GlobalScroll() {
            super(JScrollBar.VERTICAL);
            setMinimum(min);
            setMaximum(max + blockInc);
            setBlockIncrement(blockInc);
            setUnitIncrement(unitInc);
            setEnabled(true);
            setVisibleAmount(getBlockIncrement());
            addAdjustmentListener(adjustmentListener);
        }
        
        /**
         * Detaching the listener while setting the value keeps a programmatic sync from being
         * taken as user scrolling and moving the service again.
         */
        void setValueQuietly(int value) {
            removeAdjustmentListener(adjustmentListener);
            setValue(value);
            addAdjustmentListener(adjustmentListener);
        }

        private class AdjustmentListener implements java.awt.event.AdjustmentListener {

            int oldVal = 0;

            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                // The listener removes itself while it works, so updateView and the loop below
                // cannot re-enter it.
                e.getAdjustable().removeAdjustmentListener(this);
                if (!e.getValueIsAdjusting()) {
                    int newVal = e.getValue();
                    int change = newVal - oldVal;
                    // Jumps larger than a block are treated as a drag to a proportion of the file,
                    // smaller ones as line steps: from oldVal 500, a value of 503 calls
                    // adjustLine(3) and 50000 calls adjustPosition(0.5f).
                    if ((change > blockInc) || (change < -blockInc)) {
                        float percent = (1.0f * newVal / max);
                        service.adjustPosition(percent);
                    } else if (change != 0) {
                        service.adjustLine(change);
                    }
                    oldVal = newVal;
                    updateView();
                }
                // Near the end, steps back a screenful at a time while the loaded rows do not fill
                // the view.
                while (logModel.getSize() > 0 && isLastCellVisible()) {
                    service.adjustLine(-getVisibleLines());
                    updateView();
                }
                e.getAdjustable().addAdjustmentListener(this);
            }
        }
    }

    /**
     * Lines moved by Page Up and Page Down, independent of the view height.
     */
    private static final int PAGE = 40;
    private static final int LINE_UP = -1;
    private static final int LINE_DOWN = 1;

    private void pageUp() {
        service.adjustLine(-PAGE);
        // The scrollbar follows the service: progress 0.25 against a maximum of 100010 gives
        // 25002.
        scroll.setValueQuietly((int) (service.getProgress() * scroll.getMaximum()));
        updateView();
    }

    private void pageDown() {
        service.adjustLine(PAGE);
        scroll.setValueQuietly((int) (service.getProgress() * scroll.getMaximum()));
        updateView();
    }

    private void home() {
        service.adjustPosition(0.0f);
        scroll.setValueQuietly(scroll.getMinimum());
        updateView();
    }

    private void end() {
        service.adjustPosition(1.0f);
        // Going to the byte end and then back one screen leaves the last lines filling the view.
        service.adjustLine(-getVisibleLines());
        scroll.setValueQuietly(scroll.getMaximum());
        updateView();
    }

    private void up() {
        service.adjustLine(LINE_UP);
        updateView();
        scroll.setValueQuietly((int) (service.getProgress() * scroll.getMaximum()));
    }

    private void down() {
        // Down is ignored once the last rows are already on screen.
        if (!isLastCellVisible()) {
            service.adjustLine(LINE_DOWN);
            updateView();
            scroll.setValueQuietly((int) (service.getProgress() * scroll.getMaximum()));
        }
    }
    
    private void wheel(int total) {
        service.adjustLine(total);
        // When the wheel runs past the end, it snaps to the end minus one screen as end() does,
        // but leaves the scrollbar where it is.
        if (isLastCellVisible()) {
            service.adjustPosition(1.0f);
            service.adjustLine(-getVisibleLines());
        }
        updateView();
    }

    @Override
    public JComponent getUI() {
        return pane;
    }

    @Override
    public void load(Runnable loadSucceededHandler) {
        // The success handler runs only if the fetch worked; on failure updateView has already run
        // the failure handler.
        if (updateView()) {
            loadSucceededHandler.run();
        }
    }
    
    private boolean updateView() {
        // Measured before clearing, because getVisibleLines needs row 0 to exist to read the line
        // height.
        int visibleLines = getVisibleLines();
        logModel.removeAllElements();
        view.invalidate();
        try {
            // The service streams lines from its current position into the model with addFast, and
            // updateAll then signals the change once.
            service.load(logModel::addFast, visibleLines);
        } catch (LogFileContentRequestFailedException e) {
            loadFailedHandler.run();
            // On failure the model stays empty and the caller gets false.
            return false;
        }
        logModel.updateAll();
        view.revalidate();
        return true;
    }

    private boolean isLastCellVisible() {
        // Checked only beyond 90 % progress; below that the end is treated as not on screen.
        if (service.getProgress() > 0.9) {
            try {
                // Compares the loaded rows' total height with the view height less 50 pixels; any
                // exception while measuring counts as visible.
                int length = logModel.getSize() * logList.getCellBounds(0, 0).height;
                int size = view.getHeight() - 50;
                return length < size;
            } catch (Exception e) {
                return true;
            }
        } else {
            return false;
        }
    }
    
    private int getVisibleLines() {
        Rectangle cellBounds = logList.getCellBounds(0, 0);
        // Without a row to measure, 100 lines are assumed.
        if (cellBounds == null) return 100;
        int lineHeight = cellBounds.height;
        int height = view.getHeight();
        // Lines that fit: a 600 pixel view with 15 pixel rows gives 40.
        return height / lineHeight;
    }
}
