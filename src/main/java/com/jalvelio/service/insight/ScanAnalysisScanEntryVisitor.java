/*
 * Only items produce a file index record. Nodes and node links only add to the accumulator, item
 * links only move its last path, and errors are only recorded on it. The accumulator and index
 * service are shared with the caller for the whole mount walk.
 */
package com.jalvelio.service.insight;

import com.jalvelio.scan.ScanEntryVisitorAdapter;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.service.insight.calculations.InsightScanAnalysisAccumulator;
import com.jalvelio.service.insight.index.DataStoreAgentFileIndexServiceImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts each scanned entry into the mount's accumulator and sends each file's record to the
 * file index of the scan.
 */
public class ScanAnalysisScanEntryVisitor extends ScanEntryVisitorAdapter {
    private final InsightScanAnalysisAccumulator accumulator;
    private final DataStoreAgentFileIndexServiceImpl fileIndexService;

    public ScanAnalysisScanEntryVisitor(InsightScanAnalysisAccumulator accumulator,
                                        DataStoreAgentFileIndexServiceImpl fileIndexService) {
        this.accumulator = accumulator;
        this.fileIndexService = fileIndexService;
    }

    @Override
    public void visit(ScanItem item) {
        // addItem counts the item and reports whether it is selected, and that flag is stored in
        // the record.
        boolean selected = accumulator.addItem(item);
        // The fields of the file index (DataStoreAgentMetaInfo.getFileIndex).
        Map<String, Object> record = new HashMap<>();
        record.put("path", item.getPath().getDisplayName());
        record.put("name", item.getName());
        // The extension is the text after the last dot. "a.tar.gz" gives "gz", "README" gives "",
        // ".bashrc" gives "bashrc", and "a." gives "".
        int dot = item.getName().lastIndexOf('.');
        record.put("extension", dot < 0 ? "" : item.getName().substring(dot + 1));
        record.put("mountPoint", accumulator.getMountPoint().getDisplayName());
        record.put("size", item.getSize());
        // The index's created field takes the item's change time.
        record.put("created", item.getChangeTime());
        record.put("modified", item.getLastModified());
        record.put("selected", selected);
        fileIndexService.add(record);
    }

    @Override
    public void visit(ScanNode scanNode) {
        accumulator.addNode(scanNode.getPath());
    }

    @Override
    public void visit(ScanNodeLink link) {
        accumulator.addNode(link.getPath());
    }

    @Override
    public void visit(ScanItemLink link) {
        // Item links add no count; only the accumulator's last path changes.
        accumulator.setLastPath(link.getPath());
    }

    @Override
    public void visit(ScanError scanError) {
        accumulator.addError(scanError);
    }
}
