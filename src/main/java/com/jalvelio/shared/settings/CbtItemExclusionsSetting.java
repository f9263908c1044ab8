/*
 * Registers as a Spring component a string setting under KEY, empty by default, and offers its
 * stored text as a set of TreePath values.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;
import com.jalvelio.shared.utils.SettingUtils;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Items excluded from change block tracking, as paths separated by semicolons.
 */
@Component
public class CbtItemExclusionsSetting extends StringSetting {

    public static final String KEY = "cbt.item.exclusions";

    public CbtItemExclusionsSetting() {
        super(KEY, "");
    }

    /**
     * Reads the current text from settingStore, has SettingUtils build paths from it with
     * treePathFactory, and copies them into an immutable set, so a path listed twice appears once.
     */
    public Set<TreePath> getItems(SettingStore settingStore, TreePathFactory treePathFactory) {
        return ImmutableSet.copyOf(SettingUtils.getTreePaths(treePathFactory, getValue(settingStore)));
    }
}
