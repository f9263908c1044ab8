/*
 * For each kind in KINDS, looks up the counts of every extension and keeps only those with items.
 * Their counts are summed into one record. One record is returned per kind, five in all, even when
 * nothing is found. writerModel is not used.
 */
package com.jalvelio.service.insight.services;

import com.jalvelio.service.insight.calculations.ScanAnalysisMountCounts;
import com.jalvelio.service.insight.calculations.calculator.InsightFeatureCounts;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Tells from the scan's file counts which kinds of application data the machine holds: one
 * feature record for each kind, with the extensions found and their item count and size.
 */
@Service
public class FileTypeInsightFeatureService implements InsightFeatureService {
    /**
     * ImmutableMap keeps insertion order, so records come out in this order. The upper-case
     * extensions are passed to getCounts exactly as written.
     */
    private static final Map<String, List<String>> KINDS = ImmutableMap.of(
            "outlook_data", ImmutableList.of("PST", "OST"),
            "sql_database", ImmutableList.of("MDF", "NDF", "LDF"),
            "exchange_database", ImmutableList.of("EDB"),
            "virtual_disk", ImmutableList.of("VHD", "VHDX", "VMDK"),
            "office_document", ImmutableList.of("DOC", "DOCX", "XLS", "XLSX", "PPT", "PPTX"));

    @Override
    public List<Object> getInsightFeatureInfo(InsightFeatureCounts insightFeatureCounts, VssTreeModel writerModel) {
        List<Object> records = new ArrayList<>();
        KINDS.forEach((kind, extensions) -> {
            List<String> found = new ArrayList<>();
            ScanAnalysisMountCounts sum = ScanAnalysisMountCounts.EMPTY;
            for (String extension : extensions) {
                ScanAnalysisMountCounts counts = insightFeatureCounts.getCounts(extension);
                // Extensions with zero items are neither listed nor added to the sum.
                if (counts.getItemCount() > 0) {
                    found.add(extension);
                    sum = sum.add(counts);
                }
            }
            // With PST at 3 items and OST at 0, items is [PST], enabled is true, and the totals
            // are those of EMPTY plus PST's counts. A kind with no matches gives items [], EMPTY's
            // totals and enabled false.
            records.add(ImmutableMap.of("feature", "file_type", "name", kind, "items", found,
                    "itemCount", sum.getItemCount(), "totalSize", sum.getTotalSize(), "enabled", !found.isEmpty()));
        });
        return records;
    }
}
