/*
 * Checks that a node info set with capacity three, made by the ITEM_COUNT field, keeps all three
 * nodes when each has had the same single addChildItem(0) call, so their counts are equal.
 */
package com.jalvelio.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.common.TreePathFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AnalysisNodeInfoSetTest {
    private static final TreePathFactory PATHS = new TreePathFactory(true);

    @Test
    void keepsNodesWithEqualItemCounts() {
        AnalysisNodeInfoSet<AnalysisNodeField.ITEM_COUNT> set = AnalysisNodeField.ITEM_COUNT.newSet(3);
        for (String name : List.of("a", "b", "c")) {
            AnalysisNodeInfo node = new AnalysisNodeInfo(PATHS.create(name));
            node.addChildItem(0);
            set.add(node);
        }

        // Names are sorted before comparing, so the order in which the set returns nodes does not
        // matter.
        List<String> names = set.toCounts().toList().stream()
                .map(node -> node.getNodePath().getName()).sorted().collect(Collectors.toList());
        assertEquals(List.of("a", "b", "c"), names);
    }
}
