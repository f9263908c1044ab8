/*
 * Gathers the four inputs of an archiving run into one immutable object. Each is checked for null
 * when it is built, so the getters never return null.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.dto.stubs.ArchivingTaskOptionsModel;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Preconditions;

/**
 * What one archiving run works from: how it was started, the account's settings and the options.
 */
public class ArchivingTaskInput {
    private final TaskInvocationType invocationType;
    private final SettingStore settingStore;
    private final AccountInfo accountInfo;
    private final ArchivingTaskOptionsModel options;

    /**
     * Fails with NullPointerException on the first null argument, checked in parameter order.
     */
    public ArchivingTaskInput(TaskInvocationType invocationType, SettingStore settingStore, AccountInfo accountInfo,
                              ArchivingTaskOptionsModel options) {
        this.invocationType = Preconditions.checkNotNull(invocationType);
        this.settingStore = Preconditions.checkNotNull(settingStore);
        this.accountInfo = Preconditions.checkNotNull(accountInfo);
        this.options = Preconditions.checkNotNull(options);
    }

    public TaskInvocationType getInvocationType() {
        return invocationType;
    }

    public SettingStore getSettingStore() {
        return settingStore;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    /**
     * The options carry the dry-run flag that is logged at the start. They are also passed to the
     * rehydrate candidate selector and to the merge of each mount.
     */
    public ArchivingTaskOptionsModel getOptions() {
        return options;
    }
}
