/*
 * Mutable holder for the user profiles and FilesNotToBackup registry entries read from a Windows
 * machine. Both getters create their list on first access and return that same list, so callers
 * fill the model by adding to what they get back, and toString never meets a null list.
 */
package com.jalvelio.service.selectionmodel;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

public class WindowsSystemModel {
    private List<UserProfile> profileList;
    private List<RegistryExclusion> registryExclusionList;

    public List<UserProfile> getProfileList() {
        if (profileList == null) {
            profileList = Lists.newArrayList();
        }
        return profileList;
    }

    public List<RegistryExclusion> getRegistryExclusionList() {
        if (registryExclusionList == null) {
            registryExclusionList = Lists.newArrayList();
        }
        return registryExclusionList;
    }

    @Override
    public String toString() {
        return "WindowsSystemModel{" +
                "profileList={" + Joiner.on(", ").join(getProfileList()) +
                "}, registryExclusionList={" + Joiner.on(", ").join(getRegistryExclusionList()) + "}" +
                '}';
    }
}
