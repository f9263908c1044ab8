/*
 * Passes a live tree model to each size service in list order. The first update that throws
 * IOException ends the loop and the exception reaches the caller, so later services are not
 * updated.
 */
package com.jalvelio.analysis;

import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class AnalysisVssServiceConfigurator {
    private final List<VssSizeService> services;

    public AnalysisVssServiceConfigurator(List<VssSizeService> services) {
        this.services = services;
    }

    public void configure(VssTreeModel liveModel) throws IOException {
        for (VssSizeService s: services) {
            s.update(liveModel);
        }
    }

    public static AnalysisVssServiceConfigurator empty() {
        return new AnalysisVssServiceConfigurator(Collections.emptyList());
    }
}
