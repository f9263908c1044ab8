package com.jalvelio.ui.backup.size;

import com.jalvelio.dto.tasks.ScanItemInfo;
import com.jalvelio.dto.tasks.SizeCalcMountProgress;
import com.jalvelio.selection.schema.SelectionModel;

import java.util.List;

/**
 * Interface between {@link SizeUiController} and {@link SizeUiPanel}
 * <p>
 * Not used anywhere outside this package
 *
 */
interface SizeUiView {
    /**
     * Called by the controller's constructor so the view can forward open, close and cancel
     * actions.
     */
    void setController(SizeUiController controller);

    /**
     * The controller calls all update methods on the UI thread, and the panel checks this.
     */
    void queued();

    void processing(List<SizeCalcMountProgress> mounts);

    void cancelled();

    void done(final long milliseconds, final long totalSize,
              final long fileCount, final long dirCount,
              SelectionModel selectionModel,
              List<ScanItemInfo> items);

    void error(String message);
}
