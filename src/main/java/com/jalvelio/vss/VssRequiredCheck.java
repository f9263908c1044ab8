package com.jalvelio.vss;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.vss.VssServiceSnap;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides whether a job runs with shadow copies: when the user chose them, or when a selected
 * application (a VSS service with a selection) can only be backed up through its VSS writer.
 */
public class VssRequiredCheck {
    private static final Logger LOGGER = LoggerFactory.getLogger(VssRequiredCheck.class);

    private final StringResource strRes;

    public VssRequiredCheck(StringResource strRes) {
        this.strRes = strRes;
    }

    public boolean process(boolean vssChosen, List<? extends VssServiceSnap> enabledVssServices) {
        if (vssChosen) {
            return true;
        }
        if (enabledVssServices.isEmpty()) {
            return false;
        }
        String services = enabledVssServices.stream().map(VssServiceSnap::getName).collect(Collectors.joining(", "));
        LOGGER.info(strRes.format("volume.shadow.copy.service.required.by.0", services));
        return true;
    }
}
