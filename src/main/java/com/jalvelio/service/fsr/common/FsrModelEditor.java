package com.jalvelio.service.fsr.common;

import com.jalvelio.settings.SettingStore;

import java.util.Optional;

/**
 * Holds the user's choice for one configuration directory together with the locked-down choice.
 */
public class FsrModelEditor {
    private final Optional<FsrModel.UserModel> lockDownModel;
    private volatile FsrModel.UserModel userModel;

    public FsrModelEditor(FsrModel.UserModel userModel, Optional<FsrModel.UserModel> lockDownModel) {
        this.userModel = userModel;
        this.lockDownModel = lockDownModel;
    }

    /** The model does not depend on the store's settings; the store names the account it is for. */
    public FsrModel getModel(SettingStore settingStore) {
        return new FsrModel(userModel, lockDownModel);
    }

    public void setUserModel(FsrModel.UserModel userModel) {
        this.userModel = userModel;
    }
}
