package com.jalvelio.service.insight;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.service.insight.index.models.DataStoreSystemInfo;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.net.InetAddress;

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
}
