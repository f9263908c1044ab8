/*
 * Queues each runnable on the Swing event dispatch thread and returns immediately.
 */
package com.jalvelio.ui;

import javax.swing.SwingUtilities;

public class SwingTaskSchedulingServices implements UiTaskSchedulingServices {

    @Override
    public void invokeLater(Runnable doRun) {
        SwingUtilities.invokeLater(doRun);
    }

}
