package com.jalvelio.service.backup;

import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.vss.VssSelectionModelCheck;
import com.jalvelio.vss.scan.VssSelectionModelCheckListFactory;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The selection checks of every VSS service of a backup, enabled or not, so that a selection made
 * for a feature that is now off is still checked against the live writers.
 */
public class BackupVssServiceSelectionModelCheckListFactory implements VssSelectionModelCheckListFactory {
    private final List<VssBackupService> services;

    public BackupVssServiceSelectionModelCheckListFactory(List<VssBackupService> services) {
        this.services = ImmutableList.copyOf(services);
    }

    @Override
    public List<VssSelectionModelCheck> createCheckList() {
        return services.stream().map(VssBackupService::getVssSelectionModelCheck).collect(ImmutableList.toImmutableList());
    }
}
