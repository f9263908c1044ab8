/*
 * Shows a whole log as a list of lines, loaded in one background request. load must be called on
 * the UI thread and hands the fetch to AsyncRequestService. On success, LogContentLoaded fills the
 * list model on the UI thread and then runs the caller's success handler. On failure, loadFailed
 * logs the error and runs the handler set through whenLoadingFailed.
 */
package com.jalvelio.ui.log;

import com.jalvelio.common.log.UserLogCommon;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.google.common.util.concurrent.Runnables;

import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SmallLogViewer implements LogViewer {

  private static final Logger LOGGER = LoggerFactory.getLogger(SmallLogViewer.class);

  private final JComponent pane;

  private final UiLog log;
  private final LogFileService service;

  private final AsyncRequestService asyncRequestService;
  private final UiPreconditions uiPreconditions;
  private final LogListModel logModel = new LogListModel();

  /**
   * Starts as a no-op, so a failure with no handler registered is only logged.
   */
  private Runnable loadFailedHandler = Runnables.doNothing();

  SmallLogViewer(final UiLog log, final LogFileService service,
                    final LogCellRenderer logCellRenderer,
                    final AsyncRequestService asyncRequestService,
                    final UiPreconditions uiPreconditions) {
    this.log = log;
    this.service = service;
    this.asyncRequestService = asyncRequestService;
    this.uiPreconditions = uiPreconditions;

    final JList<String> logList = new JList<>(this.logModel);
    logList.setCellRenderer(logCellRenderer);
    // Single-interval selection together with the drag listener lets a mouse drag select one
    // continuous range of lines.
    logList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    final DragSelectListMouseListener listener = new DragSelectListMouseListener();
    logList.addMouseMotionListener(listener);
    logList.addMouseListener(listener);

    pane = new JScrollPane(logList);
  }

  @Override
  public JComponent getUI() {
    return pane;
  }

  @Override
  public void whenLoadingFailed(final Runnable loadFailedHandler) {
    // Passing null resets the handler to a no-op; LogPanel does this to detach a viewer.
    this.loadFailedHandler = loadFailedHandler == null ? Runnables.doNothing() : loadFailedHandler;
  }

  @Override
  public void load(final Runnable loadSucceededHandler) {
    uiPreconditions.checkUiThread();

    asyncRequestService.doRequestForObject(this::loadContent, new LogContentLoaded(uiPreconditions, logModel, loadSucceededHandler), this::loadFailed);
  }

  private byte[] loadContent() {
    uiPreconditions.checkBackgroundThread();
    try {
      // Requests the whole log from offset 0; a size of 0 returns an empty array without any
      // request.
      return service.content(this.log, 0L, (int) log.getSize());
    } catch (LogFileContentRequestFailedException ex) {
      // Rethrows the underlying cause, so the failure leaves this supplier as that exception
      // instead of the checked wrapper.
      throw ex.getCause();
    }
  }

  private void loadFailed(final Throwable e) {
    uiPreconditions.checkUiThread();

    LOGGER.warn("Exception", e);
    loadFailedHandler.run();
  }

  private static class LogContentLoaded implements Consumer<byte[]> {

    private final UiPreconditions uiPreconditions;
    private final LogListModel logModel;
    private final Runnable loadSucceededHandler;

    LogContentLoaded(final UiPreconditions uiPreconditions, final LogListModel logModel, final Runnable loadSucceededHandler) {
      this.uiPreconditions = uiPreconditions;
      this.logModel = logModel;
      this.loadSucceededHandler = loadSucceededHandler;
    }

    @Override
    public void accept(final byte[] content) {
      uiPreconditions.checkUiThread();

      // Empty content clears the model. Otherwise the text is split on "\n", and String.split
      // drops trailing empty strings, so "a\nb\n" gives two lines.
      if (content.length == 0) {
        logModel.removeAllElements();
      } else {
        final String text = new String(content, UserLogCommon.DEFAULT_CHARSET);
        final String[] lines = text.split("\\n");
        for (final String line : lines) {
          logModel.addFast(line);
        }
      }
      // Lines are appended with addFast, and listeners are updated once here afterwards.
      logModel.updateAll();

      loadSucceededHandler.run();
    }
  }
}
