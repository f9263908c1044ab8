/*
 * Checks that clearing the local part of a basic standard selection editor leaves a filter added
 * through excludeGlobal in the built model's global filters.
 */
package com.jalvelio.selection.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.selection.Authority;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.WildcardPattern;

import java.util.Set;

import org.junit.jupiter.api.Test;

class BasicStandardSelectionEditorTest {
    @Test
    void clearLocalKeepsGlobalExclusions() {
        BasicStandardSelectionEditor editor = new BasicStandardSelectionEditor(Authority.User);
        ItemNameFilter global = new ItemNameFilter(new WildcardPattern("*.tmp"));
        editor.excludeGlobal(global);

        // The assertion compares the whole global set, so a lost or an extra filter both fail.
        editor.clearLocal();

        assertEquals(Set.of(global), editor.build().getGlobalFilters());
    }
}
