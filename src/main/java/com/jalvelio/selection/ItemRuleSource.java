package com.jalvelio.selection;

/**
 * Where the rule deciding an item comes from: the item itself, a node above it or a global filter.
 */
public enum ItemRuleSource {
    Self,
    Parent,
    Global
}
