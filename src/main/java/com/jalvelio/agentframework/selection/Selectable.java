package com.jalvelio.agentframework.selection;

import java.util.Set;

/**
 * An object that carries a backup selection of its own.
 */
public interface Selectable {
    Set<NodeFlag> getAttributes();

    Selection getSelection();

    void setSelection(Selection selection);

    SelectionFlagSet getSelectionFlagSets();

    void setSelectionFlagSet(SelectionFlagSet selection);

    void setSelectionSet(Set<NodeFlag> flags);
}
