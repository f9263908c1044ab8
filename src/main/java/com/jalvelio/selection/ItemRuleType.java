/*
 * Kinds of rule that decide an item: set directly, or through a filter.
 */
package com.jalvelio.selection;

public enum ItemRuleType {
    Inclusion,
    Exclusion,
    FilterInclusion,
    FilterExclusion
}
