/*
 * Swing panel that shows a list of logs on the left and the selected log's content on the right.
 * updateLogList fetches the logs through LogFileService, rebuilds the list model and restores or
 * picks a selection. refreshContent then chooses one of four outcomes: nothing, the full content,
 * a summary that is already known, or a background SummaryWorker with SummaryPanel as its progress
 * view. activeWorker, activeLogViewer and activeView hold what is current, and worker or viewer
 * callbacks act only while their instance is still tracked, so results from a superseded selection
 * are dropped. Showing the panel reloads everything, and hiding it cancels the worker.
 */
package com.jalvelio.ui.log;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.log.Log;
import com.jalvelio.dto.log.LogContent;
import com.jalvelio.dto.log.LogContentType;
import com.jalvelio.dto.log.LogType;
import com.jalvelio.dto.tasks.SummaryProgress;
import com.jalvelio.dto.tasks.SummarySuccess;
import com.jalvelio.shared.logs.Logs;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiInfoPanel;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImages;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class LogPanel extends JPanel implements ListSelectionListener {
  static final Color DARK_GREEN = new Color(0, 128, 0);
  static final String DISPLAY_FORMAT = "dd MMM yyyy, HH:mm:ss";

  private final LogFileService service;

  private final SummaryPanel summaryPanel;
  private final UiInfoPanel infoPanel;

  private final LogCellRenderer cellRenderer;
  private final UiPreconditions uiPreconditions;
  private final AsyncRequestService asyncRequestService;
  private final JPanel contentPanel;
  private final JList<Log> logList;
  private final LogModel model;

  /**
   * Component currently placed in contentPanel; setActiveView compares against it by identity to
   * skip a redundant swap.
   */
  private JComponent activeView = null;
  /**
   * The viewer whose load callbacks are still honoured; it is null when a non-log view is showing.
   */
  private LogViewer activeLogViewer = null;
  /**
   * The only summary worker whose callbacks are allowed to change the view.
   */
  private SummaryWorker activeWorker = null;

  @Autowired
  LogPanel(final StringResource strRes,
           final LogModel model,
           final EventBus eventBus,
           final LogCellRenderer cellRenderer,
           final UiPreconditions uiPreconditions,
           final UiImages uiImages,
           final AsyncRequestService asyncRequestService,
           final LogFileListCellRenderer logFileListCellRenderer,
           final LogFileService logFileService) {
    super(new MigLayout("ins 0"));

    this.cellRenderer = cellRenderer;
    this.uiPreconditions = uiPreconditions;
    this.asyncRequestService = asyncRequestService;
    this.model = model;

    // Registration lets handleSummaryChangedEvent receive LogModel's summary-toggle events.
    eventBus.register(this);

    // With a prototype value set, JList sizes every cell from this one value instead of measuring
    // each entry.
    final Log prototype = new Log("", LogType.BACKUP, new LogContent(LogContentType.FULL, DISPLAY_FORMAT, 0L), Optional.empty());

    logList = new JList<>();
    logList.setPrototypeCellValue(prototype); // use for all entries
    logList.setCellRenderer(logFileListCellRenderer);
    logList.addListSelectionListener(this);

    final JScrollPane logListPanel = new JScrollPane(logList);

    // F5 on the list reloads the list, which also refreshes the content.
    logList.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
    logList.getActionMap().put("refresh", new AbstractAction() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        updateLogList();
      }
    });

    contentPanel = new JPanel(new BorderLayout());
    contentPanel.setBackground(Color.WHITE);
    contentPanel.setOpaque(true);

    contentPanel.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh"); // update log content on F5
    contentPanel.getActionMap().put("refresh", new AbstractAction() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // While a log viewer is active, F5 here does nothing, so it only re-runs refreshContent
        // when a summary, info or empty view is showing.
        if (activeLogViewer != null) return;
        refreshContent();
      }
    });

    summaryPanel = new SummaryPanel(strRes);
    // Borders are copied from the list's scroll pane so every content view matches it.
    summaryPanel.setBorder(logListPanel.getBorder());
    infoPanel = new UiInfoPanel(strRes, uiImages);
    infoPanel.getUI().setBorder(logListPanel.getBorder());

    // The list is fixed at 180 pixels wide and spans all rows, while the content panel takes the
    // remaining space.
    add(logListPanel, "spany, h 100:1000:1200, w 180!");
    add(contentPanel, "span, h 100:1800:1800, w 100:1800:1800");

    service = logFileService;

    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentShown(final ComponentEvent e) {
        // Each time the panel becomes visible, both the list and the content are reloaded.
        updateLog();
      }

      @Override
      public void componentHidden(final ComponentEvent e) {
        cancelWorker();
      }
    });
  }

  @Subscribe
  private void handleSummaryChangedEvent(final LogModel.SummaryChangedEvent ce) {
    refreshContent();
  }

  private void updateLog() {
    // updateLogList already ends with refreshContent, so content is refreshed twice here; each
    // call first cancels the previous worker.
    updateLogList();
    refreshContent();
  }

  private void updateLogList() {
    Log prevItem = null;
    // The previous selection is remembered so it can be selected again in the new model.
    final int prevIndex = logList.getSelectedIndex();
    if (prevIndex != -1) {
      prevItem = logList.getModel().getElementAt(prevIndex);
    }
    // don't let the logs-list cause repeated operations on the refreshContent() method
    logList.removeListSelectionListener(this);

    // The REST call runs on the calling thread, and a RestClientException from it escapes this
    // method.
    final List<Log> logs = service.logs();
    final LogFileListModel model = new LogFileListModel(logs);
    logList.setModel(model);

    // If the previously selected log is found in the new list, it stays selected; otherwise the
    // first entry is chosen, or the selection is cleared when the list is empty.
    final int idx = model.indexOf(prevItem);
    if (idx != -1) {
      logList.setSelectedIndex(idx);
    } else {
      if (model.getSize() > 0) {
        // Select the first log
        logList.setSelectedIndex(0);
      } else {
        // clear potential logList selection
        logList.setSelectedIndex(-1);
      }
    }
    // The listener is restored only after the selection has been set, so the model swap fires no
    // refresh of its own.
    logList.addListSelectionListener(this);
    repaint();
    // explicitly refresh content since the the event of updating client side selection are not triggered
    refreshContent();
  }

  @Override
  public void valueChanged(final ListSelectionEvent le) {
    // Intermediate events during a mouse drag are skipped, so content is loaded once per final
    // selection.
    if (!le.getValueIsAdjusting()) {
      refreshContent();
    }
  }

  private boolean isWorkerTracked(final SummaryWorker worker) {
    // Identity comparison: a new worker with the same log still counts as a different worker.
    return activeWorker == worker;
  }

  private void trackWorker(final SummaryWorker worker) {
    activeWorker = worker;
  }

  private SummaryWorker releaseWorker() {
    final SummaryWorker worker = activeWorker;
    activeWorker = null;
    // Clearing activeView as well forces the next setActiveView to reinstall its component, even
    // when it is the same reused panel.
    activeView = null;
    return worker;
  }

  private void cancelWorker() {
    uiPreconditions.checkUiThread();

    final SummaryWorker worker = releaseWorker();
    if (worker != null) {
      // The released worker is no longer tracked, so even its onCancelled callback is ignored.
      worker.cancel(false); // cancel and don't interrupt
    }
  }

  /**
   * Entry point for every view change. It cancels any running summary first so that late results
   * cannot replace the new view.
   */
  private synchronized void refreshContent() {
    cancelWorker();

    final Log log = logList.getSelectedValue();
    if (log == null) {
      // With no selection, the content area is emptied.
      contentPanel.removeAll();
      contentPanel.validate();
      return;
    }

    // In summary mode a cached summary is shown directly, and a missing one is computed. Outside
    // summary mode the full content is shown.
    if (model.isSummary()) {

      final Optional<LogContent> summary = log.getSummary();
      if (summary.isPresent()) {
        showLog(new UiLog(log, summary.get()));
      } else {
        showSummary(log);
      }
    } else {
      showLog(new UiLog(log, log.getFull()));
    }
  }

  private void showSummary(final Log log) {
    // The panel is reused, so its progress bar must be put back to the indeterminate state before
    // each new task.
    summaryPanel.reset();
    switchInNonLog(summaryPanel);

    final SummaryWorker worker = new SummaryWorker(log, service);
    worker.setObserver(new SummaryWorkerObserver(worker, log));
    // Tracking happens before execute so that the worker's first callback already passes the
    // isWorkerTracked check.
    trackWorker(worker);

    worker.execute();  // run the summary task in the background
  }

  /**
   * Binds each callback to its worker and log, so LogPanel can tell stale callbacks from current
   * ones.
   */
  private class SummaryWorkerObserver implements SummaryWorker.Observer {

    private final SummaryWorker worker;
    private final Log log;

    SummaryWorkerObserver(final SummaryWorker worker, final Log log) {
      this.worker = worker;
      this.log = log;
    }

    @Override
    public void onProgress(final SummaryProgress progress) {
      LogPanel.this.onSummaryProgress(worker, progress);
    }

    @Override
    public void onSuccess(final SummarySuccess success) {
      LogPanel.this.onSummarySuccess(worker, log, success);
    }

    @Override
    public void onCancelled() {
      LogPanel.this.onSummaryCancelled(worker);
    }

    @Override
    public void onFailed(SummaryWorker.SummaryTaskException exception) {
      LogPanel.this.onSummaryFailed(worker, exception);
    }
  }

  private void onSummaryProgress(final SummaryWorker worker, final SummaryProgress progress) {
    uiPreconditions.checkUiThread();

    if (!isWorkerTracked(worker)) return;

    // The first progress value switches the bar from indeterminate to determinate.
    summaryPanel.setProgressValue(progress.getProgress());
  }

  private void onSummarySuccess(final SummaryWorker worker, final Log log, final SummarySuccess success) {
    uiPreconditions.checkUiThread();

    if (!isWorkerTracked(worker)) return;

    // store summary locally
    log.setSummary(Optional.of(success.getSummary()));
    // show summary from preloaded content (avoid yet another roundtrip)
    showLog(new UiLog(log, success.getSummary()));
  }

  private void onSummaryCancelled(final SummaryWorker worker) {
    uiPreconditions.checkUiThread();

    if (!isWorkerTracked(worker)) return;

    // A cancellation seen here comes only from the tracked worker, because cancelWorker always
    // releases a worker before cancelling it.
    infoPanel.setProblem(UiText.resource("ui.log.summary.cancelled"));
    switchInNonLog(infoPanel.getUI());
  }

  private void onSummaryFailed(final SummaryWorker worker, final SummaryWorker.SummaryTaskException e) {
    uiPreconditions.checkUiThread();

    if (!isWorkerTracked(worker)) return;

    infoPanel.setProblem(UiText.literal(e.getMessage()));
    switchInNonLog(infoPanel.getUI());
  }

  private LogViewer createViewer(final UiLog log) {
    // An empty log gets no viewer; showLog shows the log's empty text instead.
    if (log.isEmpty()) {
      return null;
    }

    if (!log.isSmall()) {
      // Logs that are not small are paged through HttpBigFileService; small ones are fetched in a
      // single request by SmallLogViewer.
      return new BigLogViewer(new HttpBigFileService(log, service), cellRenderer);
    }

    return new SmallLogViewer(log, service, cellRenderer, asyncRequestService, uiPreconditions);
  }

  private void showLog(final UiLog log) {
    uiPreconditions.checkUiThread();

    final LogViewer logViewer = createViewer(log);
    if (logViewer == null) {
      infoPanel.setInfo(log.getEmptyText());
      switchInNonLog(infoPanel.getUI());
    } else {
      switchInLog(logViewer);
    }
  }

  private void switchInNonLog(final JComponent component) {
    // Disconnecting first silences the old viewer's failure handler, and makes its load callback
    // fail the identity check.
    disconnectLogViewer();
    setActiveView(component);
  }

  private void switchInLog(final LogViewer logViewer) {
    disconnectLogViewer();
    // The new viewer becomes active right away, but the visible view only changes when loading
    // succeeds, so the previous view stays on screen meanwhile.
    activeLogViewer = logViewer;
    logViewer.whenLoadingFailed(() -> {
      // The handler removes itself before doing anything, so it runs at most once per
      // registration.
      logViewer.whenLoadingFailed(null);
      if (activeLogViewer == logViewer) {
        infoPanel.setProblem(UiText.resource("ui.log.loading.failed"));
        switchInNonLog(infoPanel.getUI());
      }
    });
    logViewer.load(() -> {
      // A load that completes after another view has been switched in is ignored.
      if (activeLogViewer == logViewer) {
        setActiveView(logViewer.getUI());
      }
    });
  }

  private void disconnectLogViewer() {
    if (activeLogViewer != null) {
      // Clearing the handler matters because a detached viewer can still fail later.
      activeLogViewer.whenLoadingFailed(null);
      activeLogViewer = null;
    }
  }

  private void setActiveView(final JComponent view) {
    uiPreconditions.checkUiThread();

    // Re-adding the same component is skipped; releaseWorker clears this field when a fresh
    // install is needed.
    if (activeView == view) return;
    activeView = view;

    // Invalidate, replace, then validate and repaint, so the layout is recomputed and the new view
    // is drawn.
    contentPanel.invalidate();
    contentPanel.removeAll();
    contentPanel.add(view, BorderLayout.CENTER);
    contentPanel.validate();
    contentPanel.repaint();
  }

  // selects the log whose name starts with the prefix and the date of the given time, or the first log if no time is given
  void setItemFromEvent(final String prefix, final long logTime) {

    // Reloading first already selects the previous or first log; the search below may then replace
    // that selection.
    updateLogList();

    final int size = this.logList.getModel().getSize();

    // A time of zero means no time was given.
    if (logTime != 0) {
      final String datePart = Logs.getLogDate(Instant.ofEpochMilli(logTime));
      // The prefix is joined with the date text from Logs.getLogDate; the first entry in list
      // order whose full name starts with it is selected and scrolled into view. If nothing
      // matches, the selection made by updateLogList stays.
      final String logPrefix = prefix + datePart;

      for (int i = 0; i < size; i++) {
        final Log item = this.logList.getModel().getElementAt(i);
        final String logname = item.getFull().getName();
        if ( logname.startsWith(logPrefix) ) {
          logList.setSelectedValue(item, true);
          return;
        }
      }
    } else if (size > 0) {
      this.logList.setSelectedIndex(0);
    }
  }
}
