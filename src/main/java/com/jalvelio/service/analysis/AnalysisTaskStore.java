/*
 * Turns the per-mount results of one analysis run into DTOs and writes them as a single JSON
 * report on disk. The public save hands the run's start time, duration and mount results to the
 * export overloads. These walk each mount's total, excluded-by-system and selected counts down to
 * the histograms, per-extension totals and ranked item and node lists. The resulting AnalysisDto
 * goes to the private save, which writes Analysis.json under a folder keyed by account and start
 * time, picking a Jackson view from the anonymous flag. Write failures are logged, not thrown.
 */
package com.jalvelio.service.analysis;

import com.jalvelio.analysis.AnalysisItemCounts;
import com.jalvelio.analysis.AnalysisItemInfo;
import com.jalvelio.analysis.AnalysisMountCounts;
import com.jalvelio.analysis.AnalysisMountResult;
import com.jalvelio.analysis.AnalysisNodeCounts;
import com.jalvelio.analysis.AnalysisNodeInfo;
import com.jalvelio.analysis.ItemAgeHistogram;
import com.jalvelio.analysis.ItemByExtensionInfo;
import com.jalvelio.analysis.ItemSizeHistogram;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.Message;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.dto.analysis.AnalysisDto;
import com.jalvelio.dto.analysis.AnalysisItemCountsDto;
import com.jalvelio.dto.analysis.AnalysisItemFieldCountsDto;
import com.jalvelio.dto.analysis.AnalysisMountCountsDto;
import com.jalvelio.dto.analysis.AnalysisMountDto;
import com.jalvelio.dto.analysis.AnalysisNodeCountsDto;
import com.jalvelio.dto.analysis.AnalysisNodeFieldCountsDto;
import com.jalvelio.dto.analysis.ItemAgeHistogramDto;
import com.jalvelio.dto.analysis.ItemByExtensionDto;
import com.jalvelio.dto.analysis.ItemSizeHistogramDto;
import com.jalvelio.dto.analysis.TrustedView;
import com.jalvelio.service.locations.DataLocation;
import com.jalvelio.settings.SettingStore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance is tied to one account, one setting store and one anonymity choice, all fixed when
 * AnalysisTaskStoreFactory builds it.
 */
public class AnalysisTaskStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(AnalysisTaskStore.class);

    private final StringResource strRes;
    private final ObjectMapper objectMapper;
    private final DataLocation dataLocation;
    private final FileService fileService;
    private final SettingStore settingStore;
    private final SystemService systemService;
    private final UUID accountId;
    /**
     * When true the report is written with Object.class as the Jackson view, so any property
     * limited to TrustedView is left out of the JSON.
     */
    private final boolean anonymous;

    /**
     * Package-private; outside this package instances come from AnalysisTaskStoreFactory.create.
     */
    AnalysisTaskStore(StringResource strRes, ObjectMapper objectMapper, DataLocation dataLocation, FileService fileService, SettingStore settingStore, SystemService systemService, UUID accountId, boolean anonymous) {
        this.strRes = strRes;
        this.objectMapper = objectMapper;
        this.dataLocation = dataLocation;
        this.fileService = fileService;
        this.settingStore = settingStore;
        this.systemService = systemService;
        this.accountId = accountId;
        this.anonymous = anonymous;
    }

    /**
     * Export and write happen in one call, and an IOException while writing is logged rather than
     * passed to the caller.
     */
    public void save(Instant startTime, long durationInMillis, List<AnalysisMountResult> results) {
        save(export(startTime, durationInMillis, results));
    }

    /**
     * Java picks the matching export overload by argument type, so each nested count object is
     * turned into its own DTO kind.
     */
    private AnalysisMountCountsDto export(AnalysisMountCounts counts) {
        return new AnalysisMountCountsDto(
            counts.getNodeCount(),
            counts.getItemCount(),
            counts.getErrorCount(),
            counts.getTotalSize(),
            export(counts.getAgeHistogram()),
            export(counts.getSizeHistogram()),
            export(counts.getExtensions()),
            export(counts.getItems()),
            export(counts.getNodes())
        );
    }

    /**
     * Mounts keep the order of the given list, and an empty list yields a report with no mounts.
     * The host name is read from SystemService at export time, not when the store is created.
     */
    private AnalysisDto export(Instant startTime, long durationInMillis, List<AnalysisMountResult> results) {
        List<AnalysisMountDto> mounts = Lists.newArrayList();
        for (AnalysisMountResult result : results) {
            mounts.add(new AnalysisMountDto(
                result.getMountPoint().toStringArray(),
                result.getStartTime(),
                result.getDurationInMillis(),
                export(result.getTotal()),
                export(result.getExcludedBySystem()),
                export(result.getSelected())
            ));
        }
        return new AnalysisDto(
            5,
            accountId,
            systemService.getHostName(),
            startTime,
            durationInMillis,
            mounts
        );
    }

    private AnalysisItemCountsDto export(AnalysisItemCounts items) {
        return new AnalysisItemCountsDto(
            exportItemInfo(items.getLargestItems()),
            exportItemInfo(items.getMostRecentlyModifiedItems())
        );
    }

    /**
     * Copies path, size and last-modified time of each entry in list order, so any ranking made
     * upstream is kept.
     */
    private List<AnalysisItemFieldCountsDto> exportItemInfo(List<AnalysisItemInfo> list) {
        List<AnalysisItemFieldCountsDto> results = Lists.newArrayList();
        for (AnalysisItemInfo info : list) {
            results.add(new AnalysisItemFieldCountsDto(
                info.getPath().toStringArray(),
                info.getSize(),
                info.getLastModified()
            ));
        }
        return results;
    }

    /**
     * Exports four separate node lists, ranked by entry count, item count, node count and disk
     * usage, each through exportNodeInfo.
     */
    private AnalysisNodeCountsDto export(AnalysisNodeCounts nodes) {
        return new AnalysisNodeCountsDto(
            exportNodeInfo(nodes.getHighestEntryCount()),
            exportNodeInfo(nodes.getHighestItemCount()),
            exportNodeInfo(nodes.getHighestNodeCount()),
            exportNodeInfo(nodes.getHighestDiskUsage())
        );
    }

    private List<AnalysisNodeFieldCountsDto> exportNodeInfo(List<AnalysisNodeInfo> list) {
        List<AnalysisNodeFieldCountsDto> results = Lists.newArrayList();
        for (AnalysisNodeInfo info : list) {
            results.add(new AnalysisNodeFieldCountsDto(
                info.getNodePath().toStringArray(),
                info.getEntryCount(),
                info.getItemCount(),
                info.getNodeCount(),
                info.getDiskUsage()
            ));
        }
        return results;
    }

    private ItemSizeHistogramDto export(ItemSizeHistogram sizeHistogram) {
        return new ItemSizeHistogramDto(sizeHistogram.getBins());
    }

    /**
     * The histogram keeps its newest date as epoch milliseconds, and the DTO carries it as an
     * Instant.
     */
    private ItemAgeHistogramDto export(ItemAgeHistogram ageHistogram) {
        return new ItemAgeHistogramDto(
            Instant.ofEpochMilli(ageHistogram.getMaxDateInMillis()),
            ageHistogram.getBins()
        );
    }


    private Map<String, ItemByExtensionDto> export(Map<String, ItemByExtensionInfo> extensions) {
        // A TreeMap sorts extensions by key, so the JSON lists them alphabetically whatever the
        // order of the source map. A null key would throw a NullPointerException here under
        // natural ordering.
        Map<String, ItemByExtensionDto> map = Maps.newTreeMap();
        for (Map.Entry<String, ItemByExtensionInfo> entry : extensions.entrySet()) {
            map.put(entry.getKey(), export(entry.getValue()));
        }
        return map;
    }

    private ItemByExtensionDto export(ItemByExtensionInfo value) {
        return new ItemByExtensionDto(value.getCount(), value.getSize());
    }

    private void save(AnalysisDto model) {
        try {
            // Yields <data location>/analysis/<account id>/<start time as a BackupDate string>, so
            // each run of an account gets its own folder named by its start time.
            Path parentPath = this.dataLocation.resolvePath(settingStore)
                .resolve("analysis").resolve(accountId.toString()).resolve(BackupDate.fromInstant(model.getStartTime()).asString());

            // The folder must exist before the output stream is opened on a file inside it.
            fileService.createDirectories(parentPath);
            Path resultPath = parentPath.resolve("Analysis.json");

            Class<?> view = anonymous ? Object.class : TrustedView.class;
            // Try-with-resources closes the stream even if serialization throws.
            try(
                OutputStream output = fileService.newOutputStream(resultPath)
            ) {
                objectMapper.writerWithView(view).writeValue(output, model);
            }
            LOGGER.info(Message.of("analysis.saved.report.to.0", parentPath).format(this.strRes));
        } catch(IOException ex) {
            LOGGER.error(strRes.getString("analysis.could.not.save.report"), ex);
        }
    }
}
