/*
 * Records how an item is decided: the deciding layer, the kind of rule and where the rule sits.
 */
package com.jalvelio.selection;

public final class ItemSelection extends SelectionState {
    private final ItemRuleType ruleType;
    private final ItemRuleSource ruleSource;

    public ItemSelection(Authority authority, ItemRuleType ruleType, ItemRuleSource ruleSource) {
        // Both inclusion kinds give Yes and both exclusion kinds give No, so an item state never
        // holds Maybe.
        super(authority, ruleType == ItemRuleType.Inclusion || ruleType == ItemRuleType.FilterInclusion
                ? InclusionResult.Yes : InclusionResult.No);
        this.ruleType = ruleType;
        this.ruleSource = ruleSource;
    }

    public ItemRuleType getRuleType() {
        return ruleType;
    }

    public ItemRuleSource getRuleSource() {
        return ruleSource;
    }

    @Override
    public String toString() {
        return "ItemSelection{" + getAuthority() + ", " + ruleType + ", " + ruleSource + '}';
    }
}
