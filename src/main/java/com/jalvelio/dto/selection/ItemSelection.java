/*
 * Immutable, Jackson-bound record of an item selection made of an Authority, an ItemRuleType and
 * an ItemRuleSource. All three are marked required in JSON and are returned unchanged by the
 * getters.
 */
package com.jalvelio.dto.selection;

import com.jalvelio.dto.tasks.Authority;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ItemSelection {

    @JsonProperty(required = true)
    private final Authority authority;
    @JsonProperty(required = true)
    private final ItemRuleType ruleType;
    @JsonProperty(required = true)
    private final ItemRuleSource ruleSource;

    /**
     * Fields are assigned as received and no null check runs here, so enforcing the required
     * markers is left to the deserializer.
     */
    @JsonCreator
    public ItemSelection(@JsonProperty("authority") Authority authority, @JsonProperty("ruleType") ItemRuleType ruleType, @JsonProperty("ruleSource") ItemRuleSource ruleSource) {
        this.authority = authority;
        this.ruleType = ruleType;
        this.ruleSource = ruleSource;
    }

    public Authority getAuthority() {
        return authority;
    }

    public ItemRuleType getRuleType() {
        return ruleType;
    }

    public ItemRuleSource getRuleSource() {
        return ruleSource;
    }

    /**
     * Nested values appear through their own toString, so ruleType prints in the
     * ItemRuleType{rule='...'} form.
     */
    @Override
    public String toString() {
        return "ItemSelection{" +
                "authority=" + authority +
                ", ruleType=" + ruleType +
                ", ruleSource=" + ruleSource +
                '}';
    }
}
