/*
 * Immutable record of one name filter, its display name, and whether the user's own rules include
 * it, exclude it or leave it alone on a node. The two boolean helpers are read off that state.
 */
package com.jalvelio.ui.model;

import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.ui.UiText;

/**
 * How one name filter applies to a node through the user's own rules on that node.
 */
public class TreeUiFilterState {

    public enum State {
        NONE, INCLUDED, EXCLUDED
    }

    private final ItemNameFilter filter;
    private final UiText name;
    private final State state;

    public TreeUiFilterState(ItemNameFilter filter, UiText name, State state) {
        this.filter = filter;
        this.name = name;
        this.state = state;
    }

    public ItemNameFilter getFilter() {
        return filter;
    }

    public UiText getName() {
        return name;
    }

    public State getState() {
        return state;
    }

    /**
     * NONE makes both this and isUserExcluded false.
     */
    public boolean isUserIncluded() {
        return state == State.INCLUDED;
    }

    public boolean isUserExcluded() {
        return state == State.EXCLUDED;
    }
}
