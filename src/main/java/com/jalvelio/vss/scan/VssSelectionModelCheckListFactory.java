/*
 * Supplies a list of selection-model checks on demand. empty() gives an immutable empty list.
 */
package com.jalvelio.vss.scan;

import com.jalvelio.vss.VssSelectionModelCheck;

import java.util.Collections;
import java.util.List;

public interface VssSelectionModelCheckListFactory {
    List<VssSelectionModelCheck> createCheckList();

    static VssSelectionModelCheckListFactory empty() {
        return Collections::emptyList;
    }
}
