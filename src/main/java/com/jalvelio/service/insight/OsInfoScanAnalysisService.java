package com.jalvelio.service.insight;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.service.insight.index.models.DataStoreAgentVolumeIndexRecord;
import com.jalvelio.service.insight.index.models.DataStoreSystemInfo;
import com.talrotro.telemetry.TelemetrySession;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Describes the machine for the system_info index of an insight scan.
 */
@Service
public class OsInfoScanAnalysisService {

    /**
     * @throws IOException if the host name cannot be found
     */
    public DataStoreSystemInfo getSystemInfo(CancellationToken cancellationToken, TelemetrySession telemetrySession)
            throws IOException {
        cancellationToken.check();
        return new DataStoreSystemInfo(
                InetAddress.getLocalHost().getHostName(),
                System.getProperty("os.name"),
                System.getProperty("os.version"),
                System.getProperty("os.arch"),
                Runtime.getRuntime().availableProcessors());
    }

    /**
     * One record for each local file system root with space on it, named by its path (such as
     * "C:\" or "/").
     */
    public List<DataStoreAgentVolumeIndexRecord> getVolumeInfo() {
        File[] roots = File.listRoots();
        return Arrays.stream(roots == null ? new File[0] : roots)
                .filter(root -> root.getTotalSpace() > 0)
                .map(root -> new DataStoreAgentVolumeIndexRecord(root.getPath()))
                .collect(Collectors.toList());
    }
}
