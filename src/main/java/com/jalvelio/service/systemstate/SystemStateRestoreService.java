package com.jalvelio.service.systemstate;

import com.jalvelio.dto.systemstate.SystemStateTransferModel;
import com.jalvelio.service.restore.VssRestoreService;

/**
 * Restores the system state from the writers' model kept in a backup. Only Windows hosts provide
 * one.
 */
public interface SystemStateRestoreService extends VssRestoreService<SystemStateTransferModel> {

    /**
     * Makes the restore service of one request.
     */
    interface Factory {
        SystemStateRestoreService create();
    }
}
