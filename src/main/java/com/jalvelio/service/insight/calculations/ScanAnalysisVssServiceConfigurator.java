package com.jalvelio.service.insight.calculations;

import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.size.SizeVssServiceConfigurator;

import java.util.Collections;
import java.util.List;

/**
 * Updates the VSS services that take part in a scan analysis from the live writer model, as a size
 * calculation does.
 */
public class ScanAnalysisVssServiceConfigurator extends SizeVssServiceConfigurator {

    public ScanAnalysisVssServiceConfigurator(List<VssSizeService> services) {
        super(services);
    }

    public static ScanAnalysisVssServiceConfigurator empty() {
        return new ScanAnalysisVssServiceConfigurator(Collections.emptyList());
    }
}
