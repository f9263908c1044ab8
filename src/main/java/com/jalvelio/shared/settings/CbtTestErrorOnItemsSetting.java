/*
 * Registers as a Spring component a string setting under KEY, empty by default, and hands back its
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
 * Items on which change block tracking reports a test error, as paths separated by semicolons.
 */
@Component
public class CbtTestErrorOnItemsSetting extends StringSetting {

    public static final String KEY = "cbt.test.error.on.items";

    public CbtTestErrorOnItemsSetting() {
        super(KEY, "");
    }

    /**
     * Takes the current text from settingStore, lets SettingUtils turn it into paths through
     * treePathFactory, then copies them into an immutable set, where a repeated path is kept only
     * once.
     */
    public Set<TreePath> getItems(SettingStore settingStore, TreePathFactory treePathFactory) {
        return ImmutableSet.copyOf(SettingUtils.getTreePaths(treePathFactory, getValue(settingStore)));
    }
}
