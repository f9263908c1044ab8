package com.jalvelio.util.gui.xuml;

import java.util.Set;

/**
 * What the interpreter keeps for one component, such as its tags.
 */
public interface GuiInterpreterHookI {
    /** The component's tags; changes to the set change the component's tags. */
    Set<String> getTags();
}
