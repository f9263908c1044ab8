/*
 * Pushes a live VSS writer model to each VssSizeService in list order; empty() gives an instance
 * with no services, for which configure does nothing.
 */
package com.jalvelio.size;

import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class SizeVssServiceConfigurator {

    private final List<VssSizeService> services;

    public SizeVssServiceConfigurator(List<VssSizeService> services) {
        this.services = services;
    }

    public void configure(VssTreeModel liveModel) throws IOException {
        // The first IOException stops the loop and propagates, leaving the remaining services not
        // updated.
        for (VssSizeService sizeService : services) {
            sizeService.update(liveModel);
        }
    }

    public static SizeVssServiceConfigurator empty() {
        return new SizeVssServiceConfigurator(Collections.emptyList());
    }

}
