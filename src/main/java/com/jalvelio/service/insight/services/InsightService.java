/*
 * Serves two jobs. It maps the account's insight settings to and from a transfer model, using the
 * discovery-disabled setting and the remote tunnel license. It also keeps a JSON record of scan
 * starts in the index directory: addScanInfo appends to it and getLatestScans filters it. The file
 * is read whole and rewritten whole on every add. Both steps are synchronized on this instance, so
 * two adds here cannot interleave. The path is looked up through the configuration factory on each
 * access, so a changed index directory takes effect at once.
 */
package com.jalvelio.service.insight.services;

import com.jalvelio.dto.scan.InsightTransferModel;
import com.jalvelio.service.insight.index.DataStoreIndexConfigurationFactory;
import com.jalvelio.service.insight.models.ScanAnalysisMetaInfo;
import com.jalvelio.service.insight.models.ScanAnalysisTaskRequest;
import com.jalvelio.service.remote.RemoteTunnelFeature;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.RemoteTunnelDiscoveryDisabledSetting;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * The insight settings of the account, and the record of the scans run (in the index folder).
 */
@Service
public class InsightService {
    private static final Logger LOGGER = LoggerFactory.getLogger(InsightService.class);
    /**
     * Resolved inside the index directory, beside the agent's indexes.
     */
    private static final String META_INFO_FILE = "scanAnalysisMetaInfo.json";
    /** Scans started within this time count as the latest ones. */
    private static final Duration LATEST = Duration.ofDays(1);

    private final RemoteTunnelDiscoveryDisabledSetting discoveryDisabledSetting;
    private final RemoteTunnelFeature remoteTunnelFeature;
    private final DataStoreIndexConfigurationFactory dataStoreIndexConfigurationFactory;
    private final ObjectMapper objectMapper;

    public InsightService(RemoteTunnelDiscoveryDisabledSetting discoveryDisabledSetting, RemoteTunnelFeature remoteTunnelFeature,
                          DataStoreIndexConfigurationFactory dataStoreIndexConfigurationFactory, ObjectMapper objectMapper) {
        this.discoveryDisabledSetting = discoveryDisabledSetting;
        this.remoteTunnelFeature = remoteTunnelFeature;
        this.dataStoreIndexConfigurationFactory = dataStoreIndexConfigurationFactory;
        this.objectMapper = objectMapper;
    }

    public InsightTransferModel getInsightSettings(SettingStore settingStore) {
        // The licensed flag comes from the feature and the discovery flag from the given store.
        return new InsightTransferModel(remoteTunnelFeature.isLicensed(), discoveryDisabledSetting.getValue(settingStore));
    }

    /** Changes the store in memory; the caller saves it. */
    public void setInsightSettings(InsightTransferModel model, SettingStore settingStore) {
        // Only the discovery flag is written back; the licensed value in the model is ignored.
        discoveryDisabledSetting.setValue(settingStore, model.isDiscoveryDisabled());
    }

    /**
     * @return the scans started in the last day; none when the record cannot be read
     */
    public List<ScanAnalysisMetaInfo.Scan> getLatestScans() {
        // The cutoff is now minus 86,400,000 ms. For example, at 1,000,000,000 ms a scan started
        // at 913,600,000 ms is kept, because the test is inclusive.
        long since = Instant.now().minus(LATEST).toEpochMilli();
        try {
            return readMetaInfo().getScans().stream().filter(scan -> scan.getStartTime() >= since).collect(Collectors.toList());
        } catch (IOException e) {
            // A malformed file also lands here, because Jackson's parse errors are IOExceptions.
            LOGGER.error("Unable to read the insight scan record", e);
            return ImmutableList.of();
        }
    }

    /**
     * If reading fails, the exception propagates before anything is written, so an unreadable
     * record is left untouched. Entries are never removed, so each call adds one to the file.
     */
    public synchronized void addScanInfo(Instant startTime, ScanAnalysisTaskRequest request) throws IOException {
        List<ScanAnalysisMetaInfo.Scan> scans = new ArrayList<>(readMetaInfo().getScans());
        scans.add(new ScanAnalysisMetaInfo.Scan(startTime.toEpochMilli(), request));
        Path file = metaInfoFile();
        // Creates the index folder on the first write if it is missing, and does nothing if it
        // already exists.
        Files.createDirectories(file.getParent());
        objectMapper.writeValue(file.toFile(), new ScanAnalysisMetaInfo(scans));
    }

    /**
     * Uses the same monitor as addScanInfo, which can call it because Java locks are reentrant.
     */
    private synchronized ScanAnalysisMetaInfo readMetaInfo() throws IOException {
        Path file = metaInfoFile();
        // A missing file means no scans have been recorded, shown as an empty list.
        if (!Files.exists(file)) {
            return new ScanAnalysisMetaInfo(null);
        }
        return objectMapper.readValue(file.toFile(), ScanAnalysisMetaInfo.class);
    }

    private Path metaInfoFile() {
        return dataStoreIndexConfigurationFactory.get().getIndexDirectory().resolve(META_INFO_FILE);
    }
}
