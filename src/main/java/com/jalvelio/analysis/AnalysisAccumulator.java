/*
 * Collects one mount point's scan statistics into three AnalysisMountAccumulator instances: total
 * gets every item, node and error, selected gets what the selection model includes, and
 * excludedBySystem gets items that are not included but that the System layer explicitly excludes.
 * Every scan callback also records the last path seen, and startListingNode and endListingNode
 * move all three node stacks in step. start must run before stop, which sets the duration;
 * toProgress reports the last path, while toResult reports null in its place.
 */
package com.jalvelio.analysis;

import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.common.TreePath;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.base.Preconditions;

import java.time.Instant;
import java.util.Locale;
import java.util.Optional;

class AnalysisAccumulator
        implements StatisticsAccumulator<AnalysisMountResult, AnalysisMountResult> {

    private final TreePath mountPoint;
    private final BasicSelectionModel selectionModel;
    private final AnalysisMountAccumulator total;
    private final AnalysisMountAccumulator excludedBySystem;
    private final AnalysisMountAccumulator selected;
    private final AnalysisMountAccumulator[] accumulators;
    private Instant startTime;
    private long durationInMillis;
    private TreePath lastPath;

    AnalysisAccumulator(TreePath mountPoint, BasicSelectionModel selectionModel, long taskDateInMillis) {
        this.mountPoint = mountPoint;

        this.selectionModel = selectionModel;
        this.total = new AnalysisMountAccumulator(mountPoint, taskDateInMillis);
        this.excludedBySystem = new AnalysisMountAccumulator(mountPoint, taskDateInMillis);
        this.selected = new AnalysisMountAccumulator(mountPoint, taskDateInMillis);
        this.accumulators = new AnalysisMountAccumulator[]{
                this.total,
                this.excludedBySystem,
                this.selected
        };
    }

    /**
     * Items count as selected only on an explicit Yes, unlike nodes below, which count unless the
     * result is No.
     */
    private boolean isIncluded(SelectionItem item) {
        return this.selectionModel.isIncluded(item) == InclusionResult.Yes;
    }

    /**
     * True only when the System layer holds a state for the item and that state is No; an item
     * without a System state is not counted here.
     */
    private boolean isItemExcludedBySystem(SelectionItem item) {
        Optional<ItemSelection> selectionState =
                this.selectionModel.getLayer(Authority.System).getSelectionState(item);

        return selectionState.isPresent() && selectionState.get().isIncluded() == InclusionResult.No;
    }

    private boolean isIncluded(SelectionNode node) {
        return this.selectionModel.isIncluded(node) != InclusionResult.No;
    }

    public void addItem(ScanItem item) {
        this.lastPath = item.getPath();

        // Upper-casing with a fixed English locale puts "jpg" and "JPG" in one bucket, whatever
        // the default locale is.
        String extension = getExtension(item.getName()).toUpperCase(Locale.ENGLISH);

        this.total.addItem(item, extension);

        SelectionItem selectionItem = new SelectionItem(item.getPath(), item.getLastModified());
        // Because of the else-if, an included item is never also counted as excluded by the
        // system, even if the System layer says No.
        if (isIncluded(selectionItem)) {
            this.selected.addItem(item, extension);
        } else if (isItemExcludedBySystem(selectionItem)) {
            this.excludedBySystem.addItem(item, extension);
        }
    }

    /**
     * Returns the text after the last dot: "archive.tar.gz" gives "gz", ".profile" gives
     * "profile", "notes." gives "" and a name without a dot gives "".
     */
    static String getExtension(String name) {

        int i = name.lastIndexOf('.');
        if (i < 0) {
            return "";
        }

        return name.substring(i + 1);
    }

    /**
     * Item links only move the progress path and add nothing to any count.
     */
    void addItemLink(ScanItemLink item) {
        this.lastPath = item.getPath();
    }

    public void addNode(ScanNode node) {
        lastPath = node.getPath();
        total.addNode();
        if (isIncluded(new SelectionNode(node.getPath())))
            selected.addNode();
    }

    /**
     * Unlike item links, node links are counted as nodes in total and, if included, in selected.
     */
    void addNodeLink(ScanNodeLink node) {
        lastPath = node.getPath();
        total.addNode();
        if (isIncluded(new SelectionNode(node.getPath())))
            selected.addNode();
    }

    /**
     * Errors are counted only in total, never in selected or excludedBySystem.
     */
    void addError(ScanError error) {
        lastPath = error.getPath();
        total.addError();
    }

    public void start() {
        startTime = Instant.now();
    }

    public void stop() {
        Preconditions.checkState(startTime != null);
        // Elapsed wall-clock time since start; if stop is never called, the result reports a
        // duration of 0.
        durationInMillis = Instant.now().toEpochMilli() - startTime.toEpochMilli();
    }

    public void setLastPath(TreePath path) {
        lastPath = path;
    }

    @Override
    public AnalysisMountResult toResult() {
        return toResult(null);
    }

    @Override
    public AnalysisMountResult toProgress() {
        return toResult(lastPath);
    }

    private AnalysisMountResult toResult(TreePath lastPath) {
        return new AnalysisMountResult(
                this.mountPoint,
                this.startTime,
                this.durationInMillis,
                lastPath,
                this.total.toCounts(),
                this.excludedBySystem.toCounts(),
                this.selected.toCounts()
        );
    }

    /**
     * Each call must be matched by endListingNode, so that the node stacks of all three
     * accumulators stay balanced.
     */
    void startListingNode(TreePath nodePath) {
        for (AnalysisMountAccumulator accumulator : this.accumulators) {
            accumulator.enterNode(nodePath);
        }
    }

    void endListingNode() {
        for (AnalysisMountAccumulator accumulator : this.accumulators) {
            accumulator.exitNode();
        }
    }
}
