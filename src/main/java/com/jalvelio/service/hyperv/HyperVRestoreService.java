package com.jalvelio.service.hyperv;

import com.jalvelio.dto.hyperv.HyperVTransferModel;
import com.jalvelio.service.restore.VssRestoreService;

/**
 * Restores Hyper-V virtual machines from the Hyper-V writer's model kept in a backup. Only Windows
 * hosts provide one.
 */
public interface HyperVRestoreService extends VssRestoreService<HyperVTransferModel> {
}
