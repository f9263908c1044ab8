/*
 * Collects the counts for one mount point as a scan walks it. addItem, addNode and addError each
 * add one entry to the running total and record it as the latest path. Items also go into an
 * extension bucket, and then either into the selected counts or under the first layer that
 * excludes them. Every mutator and both snapshot methods lock the accumulator, so toProgress,
 * called from another thread, sees a consistent state. Both snapshots go through one private
 * toResult, whose result copies the maps.
 */
package com.jalvelio.service.insight.calculations;

import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.common.TreePath;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.service.insight.calculations.calculator.InsightFeatureCounts;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Counts one mount point's scanned entries: all of them, those the selection includes, those each
 * selection layer excludes, and the files by extension. Progress is read from another thread.
 */
public class InsightScanAnalysisAccumulator implements StatisticsAccumulator<ScanAnalysisMountResult, ScanAnalysisMountResult> {
    private final TreePath mountPoint;
    private final BasicSelectionModel selectionModel;
    private final Optional<ScanAnalysisMountResult.MountInfo> mountInfo;
    /**
     * Counts objects are immutable, so each add replaces the field; the lock keeps replacements
     * and snapshot reads in step.
     */
    private ScanAnalysisMountCounts total = ScanAnalysisMountCounts.EMPTY;
    private ScanAnalysisMountCounts selected = ScanAnalysisMountCounts.EMPTY;
    private final Map<Authority, ScanAnalysisMountCounts> excludedBy = new EnumMap<>(Authority.class);
    private final Map<String, ScanAnalysisMountCounts> byExtension = new HashMap<>();
    /**
     * Latest path seen, handed out only by toProgress; it is never reset, so it keeps the last
     * entry after the walk.
     */
    private TreePath lastPath;

    public InsightScanAnalysisAccumulator(TreePath mountPoint, BasicSelectionModel selectionModel) {
        this.mountPoint = mountPoint;
        this.selectionModel = selectionModel;
        // Read once here from the local file system; it stays empty when the mount's total space
        // reads as 0.
        this.mountInfo = ScanAnalysisMountResult.MountInfo.of(mountPoint);
    }

    public TreePath getMountPoint() {
        return mountPoint;
    }

    /**
     * @return whether the selection includes the item
     */
    public synchronized boolean addItem(ScanItem item) {
        lastPath = item.getPath();
        total = total.addItem(item.getSize());
        // Every item is counted by extension, selected or not; e.g. a 10-byte "photo.JPG" adds 1
        // item and 10 bytes under "JPG".
        byExtension.merge(getExtension(item.getName()), new ScanAnalysisMountCounts(1, item.getSize(), 0, 0),
                ScanAnalysisMountCounts::add);
        SelectionItem selectionItem = new SelectionItem(item.getPath(), item.getLastModified());
        // For items, only a definite Yes counts as selected; any other answer falls through to the
        // exclusion search.
        if (selectionModel.isIncluded(selectionItem) == InclusionResult.Yes) {
            selected = selected.addItem(item.getSize());
            return true;
        }
        // Counted for the first layer, in authority order, that explicitly excludes the item.
        for (Authority authority : Authority.values()) {
            if (selectionModel.getLayer(authority).getSelectionState(selectionItem)
                    .filter(state -> state.isIncluded() == InclusionResult.No).isPresent()) {
                excludedBy.merge(authority, new ScanAnalysisMountCounts(1, item.getSize(), 0, 0), ScanAnalysisMountCounts::add);
                break;
            }
        }
        // An item that no layer explicitly excludes is counted only in the total and by extension.
        return false;
    }

    public synchronized void addNode(TreePath path) {
        lastPath = path;
        ScanAnalysisMountCounts node = new ScanAnalysisMountCounts(0, 0, 1, 0);
        total = total.add(node);
        // Unlike an item, a node counts as selected unless the model answers No.
        if (selectionModel.isIncluded(new SelectionNode(path)) != InclusionResult.No) {
            selected = selected.add(node);
        }
    }

    public synchronized void addError(ScanError error) {
        lastPath = error.getPath();
        // Errors add to the total only, never to the selected, excluded or extension counts.
        total = total.add(new ScanAnalysisMountCounts(0, 0, 0, 1));
    }

    public synchronized void setLastPath(TreePath path) {
        lastPath = path;
    }

    /** "a.tar.gz" gives "GZ"; a name without a dot gives "". */
    static String getExtension(String name) {
        int i = name.lastIndexOf('.');
        // Locale.ENGLISH keeps the upper-casing independent of the default locale; ".bashrc" gives
        // "BASHRC" and "notes." gives "".
        return i < 0 ? "" : name.substring(i + 1).toUpperCase(Locale.ENGLISH);
    }

    @Override
    public synchronized ScanAnalysisMountResult toProgress() {
        return toResult(lastPath);
    }

    @Override
    public synchronized ScanAnalysisMountResult toResult() {
        return toResult(null);
    }

    private ScanAnalysisMountResult toResult(TreePath lastPath) {
        // Runs inside the caller's lock, and the result copies both maps, so later additions do
        // not change a snapshot already handed out.
        return new ScanAnalysisMountResult(mountPoint, lastPath, mountInfo, total, selected, excludedBy,
                new InsightFeatureCounts(byExtension));
    }
}
