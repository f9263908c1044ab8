package com.jalvelio.ui.log;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * Selects the lines from where the mouse was pressed to where it is dragged, also when the drag
 * leaves the list's visible rows.
 */
class DragSelectListMouseListener extends MouseAdapter {

    private int anchor = -1;

    @Override
    public void mousePressed(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            anchor = ((JList<?>) e.getSource()).locationToIndex(e.getPoint());
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        JList<?> list = (JList<?>) e.getSource();
        int index = list.locationToIndex(e.getPoint());
        if (anchor >= 0 && index >= 0) {
            list.setSelectionInterval(anchor, index);
            list.ensureIndexIsVisible(index);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        anchor = -1;
    }
}
