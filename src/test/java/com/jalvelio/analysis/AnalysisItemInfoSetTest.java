/*
 * Checks that an item info set capped at two entries by the LARGEST field keeps both size-9 items
 * and drops the size-5 one, even though the two largest sizes tie.
 */
package com.jalvelio.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.common.TreePathFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AnalysisItemInfoSetTest {
    private static final TreePathFactory PATHS = new TreePathFactory(true);

    @Test
    void keepsLargestItemsOfEqualSize() {
        AnalysisItemInfoSet<AnalysisItemField.LARGEST> set = new AnalysisItemInfoSet<>(2, AnalysisItemField.LARGEST);
        set.add(new AnalysisItemInfo(PATHS.create("a"), 5, 0));
        set.add(new AnalysisItemInfo(PATHS.create("b"), 9, 0));
        // The tie at size 9 is the case under test, and the expected list holds both nines.
        set.add(new AnalysisItemInfo(PATHS.create("c"), 9, 0));

        List<Long> sizes = set.toCounts().toList().stream().map(AnalysisItemInfo::getSize).collect(Collectors.toList());
        assertEquals(List.of(9L, 9L), sizes);
    }
}
