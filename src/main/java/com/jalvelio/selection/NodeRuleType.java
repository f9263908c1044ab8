/*
 * Rule a layer sets directly on a node: include it or exclude it.
 */
package com.jalvelio.selection;

public enum NodeRuleType {
    Inclusion,
    Exclusion
}
